/*
 * Part of the stand-in for Realm 0.80 (io.realm): io.realm.internal.Table, one table of a
 * SharedStore ("class_" + model simple name). Columns have a name and a ColumnType; rows keep
 * their insertion order, and removing a row shifts the later rows down by one index. Reads may
 * happen at any time; changes need the store's write transaction (IllegalStateException
 * otherwise).
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

    final SharedStore store;
    final String name;
    final List<String> columnNames = new ArrayList<String>();
    final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    final List<Row> rows = new ArrayList<Row>();
    String primaryKey = "";

    Table(SharedStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getColumnCount() {
        synchronized (store) {
            return columnNames.size();
        }
    }

    public String getColumnName(long columnIndex) {
        synchronized (store) {
            checkColumn(columnIndex);
            return columnNames.get((int) columnIndex);
        }
    }

    public ColumnType getColumnType(long columnIndex) {
        synchronized (store) {
            checkColumn(columnIndex);
            return columnTypes.get((int) columnIndex);
        }
    }

    /** The index of the column with that name, or -1 when there is none. */
    public long getColumnIndex(String columnName) {
        synchronized (store) {
            return columnNames.indexOf(columnName);
        }
    }

    /**
     * Appends a column and returns its index. Existing rows get "" (STRING) or 0 (INTEGER).
     */
    public long addColumn(ColumnType type, String columnName) {
        store.checkWritable();
        if (type == null || columnName == null || columnName.length() == 0) {
            throw new IllegalArgumentException("A column needs a type and a name");
        }
        synchronized (store) {
            if (columnNames.contains(columnName)) {
                throw new IllegalArgumentException("Column '" + columnName + "' already exists in " + name);
            }
            columnNames.add(columnName);
            columnTypes.add(type);
            Object initial = defaultValue(type);
            for (Row row : rows) {
                row.values.add(initial);
            }
            store.schemaChanged();
            return columnNames.size() - 1;
        }
    }

    /** Sets the primary key column by name; "" means the table has no primary key. */
    public void setPrimaryKey(String columnName) {
        store.checkWritable();
        synchronized (store) {
            String key = columnName == null ? "" : columnName;
            if (key.length() > 0 && !columnNames.contains(key)) {
                throw new IllegalArgumentException("Field '" + key + "' does not exist in " + name);
            }
            primaryKey = key;
        }
    }

    public long size() {
        synchronized (store) {
            return rows.size();
        }
    }

    /** Appends a row holding the default value of every column and returns its index. */
    public long addEmptyRow() {
        store.checkWritable();
        synchronized (store) {
            List<Object> values = new ArrayList<Object>();
            for (ColumnType type : columnTypes) {
                values.add(defaultValue(type));
            }
            rows.add(new Row(this, values));
            return rows.size() - 1;
        }
    }

    /** The row at that index (the same Row object for as long as the row exists). */
    public Row getRow(long rowIndex) {
        synchronized (store) {
            checkRow(rowIndex);
            return rows.get((int) rowIndex);
        }
    }

    /** Removes the row; it leaves every result and its Row is no longer attached. */
    public void remove(long rowIndex) {
        store.checkWritable();
        synchronized (store) {
            checkRow(rowIndex);
            Row row = rows.remove((int) rowIndex);
            row.attached = false;
        }
    }

    public String getString(long columnIndex, long rowIndex) {
        synchronized (store) {
            checkRow(rowIndex);
            return rows.get((int) rowIndex).getString(columnIndex);
        }
    }

    public void setString(long columnIndex, long rowIndex, String value) {
        synchronized (store) {
            checkRow(rowIndex);
            rows.get((int) rowIndex).setString(columnIndex, value);
        }
    }

    public long getLong(long columnIndex, long rowIndex) {
        synchronized (store) {
            checkRow(rowIndex);
            return rows.get((int) rowIndex).getLong(columnIndex);
        }
    }

    public void setLong(long columnIndex, long rowIndex, long value) {
        synchronized (store) {
            checkRow(rowIndex);
            rows.get((int) rowIndex).setLong(columnIndex, value);
        }
    }

    // ---- used by Row and the io.realm classes ----

    /** The store this table belongs to (its monitor guards the data). */
    public SharedStore getStore() {
        return store;
    }

    /** A copy of the current rows, in table order. */
    public List<Row> getRows() {
        synchronized (store) {
            return new ArrayList<Row>(rows);
        }
    }

    void checkColumn(long columnIndex) {
        if (columnIndex < 0 || columnIndex >= columnNames.size()) {
            throw new ArrayIndexOutOfBoundsException("Column index " + columnIndex
                    + " out of range for " + name + " (" + columnNames.size() + " columns)");
        }
    }

    void checkColumn(long columnIndex, ColumnType expected) {
        checkColumn(columnIndex);
        ColumnType actual = columnTypes.get((int) columnIndex);
        if (actual != expected) {
            throw new IllegalArgumentException("Column '" + columnNames.get((int) columnIndex)
                    + "' of " + name + " is " + actual + ", not " + expected);
        }
    }

    private void checkRow(long rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new ArrayIndexOutOfBoundsException("Row index " + rowIndex
                    + " out of range for " + name + " (" + rows.size() + " rows)");
        }
    }

    private static Object defaultValue(ColumnType type) {
        return type == ColumnType.INTEGER ? (Object) 0L : "";
    }
}
