/*
 * Backs the Friend model with a row of the "class_Friend" table. Each accessor checks that the
 * inherited realm is valid, resolves the field's column index through the shared static map
 * Realm.columnIndices, and reads or writes the inherited row. The static helpers create the
 * six-column string table, check an existing table's shape, fill an object from JSON in tree or
 * stream form, and copy an unmanaged Friend into a new row. In equals and hashCode an object's
 * identity is its row location, not its field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.jalrarel.jalrarel.model.Friend;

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

public class FriendRealmProxy extends Friend
{
	/**
	 * Every accessor takes the same two steps: checkIfValid first, then a lookup of "Friend" and
	 * the column name in Realm.columnIndices. That map must already hold both entries, or the
	 * chained get and longValue calls throw NullPointerException.
	 */
	@Override
	public String getJid() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("jid").longValue());
	}

	@Override
	public void setJid(String value) {
        // Unlike copy and update, this setter hands a null value to row.setString as it is,
        // without replacing it with the empty string.
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("jid").longValue(), value);
	}
	@Override
	public String getStatus() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("status").longValue());
	}

	@Override
	public void setStatus(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("status").longValue(), value);
	}
	@Override
	public String getLastSeen() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("lastSeen").longValue());
	}

	@Override
	public void setLastSeen(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("lastSeen").longValue(), value);
	}
	@Override
	public String getProfilePic() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("profilePic").longValue());
	}

	@Override
	public void setProfilePic(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("profilePic").longValue(), value);
	}
	@Override
	public String getFormattedNumber() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("formattedNumber").longValue());
	}

	@Override
	public void setFormattedNumber(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("formattedNumber").longValue(), value);
	}
	@Override
	public String getFriendName() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("Friend").get("friendName").longValue());
	}

	@Override
	public void setFriendName(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("Friend").get("friendName").longValue(), value);
	}

	/**
	 * Creates the table only when it is missing, adding the six STRING columns in the order
	 * getFieldNames lists them. An existing table is returned as it is, without any check of its
	 * columns; that check is validateTable's job.
	 */
	public static Table initTable(ImplicitTransaction transaction)
	{
		if(!transaction.hasTable("class_Friend"))
		{
			Table table = transaction.getTable("class_Friend");
			table.addColumn(ColumnType.STRING, "jid");
			table.addColumn(ColumnType.STRING, "status");
			table.addColumn(ColumnType.STRING, "lastSeen");
			table.addColumn(ColumnType.STRING, "profilePic");
			table.addColumn(ColumnType.STRING, "formattedNumber");
			table.addColumn(ColumnType.STRING, "friendName");
			table.setPrimaryKey("");
			return table;
		}
		return transaction.getTable("class_Friend");
	}

	/**
	 * Does nothing when the table is absent. Otherwise the table must have exactly six columns,
	 * and each expected name must appear among them with type STRING. Column order is not checked,
	 * so a table holding the same columns in another order passes. The messages quote the expected
	 * type, not the one found.
	 */
	public static void validateTable(ImplicitTransaction transaction)
	{
		if(transaction.hasTable("class_Friend"))
		{
			Table table = transaction.getTable("class_Friend");
			if(table.getColumnCount() != 6)
				throw new IllegalStateException("Column count does not match");
			Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
			// The count check above guarantees that indices 0 to 5 exist. A duplicate column name
			// overwrites its map entry, which leaves one expected name missing, and one of the
			// presence checks below then throws.
			for(long i = 0; i < 6; i++)
			{
				columnTypes.put(table.getColumnName(i), table.getColumnType(i));
			}
			if(!columnTypes.containsKey("jid"))
				throw new IllegalStateException("Missing column 'jid'");
			if(columnTypes.get("jid") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'jid'");
			if(!columnTypes.containsKey("status"))
				throw new IllegalStateException("Missing column 'status'");
			if(columnTypes.get("status") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'status'");
			if(!columnTypes.containsKey("lastSeen"))
				throw new IllegalStateException("Missing column 'lastSeen'");
			if(columnTypes.get("lastSeen") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'lastSeen'");
			if(!columnTypes.containsKey("profilePic"))
				throw new IllegalStateException("Missing column 'profilePic'");
			if(columnTypes.get("profilePic") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'profilePic'");
			if(!columnTypes.containsKey("formattedNumber"))
				throw new IllegalStateException("Missing column 'formattedNumber'");
			if(columnTypes.get("formattedNumber") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'formattedNumber'");
			if(!columnTypes.containsKey("friendName"))
				throw new IllegalStateException("Missing column 'friendName'");
			if(columnTypes.get("friendName") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'friendName'");
		}
	}

	/**
	 * Lists the columns in the same order in which initTable creates them.
	 */
	public static List<String> getFieldNames() {
		return Arrays.asList("jid", "status", "lastSeen", "profilePic", "formattedNumber", "friendName");
	}

	/**
	 * Copies only the keys present in the JSON, so absent keys leave the current values as they
	 * are. A JSON null sets the field to the empty string. getString throws JSONException when a
	 * key maps to something that cannot be read as a string.
	 */
	public static void populateUsingJsonObject(Friend obj, JSONObject json)
		throws JSONException
	{
		if (obj.realm == null)
			;
		if (json.has("jid"))
			obj.setJid(json.isNull("jid") ? "" : json.getString("jid"));
		if (json.has("status"))
			obj.setStatus(json.isNull("status") ? "" : json.getString("status"));
		if (json.has("lastSeen"))
			obj.setLastSeen(json.isNull("lastSeen") ? "" : json.getString("lastSeen"));
		if (json.has("profilePic"))
			obj.setProfilePic(json.isNull("profilePic") ? "" : json.getString("profilePic"));
		if (json.has("formattedNumber"))
			obj.setFormattedNumber(json.isNull("formattedNumber") ? "" : json.getString("formattedNumber"));
		if (json.has("friendName"))
			obj.setFriendName(json.isNull("friendName") ? "" : json.getString("friendName"));
	}

	/**
	 * Reads one JSON object from the stream. Unlike the JSONObject variant, a JSON null for a
	 * known field falls through to skipValue, so that field keeps its current value. Unknown names
	 * are skipped as well. For example, {"jid":null,"status":"away","x":1} changes only status.
	 */
	public static void populateUsingJsonStream(Friend obj, JsonReader reader)
		throws IOException
	{
		if (obj.realm == null)
			;
		// beginObject throws if the next token is not an object, and endObject consumes the
		// closing brace, which leaves the reader just past this object.
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("jid") && reader.peek() !=  JsonToken.NULL) {
				obj.setJid(reader.nextString());
			}
            else if (name.equals("status") && reader.peek() !=  JsonToken.NULL) {
				obj.setStatus(reader.nextString());
			}
            else if (name.equals("lastSeen") && reader.peek() !=  JsonToken.NULL) {
				obj.setLastSeen(reader.nextString());
			}
            else if (name.equals("profilePic") && reader.peek() !=  JsonToken.NULL) {
				obj.setProfilePic(reader.nextString());
			}
            else if (name.equals("formattedNumber") && reader.peek() !=  JsonToken.NULL) {
				obj.setFormattedNumber(reader.nextString());
			}
            else if (name.equals("friendName") && reader.peek() !=  JsonToken.NULL) {
				obj.setFriendName(reader.nextString());
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Always creates a new row through copy, since the update argument is never consulted; an
	 * existing row for the same data is never updated here.
	 */
	public static Friend copyOrUpdate(Realm realm, Friend object, boolean update) {
		return copy(realm, object, false);
	}

	/**
	 * Creates a new row in the given realm and copies all six fields from newObject, storing an
	 * empty string for each null, so the new row never holds null in these columns. Realm's
	 * createObject needs a write transaction to be open on this realm.
	 */
	public static Friend copy(Realm realm, Friend newObject, boolean update) {
		Friend realmObject = realm.createObject(Friend.class);
		realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
		realmObject.setStatus(newObject.getStatus() != null ? newObject.getStatus() : "");
		realmObject.setLastSeen(newObject.getLastSeen() != null ? newObject.getLastSeen() : "");
		realmObject.setProfilePic(newObject.getProfilePic() != null ? newObject.getProfilePic() : "");
		realmObject.setFormattedNumber(newObject.getFormattedNumber() != null ? newObject.getFormattedNumber() : "");
		realmObject.setFriendName(newObject.getFriendName() != null ? newObject.getFriendName() : "");
		return realmObject;
	}

	/**
	 * Overwrites all six fields of an existing object with newObject's values, again turning each
	 * null into the empty string. No new row is created, and the realm argument is not read.
	 */
	static Friend update(Realm realm, Friend realmObject, Friend newObject) {
			realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
			realmObject.setStatus(newObject.getStatus() != null ? newObject.getStatus() : "");
			realmObject.setLastSeen(newObject.getLastSeen() != null ? newObject.getLastSeen() : "");
			realmObject.setProfilePic(newObject.getProfilePic() != null ? newObject.getProfilePic() : "");
			realmObject.setFormattedNumber(newObject.getFormattedNumber() != null ? newObject.getFormattedNumber() : "");
			realmObject.setFriendName(newObject.getFriendName() != null ? newObject.getFriendName() : "");
		return realmObject;
	}

	/**
	 * For a valid object this produces text such as Friend =
	 * [{jid:a},{status:b},{lastSeen:c},{profilePic:d},{formattedNumber:e},{friendName:f}]. Braces
	 * or commas inside the values are not escaped.
	 */
	@Override
	public String toString() {
		if (!isValid()) return "Invalid object";
		StringBuilder stringBuilder = new StringBuilder("Friend = [");
		stringBuilder.append("{jid:");
		stringBuilder.append(getJid());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{status:");
		stringBuilder.append(getStatus());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{lastSeen:");
		stringBuilder.append(getLastSeen());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{profilePic:");
		stringBuilder.append(getProfilePic());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{formattedNumber:");
		stringBuilder.append(getFormattedNumber());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{friendName:");
		stringBuilder.append(getFriendName());
		stringBuilder.append("}");
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

	/**
	 * Combines the realm file path, the table name and the row index with the 17 and 31
	 * multipliers, so two proxies over the same row get the same hash. The long index is folded to
	 * an int by XOR with its upper half; for index 5 the upper half is 0, so the term is 5.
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
	 * Two proxies are equal only when both are this exact class and point at the same row index of
	 * the same table in the same realm path. Field values are never compared, so two rows holding
	 * identical data are unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FriendRealmProxy aFriend = (FriendRealmProxy)o;

		String path = realm.getPath();
		String otherPath = aFriend.realm.getPath();
		if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

		String tableName = row.getTable().getName();
		String otherTableName = aFriend.row.getTable().getName();
		if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

		if (row.getIndex() != aFriend.row.getIndex()) return false;

		return true;
	}

}
