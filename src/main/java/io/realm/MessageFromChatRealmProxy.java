/*
 * A Realm-backed subclass of MessageFromChat whose getters and setters read and write columns of
 * the "class_MessageFromChat" table through the row the proxy is bound to, resolving each column
 * index by table and field name on every call. Static schema helpers work as a set: initTable
 * creates the eight-column table (six text, two integer) when it is absent, validateTable checks
 * an existing table against that layout, and getFieldNames lists the same names in creation order.
 * Other static methods fill an object from a JSONObject or JsonReader, or copy an object's values
 * into a new row. Equality and hashing depend on where the row lives, not on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFromChatRealmProxy extends MessageFromChat
 {

    @Override
    public String getJid() {
        // Every accessor starts with this check, so a read or write on a Realm that can no longer
        // be used fails before the row is touched.
        realm.checkIfValid();
        // The index is looked up through two maps, table name then field name, on each call rather
        // than being cached in the proxy.
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("jid"));
    }

    @Override
    public void setJid(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("jid"), value);
    }

    @Override
    public String getMessage() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("message"));
    }

    @Override
    public void setMessage(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("message"), value);
    }

    @Override
    public String getTime() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("time"));
    }

    @Override
    public void setTime(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("time"), value);
    }

    @Override
    public String getSentOrReceived() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("sentOrReceived"));
    }

    @Override
    public void setSentOrReceived(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("sentOrReceived"), value);
    }

    @Override
    public String getReadStatus() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("readStatus"));
    }

    @Override
    public void setReadStatus(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("readStatus"), value);
    }

    @Override
    public int getType() {
        realm.checkIfValid();
        // The column holds a long, and the cast keeps only the low 32 bits: a stored 4294967297
        // reads back as 1.
        return (int) row.getLong(Realm.columnIndices.get("MessageFromChat").get("type"));
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        // The int widens to long on write, so every int value round-trips exactly through setType
        // and getType.
        row.setLong(Realm.columnIndices.get("MessageFromChat").get("type"), value);
    }

    @Override
    public int getSentStatus() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("MessageFromChat").get("sentStatus"));
    }

    @Override
    public void setSentStatus(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("MessageFromChat").get("sentStatus"), value);
    }

    @Override
    public String getMessageID() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("MessageFromChat").get("messageID"));
    }

    @Override
    public void setMessageID(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("MessageFromChat").get("messageID"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Columns are added only when the table is new, and this order fixes their indices 0 to 7,
        // matching getFieldNames.
        if (!transaction.hasTable("class_MessageFromChat")) {
            Table table = transaction.getTable("class_MessageFromChat");
            table.addColumn(ColumnType.STRING, "jid");
            table.addColumn(ColumnType.STRING, "message");
            table.addColumn(ColumnType.STRING, "time");
            table.addColumn(ColumnType.STRING, "sentOrReceived");
            table.addColumn(ColumnType.STRING, "readStatus");
            table.addColumn(ColumnType.INTEGER, "type");
            table.addColumn(ColumnType.INTEGER, "sentStatus");
            table.addColumn(ColumnType.STRING, "messageID");
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned without checking its columns; validateTable does that
        // separately.
        return transaction.getTable("class_MessageFromChat");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // An absent table is not an error here; the method simply returns.
        if (transaction.hasTable("class_MessageFromChat")) {
            Table table = transaction.getTable("class_MessageFromChat");
            // Exactly eight columns are required, so an extra column fails even when all eight
            // named columns are correct.
            if (table.getColumnCount() != 8) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Only names and types are collected, so column order is not checked; a table with the
            // same columns in another order passes, which matches the accessors' lookup by name.
            for (long i = 0; i < 8; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Each column is checked for presence and then for type, and the first mismatch
            // throws; the message names the Java type the model expects.
            if (!columnTypes.containsKey("jid")) {
                throw new IllegalStateException("Missing column 'jid'");
            }
            if (columnTypes.get("jid") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'jid'");
            }
            if (!columnTypes.containsKey("message")) {
                throw new IllegalStateException("Missing column 'message'");
            }
            if (columnTypes.get("message") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'message'");
            }
            if (!columnTypes.containsKey("time")) {
                throw new IllegalStateException("Missing column 'time'");
            }
            if (columnTypes.get("time") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'time'");
            }
            if (!columnTypes.containsKey("sentOrReceived")) {
                throw new IllegalStateException("Missing column 'sentOrReceived'");
            }
            if (columnTypes.get("sentOrReceived") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'sentOrReceived'");
            }
            if (!columnTypes.containsKey("readStatus")) {
                throw new IllegalStateException("Missing column 'readStatus'");
            }
            if (columnTypes.get("readStatus") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'readStatus'");
            }
            if (!columnTypes.containsKey("type")) {
                throw new IllegalStateException("Missing column 'type'");
            }
            if (columnTypes.get("type") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'type'");
            }
            if (!columnTypes.containsKey("sentStatus")) {
                throw new IllegalStateException("Missing column 'sentStatus'");
            }
            if (columnTypes.get("sentStatus") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'sentStatus'");
            }
            if (!columnTypes.containsKey("messageID")) {
                throw new IllegalStateException("Missing column 'messageID'");
            }
            if (columnTypes.get("messageID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'messageID'");
            }
        }
    }

    public static List<String> getFieldNames() {
            // Same order in which initTable creates the columns.
            return Arrays.asList("jid", "message", "time", "sentOrReceived", "readStatus", "type", "sentStatus", "messageID");
    }

    /**
     * Only keys present in the object are set; missing keys leave the current value. A JSON null
     * sets a text field to the empty string.
     */
    public static void populateUsingJsonObject(MessageFromChat obj, JSONObject json)
            throws JSONException {
        if (obj.realm == null) {}

        if (json.has("jid")) {
            obj.setJid(json.isNull("jid") ? "" : json.getString("jid"));
        }
        if (json.has("message")) {
            obj.setMessage(json.isNull("message") ? "" : json.getString("message"));
        }
        if (json.has("time")) {
            obj.setTime(json.isNull("time") ? "" : json.getString("time"));
        }
        if (json.has("sentOrReceived")) {
            obj.setSentOrReceived(json.isNull("sentOrReceived") ? "" : json.getString("sentOrReceived"));
        }
        if (json.has("readStatus")) {
            obj.setReadStatus(json.isNull("readStatus") ? "" : json.getString("readStatus"));
        }
        // Unlike the text fields, a JSON null here is not defaulted; getInt throws JSONException
        // for it.
        if (json.has("type")) {
            obj.setType(json.getInt("type"));
        }
        if (json.has("sentStatus")) {
            obj.setSentStatus(json.getInt("sentStatus"));
        }
        if (json.has("messageID")) {
            obj.setMessageID(json.isNull("messageID") ? "" : json.getString("messageID"));
        }
    }

    /**
     * Unlike populateUsingJsonObject, a JSON null leaves the current value instead of writing an
     * empty string, and unknown keys are skipped. The reader must be positioned at the start of an
     * object, and the whole object is consumed.
     */
    public static void populateUsingJsonStream(MessageFromChat obj, JsonReader reader)
            throws IOException {
        if (obj.realm == null) {}
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // When the value is null, the peek check sends the name to the final branch, where
            // skipValue consumes the null: {"jid":null} leaves jid unchanged.
            if (name.equals("jid") && reader.peek() != JsonToken.NULL) {
                obj.setJid(reader.nextString());
            } else if (name.equals("message") && reader.peek() != JsonToken.NULL) {
                obj.setMessage(reader.nextString());
            } else if (name.equals("time") && reader.peek() != JsonToken.NULL) {
                obj.setTime(reader.nextString());
            } else if (name.equals("sentOrReceived") && reader.peek() != JsonToken.NULL) {
                obj.setSentOrReceived(reader.nextString());
            } else if (name.equals("readStatus") && reader.peek() != JsonToken.NULL) {
                obj.setReadStatus(reader.nextString());
            } else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                // nextInt throws NumberFormatException for a number that is not a whole int, such
                // as 2.5.
                obj.setType(reader.nextInt());
            } else if (name.equals("sentStatus") && reader.peek() != JsonToken.NULL) {
                obj.setSentStatus(reader.nextInt());
            } else if (name.equals("messageID") && reader.peek() != JsonToken.NULL) {
                obj.setMessageID(reader.nextString());
            } else {
                // skipValue consumes a nested object or array whole, so unknown keys with compound
                // values don't upset the loop.
                reader.skipValue();
            }
        }
        // This throws if the reader is not at the end of the object, which the loop above
        // guarantees by running until hasNext is false.
        reader.endObject();
    }

    /**
     * The update flag is ignored and every call adds a new row, so calling this twice with the
     * same object yields two rows.
     */
    public static MessageFromChat copyOrUpdate(Realm realm, MessageFromChat object, boolean update) {
        // No @PrimaryKey field is defined, so always copy.
        return copy(realm, object, false);
    }

    public static MessageFromChat copy(Realm realm, MessageFromChat newObject, boolean update) {
        // createObject adds an empty row to the Realm, and Realm requires an open write
        // transaction for this. Each field is then set through the new proxy's setters.
        MessageFromChat realmObject = realm.createObject(MessageFromChat.class);

        // Null text becomes "", so this path never stores null strings, while the int fields are
        // copied as they are.
        realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
        realmObject.setMessage(newObject.getMessage() != null ? newObject.getMessage() : "");
        realmObject.setTime(newObject.getTime() != null ? newObject.getTime() : "");
        realmObject.setSentOrReceived(newObject.getSentOrReceived() != null ? newObject.getSentOrReceived() : "");
        realmObject.setReadStatus(newObject.getReadStatus() != null ? newObject.getReadStatus() : "");
        realmObject.setType(newObject.getType());
        realmObject.setSentStatus(newObject.getSentStatus());
        realmObject.setMessageID(newObject.getMessageID() != null ? newObject.getMessageID() : "");

        return realmObject;
    }

    /**
     * Every field of realmObject is overwritten, so a null text field in newObject replaces the
     * stored value with "" rather than keeping it.
     */
    static MessageFromChat update(Realm realm, MessageFromChat realmObject, MessageFromChat newObject) {
        realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
        realmObject.setMessage(newObject.getMessage() != null ? newObject.getMessage() : "");
        realmObject.setTime(newObject.getTime() != null ? newObject.getTime() : "");
        realmObject.setSentOrReceived(newObject.getSentOrReceived() != null ? newObject.getSentOrReceived() : "");
        realmObject.setReadStatus(newObject.getReadStatus() != null ? newObject.getReadStatus() : "");
        realmObject.setType(newObject.getType());
        realmObject.setSentStatus(newObject.getSentStatus());
        realmObject.setMessageID(newObject.getMessageID() != null ? newObject.getMessageID() : "");


        return realmObject;
    }

    @Override
    public String toString() {
        // This check comes first because the getters below would otherwise fail in checkIfValid. A
        // valid row prints like MessageFromChat = [{jid:a},{message:hi},...,{messageID:7}].
        if (!isValid()) { return "Invalid object"; };
        StringBuilder stringBuilder = new StringBuilder("MessageFromChat = [");
        stringBuilder.append("{jid:");
        stringBuilder.append(getJid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{message:");
        stringBuilder.append(getMessage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{time:");
        stringBuilder.append(getTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sentOrReceived:");
        stringBuilder.append(getSentOrReceived());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{readStatus:");
        stringBuilder.append(getReadStatus());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sentStatus:");
        stringBuilder.append(getSentStatus());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{messageID:");
        stringBuilder.append(getMessageID());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three things equals compares, so two proxies of the same
        // row hash alike even when they are separate instances.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The long index is folded to an int by XOR-ing its high and low halves; index 5
        // contributes 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a plain MessageFromChat never equals a proxy even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        MessageFromChatRealmProxy aMessageFromChat = (MessageFromChatRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aMessageFromChat.realm.getPath();
        // Null-safe comparison: two null paths count as equal, while null and non-null do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMessageFromChat.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Path, table and index must all match; field values are never compared.
        if (row.getIndex() != aMessageFromChat.row.getIndex()) return false;

        return true;
    }

}
