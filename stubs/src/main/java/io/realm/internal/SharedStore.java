/*
 * Part of the stand-in for Realm 0.80 (io.realm): the in-memory database behind one Realm file.
 * There is one SharedStore per file path in the process, shared by every Realm instance on every
 * thread. It keeps the tables and the schema version, is read from the file when the path is first
 * opened in the process and is written back to the file (as JSON) on every commit.
 *
 * Locking: the data is guarded by the store's monitor (every Table and Row access synchronizes on
 * the store); a write transaction additionally holds the store's write lock, so only one thread
 * writes at a time. Data may only be changed by the thread that holds the write lock.
 *
 * File format (UTF-8 JSON):
 * {"version": 0,
 *  "tables": [{"name": "class_Friend", "primaryKey": "",
 *              "columns": [{"name": "jid", "type": "STRING"}, {"name": "type", "type": "INTEGER"}],
 *              "rows": [["15551234@chat-host.example", 3], ...]}]}
 * A row lists one value per column in column order: a string (or null) for STRING, a number for
 * INTEGER.
 */
package io.realm.internal;

import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class SharedStore {

    private static final Map<String, SharedStore> STORES = new HashMap<String, SharedStore>();

    private final String path;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Object fileLock = new Object();
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private long version;
    private int schemaGeneration;

    private SharedStore(String path) {
        this.path = path;
    }

    /**
     * Normalizes a file path the way every store is keyed (canonical when it can be resolved).
     */
    public static String normalizePath(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsoluteFile().toPath().normalize().toString();
        }
    }

    /**
     * The store of the file: the one already open in this process, else the one read from the
     * file, else a new empty store (schema version 0) that is written to the file at once.
     */
    public static SharedStore open(String path) {
        String key = normalizePath(path);
        synchronized (STORES) {
            SharedStore store = STORES.get(key);
            if (store == null) {
                store = new SharedStore(key);
                File file = new File(key);
                if (file.exists()) {
                    store.load(file);
                } else {
                    store.version = 0;
                    store.save();
                }
                STORES.put(key, store);
            }
            return store;
        }
    }

    /**
     * Like open, but returns null when the store is neither open in this process nor on disk.
     */
    public static SharedStore openExisting(String path) {
        String key = normalizePath(path);
        synchronized (STORES) {
            if (!STORES.containsKey(key) && !new File(key).exists()) {
                return null;
            }
        }
        return open(key);
    }

    public String getPath() {
        return path;
    }

    public synchronized long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        checkWritable();
        synchronized (this) {
            this.version = version;
        }
    }

    /**
     * Counts schema changes (new tables and columns), so Realm instances know when to validate
     * again.
     */
    public synchronized int getSchemaGeneration() {
        return schemaGeneration;
    }

    synchronized void schemaChanged() {
        schemaGeneration++;
    }

    // ---- write lock ----

    /** Blocks until this thread holds the write lock (re-entrant). */
    public void lockWrite() {
        writeLock.lock();
    }

    public void unlockWrite() {
        writeLock.unlock();
    }

    void checkWritable() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- tables ----

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** The table of that name; a missing table is created (empty, no columns). */
    public Table getTable(String name) {
        synchronized (this) {
            Table table = tables.get(name);
            if (table != null) {
                return table;
            }
        }
        checkWritable();
        synchronized (this) {
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(this, name);
                tables.put(name, table);
                schemaGeneration++;
            }
            return table;
        }
    }

    // ---- file ----

    /** Writes the whole store to its file (through a temporary file, then a rename). */
    public void save() {
        String text;
        synchronized (this) {
            text = toJson();
        }
        synchronized (fileLock) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            File tmp = new File(path + ".tmp");
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RealmException("Could not write the Realm file " + path, e);
            }
        }
    }

    private String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", version);
            JSONArray jsonTables = new JSONArray();
            for (Table table : tables.values()) {
                JSONObject jsonTable = new JSONObject();
                jsonTable.put("name", table.name);
                jsonTable.put("primaryKey", table.primaryKey);
                JSONArray columns = new JSONArray();
                for (int i = 0; i < table.columnNames.size(); i++) {
                    JSONObject column = new JSONObject();
                    column.put("name", table.columnNames.get(i));
                    column.put("type", table.columnTypes.get(i).name());
                    columns.put(column);
                }
                jsonTable.put("columns", columns);
                JSONArray rows = new JSONArray();
                for (Row row : table.rows) {
                    JSONArray values = new JSONArray();
                    for (Object value : row.values) {
                        values.put(value == null ? JSONObject.NULL : value);
                    }
                    rows.put(values);
                }
                jsonTable.put("rows", rows);
                jsonTables.put(jsonTable);
            }
            root.put("tables", jsonTables);
            return root.toString();
        } catch (JSONException e) {
            throw new RealmException("Could not encode the Realm file " + path, e);
        }
    }

    private void load(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(text);
            version = root.optLong("version", 0);
            JSONArray jsonTables = root.optJSONArray("tables");
            if (jsonTables == null) {
                return;
            }
            for (int t = 0; t < jsonTables.length(); t++) {
                JSONObject jsonTable = jsonTables.getJSONObject(t);
                Table table = new Table(this, jsonTable.getString("name"));
                table.primaryKey = jsonTable.optString("primaryKey", "");
                JSONArray columns = jsonTable.getJSONArray("columns");
                for (int c = 0; c < columns.length(); c++) {
                    JSONObject column = columns.getJSONObject(c);
                    table.columnNames.add(column.getString("name"));
                    table.columnTypes.add(ColumnType.valueOf(column.getString("type")));
                }
                JSONArray rows = jsonTable.optJSONArray("rows");
                for (int r = 0; rows != null && r < rows.length(); r++) {
                    JSONArray values = rows.getJSONArray(r);
                    List<Object> rowValues = new ArrayList<Object>();
                    for (int c = 0; c < table.columnTypes.size(); c++) {
                        if (c >= values.length() || values.isNull(c)) {
                            rowValues.add(table.columnTypes.get(c) == ColumnType.INTEGER ? (Object) 0L : null);
                        } else if (table.columnTypes.get(c) == ColumnType.INTEGER) {
                            rowValues.add(values.getLong(c));
                        } else {
                            rowValues.add(values.getString(c));
                        }
                    }
                    table.rows.add(new Row(table, rowValues));
                }
                tables.put(table.name, table);
            }
        } catch (IOException e) {
            throw new RealmException("Could not read the Realm file " + file, e);
        } catch (JSONException e) {
            throw new RealmException("Could not read the Realm file " + file, e);
        } catch (IllegalArgumentException e) {
            throw new RealmException("Could not read the Realm file " + file, e);
        }
    }
}
