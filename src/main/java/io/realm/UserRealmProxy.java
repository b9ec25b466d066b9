package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.jalrarel.jalrarel.model.User;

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

/**
 * Every accessor looks the column index up by name in Realm.columnIndices on each call, so only
 * column names matter to it, not their order in the file.
 */
public class UserRealmProxy extends User
{
	@Override
	public String getJid() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("jid").longValue());
	}

	@Override
	public void setJid(String value) {
        this.realm.checkIfValid();

		// Setters write straight to the stored row, so they must run inside a write transaction.
		this.row.setString(Realm.columnIndices.get("User").get("jid").longValue(), value);
	}
	@Override
	public String getEmail() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("email").longValue());
	}

	@Override
	public void setEmail(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("email").longValue(), value);
	}
	@Override
	public String getRegStatus() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("regStatus").longValue());
	}

	@Override
	public void setRegStatus(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("regStatus").longValue(), value);
	}
	@Override
	public String getProfilePic() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("profilePic").longValue());
	}

	@Override
	public void setProfilePic(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("profilePic").longValue(), value);
	}
	@Override
	public String getDob() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("dob").longValue());
	}

	@Override
	public void setDob(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("dob").longValue(), value);
	}
	@Override
	public String getCountry() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("country").longValue());
	}

	@Override
	public void setCountry(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("country").longValue(), value);
	}
	@Override
	public String getNameSurname() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("nameSurname").longValue());
	}

	@Override
	public void setNameSurname(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("nameSurname").longValue(), value);
	}
	@Override
	public String getPassword() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("password").longValue());
	}

	@Override
	public void setPassword(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("password").longValue(), value);
	}
	@Override
	public String getShortName() {
        this.realm.checkIfValid();

		return this.row.getString(Realm.columnIndices.get("User").get("shortName").longValue());
	}

	@Override
	public void setShortName(String value) {
        this.realm.checkIfValid();

		this.row.setString(Realm.columnIndices.get("User").get("shortName").longValue(), value);
	}

	/**
	 * Creates the User table with nine string columns only if it does not exist yet; an existing
	 * table is returned unchanged, so its columns are not checked here.
	 */
	public static Table initTable(ImplicitTransaction transaction)
	{
		// Tables are stored under "class_" plus the model name, and initTable and validateTable
		// must use that same name.
		if(!transaction.hasTable("class_User"))
		{
			Table table = transaction.getTable("class_User");
			// validateTable checks names and types but not order, so these calls can be reordered
			// without breaking existing files.
			table.addColumn(ColumnType.STRING, "jid");
			table.addColumn(ColumnType.STRING, "email");
			table.addColumn(ColumnType.STRING, "regStatus");
			table.addColumn(ColumnType.STRING, "profilePic");
			table.addColumn(ColumnType.STRING, "dob");
			table.addColumn(ColumnType.STRING, "country");
			table.addColumn(ColumnType.STRING, "nameSurname");
			table.addColumn(ColumnType.STRING, "password");
			table.addColumn(ColumnType.STRING, "shortName");
			// An empty name means the table has no primary key, so several rows may share the same
			// jid.
			table.setPrimaryKey("");
			return table;
		}
		return transaction.getTable("class_User");
	}

	/**
	 * Fails fast when a stored User table does not match this class: the column count must be
	 * exactly 9, and each name must exist with type STRING. A missing table passes without any
	 * check.
	 */
	public static void validateTable(ImplicitTransaction transaction)
	{
		if(transaction.hasTable("class_User"))
		{
			Table table = transaction.getTable("class_User");
			// Adding or removing a User field means changing this 9, the checks below, the loop
			// bound, initTable and getFieldNames together.
			if(table.getColumnCount() != 9)
				throw new IllegalStateException("Column count does not match");
			Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
			// Reads exactly nine columns, which is only valid because the count was checked as 9
			// just above.
			for(long i = 0; i < 9; i++)
			{
				// A duplicate column name collapses into one map entry, so with exactly nine
				// columns one of the nine required names is then reported missing.
				columnTypes.put(table.getColumnName(i), table.getColumnType(i));
			}
			if(!columnTypes.containsKey("jid"))
				throw new IllegalStateException("Missing column 'jid'");
			if(columnTypes.get("jid") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'jid'");
			if(!columnTypes.containsKey("email"))
				throw new IllegalStateException("Missing column 'email'");
			if(columnTypes.get("email") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'email'");
			if(!columnTypes.containsKey("regStatus"))
				throw new IllegalStateException("Missing column 'regStatus'");
			if(columnTypes.get("regStatus") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'regStatus'");
			if(!columnTypes.containsKey("profilePic"))
				throw new IllegalStateException("Missing column 'profilePic'");
			if(columnTypes.get("profilePic") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'profilePic'");
			if(!columnTypes.containsKey("dob"))
				throw new IllegalStateException("Missing column 'dob'");
			if(columnTypes.get("dob") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'dob'");
			if(!columnTypes.containsKey("country"))
				throw new IllegalStateException("Missing column 'country'");
			if(columnTypes.get("country") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'country'");
			if(!columnTypes.containsKey("nameSurname"))
				throw new IllegalStateException("Missing column 'nameSurname'");
			if(columnTypes.get("nameSurname") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'nameSurname'");
			if(!columnTypes.containsKey("password"))
				throw new IllegalStateException("Missing column 'password'");
			if(columnTypes.get("password") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'password'");
			if(!columnTypes.containsKey("shortName"))
				throw new IllegalStateException("Missing column 'shortName'");
			if(columnTypes.get("shortName") != ColumnType.STRING)
				throw new IllegalStateException("Invalid type 'String' for column 'shortName'");
		}
	}

	public static List<String> getFieldNames() {
		// Same nine names, in the same order as the columns initTable adds.
		return Arrays.asList("jid", "email", "regStatus", "profilePic", "dob", "country", "nameSurname", "password", "shortName");
	}

	/**
	 * Copies only the keys present in the JSON, so absent keys leave the current values as they
	 * are. A JSON null sets the field to the empty string. getString throws JSONException when a
	 * key maps to something that cannot be read as a string.
	 */
	public static void populateUsingJsonObject(User obj, JSONObject json)
		throws JSONException
	{
		if (obj.realm == null)
			;
		// Example: {"jid":null,"email":"a@b"} sets jid to "" and email to "a@b", and the other
		// seven fields keep their values.
		if (json.has("jid"))
			obj.setJid(json.isNull("jid") ? "" : json.getString("jid"));
		if (json.has("email"))
			obj.setEmail(json.isNull("email") ? "" : json.getString("email"));
		if (json.has("regStatus"))
			obj.setRegStatus(json.isNull("regStatus") ? "" : json.getString("regStatus"));
		if (json.has("profilePic"))
			obj.setProfilePic(json.isNull("profilePic") ? "" : json.getString("profilePic"));
		if (json.has("dob"))
			obj.setDob(json.isNull("dob") ? "" : json.getString("dob"));
		if (json.has("country"))
			obj.setCountry(json.isNull("country") ? "" : json.getString("country"));
		if (json.has("nameSurname"))
			obj.setNameSurname(json.isNull("nameSurname") ? "" : json.getString("nameSurname"));
		if (json.has("password"))
			obj.setPassword(json.isNull("password") ? "" : json.getString("password"));
		if (json.has("shortName"))
			obj.setShortName(json.isNull("shortName") ? "" : json.getString("shortName"));
	}

	/**
	 * A null JSON value falls through to skipValue, so it keeps the old field value instead of
	 * clearing it. Unknown names are skipped too.
	 */
	public static void populateUsingJsonStream(User obj, JsonReader reader)
		throws IOException
	{
		if (obj.realm == null)
			;
		// The reader must be at the start of an object, and endObject leaves it just past that
		// object, so a caller can keep reading.
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // nextString also returns a number token as text, so {"dob":5} stores "5"; a nested
            // object or array under a known key throws instead.
            if (name.equals("jid") && reader.peek() !=  JsonToken.NULL) {
				obj.setJid(reader.nextString());
			}
            else if (name.equals("email") && reader.peek() !=  JsonToken.NULL) {
				obj.setEmail(reader.nextString());
			}
            else if (name.equals("regStatus") && reader.peek() !=  JsonToken.NULL) {
				obj.setRegStatus(reader.nextString());
			}
            else if (name.equals("profilePic") && reader.peek() !=  JsonToken.NULL) {
				obj.setProfilePic(reader.nextString());
			}
            else if (name.equals("dob") && reader.peek() !=  JsonToken.NULL) {
				obj.setDob(reader.nextString());
			}
            else if (name.equals("country") && reader.peek() !=  JsonToken.NULL) {
				obj.setCountry(reader.nextString());
			}
            else if (name.equals("nameSurname") && reader.peek() !=  JsonToken.NULL) {
				obj.setNameSurname(reader.nextString());
			}
            else if (name.equals("password") && reader.peek() !=  JsonToken.NULL) {
				obj.setPassword(reader.nextString());
			}
            else if (name.equals("shortName") && reader.peek() !=  JsonToken.NULL) {
				obj.setShortName(reader.nextString());
			}
			else {
				// skipValue consumes a whole value, nested ones included, so unknown keys may hold
				// objects or arrays.
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * The update flag is ignored: this always creates a new row through copy and never updates an
	 * existing one.
	 */
	public static User copyOrUpdate(Realm realm, User object, boolean update) {
		return copy(realm, object, false);
	}

	/**
	 * Null fields on the source become empty strings in the new row, so a copy never stores null.
	 */
	public static User copy(Realm realm, User newObject, boolean update) {
		// createObject adds a row, so this must run inside a write transaction, and each call adds
		// another row even for identical data.
		User realmObject = realm.createObject(User.class);
		realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
		realmObject.setEmail(newObject.getEmail() != null ? newObject.getEmail() : "");
		realmObject.setRegStatus(newObject.getRegStatus() != null ? newObject.getRegStatus() : "");
		realmObject.setProfilePic(newObject.getProfilePic() != null ? newObject.getProfilePic() : "");
		realmObject.setDob(newObject.getDob() != null ? newObject.getDob() : "");
		realmObject.setCountry(newObject.getCountry() != null ? newObject.getCountry() : "");
		realmObject.setNameSurname(newObject.getNameSurname() != null ? newObject.getNameSurname() : "");
		realmObject.setPassword(newObject.getPassword() != null ? newObject.getPassword() : "");
		realmObject.setShortName(newObject.getShortName() != null ? newObject.getShortName() : "");
		return realmObject;
	}

	/**
	 * Overwrites every field, and turns nulls into empty strings just as copy does.
	 */
	static User update(Realm realm, User realmObject, User newObject) {
			// The realm argument is not read; the written row is the one realmObject already
			// points to.
			realmObject.setJid(newObject.getJid() != null ? newObject.getJid() : "");
			realmObject.setEmail(newObject.getEmail() != null ? newObject.getEmail() : "");
			realmObject.setRegStatus(newObject.getRegStatus() != null ? newObject.getRegStatus() : "");
			realmObject.setProfilePic(newObject.getProfilePic() != null ? newObject.getProfilePic() : "");
			realmObject.setDob(newObject.getDob() != null ? newObject.getDob() : "");
			realmObject.setCountry(newObject.getCountry() != null ? newObject.getCountry() : "");
			realmObject.setNameSurname(newObject.getNameSurname() != null ? newObject.getNameSurname() : "");
			realmObject.setPassword(newObject.getPassword() != null ? newObject.getPassword() : "");
			realmObject.setShortName(newObject.getShortName() != null ? newObject.getShortName() : "");
		return realmObject;
	}

	@Override
	public String toString() {
		// A deleted or closed row prints a fixed text, so reading it never throws here.
		if (!isValid()) return "Invalid object";
		StringBuilder stringBuilder = new StringBuilder("User = [");
		stringBuilder.append("{jid:");
		stringBuilder.append(getJid());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{email:");
		stringBuilder.append(getEmail());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{regStatus:");
		stringBuilder.append(getRegStatus());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{profilePic:");
		stringBuilder.append(getProfilePic());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{dob:");
		stringBuilder.append(getDob());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{country:");
		stringBuilder.append(getCountry());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{nameSurname:");
		stringBuilder.append(getNameSurname());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{password:");
		stringBuilder.append(getPassword());
		stringBuilder.append("}");
		stringBuilder.append(",");
		stringBuilder.append("{shortName:");
		stringBuilder.append(getShortName());
		stringBuilder.append("}");
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

	/**
	 * The hash comes from the realm file path, table name and row index, not from field values.
	 * Two proxies for the same row get the same hash, while equal data in different rows does not.
	 */
	@Override
	public int hashCode() {
		String realmName = realm.getPath();
		String tableName = row.getTable().getName();
		long rowIndex = row.getIndex();

		int result = 17;
		result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
		result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
		// Folds the 64-bit row index into an int by xoring its upper and lower halves.
		result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
		return result;
	}

	/**
	 * Two proxies are equal only when they point at the same row of the same table in the same
	 * realm file. The exact class must match, so a plain User is never equal to a proxy.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserRealmProxy aUser = (UserRealmProxy)o;

		String path = realm.getPath();
		String otherPath = aUser.realm.getPath();
		if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

		String tableName = row.getTable().getName();
		String otherTableName = aUser.row.getTable().getName();
		if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

		if (row.getIndex() != aUser.row.getIndex()) return false;

		return true;
	}

}
