/*
 * Backs the LastMessage model with a row of the "class_LastMessage" table, which holds six string
 * columns and two integer columns. Each accessor checks that the realm is valid, looks up the
 * column index in the shared Realm.columnIndices map under "LastMessage", and reads or writes the
 * inherited row. Static helpers create and validate the table, fill an object from a JSONObject or
 * a JsonReader, and copy an unmanaged LastMessage into a new row. equals and hashCode identify an
 * object by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.jalrarel.jalrarel.model.LastMessage;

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

public class LastMessageRealmProxy extends LastMessage
{
	/**
	 * Like every accessor here, this calls checkIfValid before touching the row. The
	 * Realm.columnIndices entries for "LastMessage" and the field name must exist, since a missing
	 * entry makes the chained get and longValue calls throw NullPointerException.
	 */
	@Override
	public String getJid() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("jid").longValue());
	}

	@Override
	public void setJid(String value) {
        this.realm.checkIfValid();

		// The string is written as passed, and null is not replaced here; only copy and update
		// turn null into the empty string.
		this.row.setString(Realm.columnIndices.get("LastMessage").get("jid").longValue(), value);
	}
	@Override
	public String getMessage() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("message").longValue());
	}

	@Override
	public void setMessage(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("LastMessage").get("message").longValue(), value);
	}
	@Override
	public String getTime() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("time").longValue());
	}

	@Override
	public void setTime(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("LastMessage").get("time").longValue(), value);
	}
	@Override
	public String getSentOrReceived() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("sentOrReceived").longValue());
	}

	@Override
	public void setSentOrReceived(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("LastMessage").get("sentOrReceived").longValue(), value);
	}
	@Override
	public String getReadStatus() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("readStatus").longValue());
	}

	@Override
	public void setReadStatus(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("LastMessage").get("readStatus").longValue(), value);
	}
	/**
	 * The column stores a long, and the cast keeps only its low 32 bits, so a stored 4294967297
	 * (2^32 + 1) reads back as 1.
	 */
	@Override
	public int getType() {
        this.realm.checkIfValid();

		return (int)this.row.getLong(Realm.columnIndices.get("LastMessage").get("type").longValue());
	}

	/**
	 * The int widens to a long without loss, so a value written here always reads back unchanged
	 * through getType.
	 */
	@Override
	public void setType(int value) {
        this.realm.checkIfValid();

		this.row.setLong(Realm.columnIndices.get("LastMessage").get("type").longValue(), value);
	}
	@Override
	public int getSentStatus() {
        this.realm.checkIfValid();

		return (int)this.row.getLong(Realm.columnIndices.get("LastMessage").get("sentStatus").longValue());
	}

	@Override
	public void setSentStatus(int value) {
        this.realm.checkIfValid();

		this.row.setLong(Realm.columnIndices.get("LastMessage").get("sentStatus").longValue(), value);
	}
	@Override
	public String getMessageID() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("LastMessage").get("messageID").longValue());
	}

	@Override
	public void setMessageID(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("LastMessage").get("messageID").longValue(), value);
	}

	/**
	 * Creates the table only when it is missing, with columns in the order getFieldNames lists:
	 * five strings, then type and sentStatus as INTEGER, then messageID. An existing table is
	 * returned without inspection.
	 */
	public static Table initTable(ImplicitTransaction transaction)
	{
		if(!transaction.hasTable("class_LastMessage"))
		{
			Table table = transaction.getTable("class_LastMessage");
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
		return transaction.getTable("class_LastMessage");
	}

	/**
	 * Skips the check when the table does not exist. Otherwise the table needs exactly eight
	 * columns; each name is mapped to its type, and every expected name must be present with the
	 * right type. Order is free, but an extra or renamed column fails, because the count is fixed
	 * and all eight names must be found.
	 */
	public static void validateTable(ImplicitTransaction transaction)
	{
		if(transaction.hasTable("class_LastMessage"))
		{
			Table table = transaction.getTable("class_LastMessage");
			if(table.getColumnCount() != 8)
				throw new IllegalStateException("Column count does not match");
			Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
			// The count check above guarantees that indices 0 to 7 exist. A duplicated name
			// collapses into one map entry, which leaves an expected name missing below.
			for(long i = 0; i < 8; i++)
			{
				columnTypes.put(table.getColumnName(i), table.getColumnType(i));
			}
			if(!columnTypes.containsKey("jid"))
				throw new IllegalStateException("Missing column 'jid'");
			if(columnTypes.get("jid") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'jid'");
			if(!columnTypes.containsKey("message"))
				throw new IllegalStateException("Missing column 'message'");
			if(columnTypes.get("message") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'message'");
			if(!columnTypes.containsKey("time"))
				throw new IllegalStateException("Missing column 'time'");
			if(columnTypes.get("time") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'time'");
			if(!columnTypes.containsKey("sentOrReceived"))
				throw new IllegalStateException("Missing column 'sentOrReceived'");
			if(columnTypes.get("sentOrReceived") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'sentOrReceived'");
			if(!columnTypes.containsKey("readStatus"))
				throw new IllegalStateException("Missing column 'readStatus'");
			if(columnTypes.get("readStatus") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'readStatus'");
			if(!columnTypes.containsKey("type"))
				throw new IllegalStateException("Missing column 'type'");
			// The int fields live in INTEGER columns, so a column with this name but any other
			// type, such as STRING, is rejected.
			if(columnTypes.get("type") != ColumnType.INTEGER)
				throw new IllegalStateException("Invalid type 'int' for column 'type'");
			if(!columnTypes.containsKey("sentStatus"))
				throw new IllegalStateException("Missing column 'sentStatus'");
			if(columnTypes.get("sentStatus") != ColumnType.INTEGER)
				throw new IllegalStateException("Invalid type 'int' for column 'sentStatus'");
			if(!columnTypes.containsKey("messageID"))
				throw new IllegalStateException("Missing column 'messageID'");
			if(columnTypes.get("messageID") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'messageID'");
		}
	}

	public static List<String> getFieldNames() {
		return Arrays.asList("jid", "message", "time", "sentOrReceived", "readStatus", "type", "sentStatus", "messageID");
	}

	/**
	 * Only keys present in the JSON are applied, in the order written. String fields take the
	 * empty string for a JSON null, but type and sentStatus go through getInt with no null test,
	 * so a null there makes getInt throw JSONException. Fields set before the failing key stay
	 * changed. getInt also accepts numeric strings and doubles; "3" and 3.9 both set 3.
	 */
	public static void populateUsingJsonObject(LastMessage obj, JSONObject json)
		throws JSONException
	{
		if (obj.realm == null)
			;
		if (json.has("jid"))
			obj.setJid(json.isNull("jid") ? "" : json.getString("jid"));
		if (json.has("message"))
			obj.setMessage(json.isNull("message") ? "" : json.getString("message"));
		if (json.has("time"))
			obj.setTime(json.isNull("time") ? "" : json.getString("time"));
		if (json.has("sentOrReceived"))
			obj.setSentOrReceived(json.isNull("sentOrReceived") ? "" : json.getString("sentOrReceived"));
		if (json.has("readStatus"))
			obj.setReadStatus(json.isNull("readStatus") ? "" : json.getString("readStatus"));
		if (json.has("type"))
			obj.setType(json.getInt("type"));
		if (json.has("sentStatus"))
			obj.setSentStatus(json.getInt("sentStatus"));
		if (json.has("messageID"))
			obj.setMessageID(json.isNull("messageID") ? "" : json.getString("messageID"));
	}

	/**
	 * In this stream variant, known names with a non-null value are read, and a JSON null or an
	 * unknown name goes to skipValue, which leaves the field at its current value. type and
	 * sentStatus use nextInt, which throws NumberFormatException when the value cannot be held
	 * exactly in an int, such as 1.5.
	 */
	public static void populateUsingJsonStream(LastMessage obj, JsonReader reader)
		throws IOException
	{
		if (obj.realm == null)
			;
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("jid") && reader.peek() !=  JsonToken.NULL) {
				obj.setJid(reader.nextString());
			}
            else if (name.equals("message") && reader.peek() !=  JsonToken.NULL) {
				obj.setMessage(reader.nextString());
			}
            else if (name.equals("time") && reader.peek() !=  JsonToken.NULL) {
				obj.setTime(reader.nextString());
			}
            else if (name.equals("sentOrReceived") && reader.peek() !=  JsonToken.NULL) {
				obj.setSentOrReceived(reader.nextString());
			}
            else if (name.equals("readStatus") && reader.peek() !=  JsonToken.NULL) {
				obj.setReadStatus(reader.nextString());
			}
            else if (name.equals("type") && reader.peek() !=  JsonToken.NULL) {
				obj.setType(reader.nextInt());
			}
            else if (name.equals("sentStatus") && reader.peek() !=  JsonToken.NULL) {
				obj.setSentStatus(reader.nextInt());
			}
            else if (name.equals("messageID") && reader.peek() !=  JsonToken.NULL) {
				obj.setMessageID(reader.nextString());
			}
			else {
				reader.skipValue();
			}
		}
		// Consumes the closing brace, which leaves the reader positioned just past this object.
		reader.endObject();
	}

	/**
	 * Ignores the update flag and always delegates to copy with false, so each call adds a new
	 * row.
	 */
	public static LastMessage copyOrUpdate(Realm realm, LastMessage object, boolean update) {
		return copy(realm, object, false);
	}

	/**
	 * Adds a new row and copies every field. Null strings become the empty string, while the two
	 * ints are copied as they are, since primitives cannot be null. Realm's createObject requires
	 * a write transaction to be open on this realm.
	 */
	public static LastMessage copy(Realm realm, LastMessage newObject, boolean update) {
		LastMessage realmObject = realm.createObject(LastMessage.class);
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
	 * Writes newObject's eight values over an existing object, with the same null-to-empty rule as
	 * copy. The realm argument is unused, and no new row is made.
	 */
	static LastMessage update(Realm realm, LastMessage realmObject, LastMessage newObject) {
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
	 * For a valid object this yields text such as LastMessage =
	 * [{jid:a},{message:hi},{time:t},{sentOrReceived:s},{readStatus:r},{type:1},{sentStatus:0},{messageID:m}].
	 * An invalid one yields only "Invalid object", without any getter touching the row.
	 */
	@Override
	public String toString() {
		if (!isValid()) return "Invalid object";
		StringBuilder stringBuilder = new StringBuilder("LastMessage = [");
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

	/**
	 * Builds the hash from the realm path, the table name and the row index, matching equals, so
	 * equal proxies hash alike. The fold rowIndex ^ (rowIndex >>> 32) mixes the upper 32 bits into
	 * the lower ones before the int cast; for index 2^32 + 7 it gives 7 ^ 1 = 6.
	 */
	@Override
	public int hashCode() {
		String realmName = realm.getPath();
		String tableName = row.getTable().getName();
		long rowIndex = row.getIndex();

		int result = 17;
		result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
		result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
		result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
		return result;
	}

	/**
	 * Because of the getClass test, a LastMessage of any other class never compares equal to this
	 * proxy, even when it holds the same data. Paths and table names are compared so that null on
	 * both sides counts as a match, then the row indices are compared. Two rows holding identical
	 * values still differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LastMessageRealmProxy aLastMessage = (LastMessageRealmProxy)o;

		String path = realm.getPath();
		String otherPath = aLastMessage.realm.getPath();
		if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

		String tableName = row.getTable().getName();
		String otherTableName = aLastMessage.row.getTable().getName();
		if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

		if (row.getIndex() != aLastMessage.row.getIndex()) return false;

		return true;
	}

}
