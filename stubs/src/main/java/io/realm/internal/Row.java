/*
 * Part of the stand-in for Realm 0.80 (io.realm): io.realm.internal.Row, one row of a Table. The
 * same Row object stands for the row as long as it exists; after the row is removed it is no
 * longer attached and reading or writing it throws IllegalStateException. Changes need the
 * store's write transaction.
 */
package io.realm.internal;

import java.util.List;

public class Row {

    final Table table;
    final List<Object> values;
    boolean attached = true;

    Row(Table table, List<Object> values) {
        this.table = table;
        this.values = values;
    }

    public Table getTable() {
        return table;
    }

    public boolean isAttached() {
        synchronized (table.store) {
            return attached;
        }
    }

    /** The current index of the row in its table, or -1 once the row has been removed. */
    public long getIndex() {
        synchronized (table.store) {
            return attached ? table.rows.indexOf(this) : -1;
        }
    }

    public String getString(long columnIndex) {
        synchronized (table.store) {
            checkAttached();
            table.checkColumn(columnIndex, ColumnType.STRING);
            return (String) values.get((int) columnIndex);
        }
    }

    public void setString(long columnIndex, String value) {
        table.store.checkWritable();
        synchronized (table.store) {
            checkAttached();
            table.checkColumn(columnIndex, ColumnType.STRING);
            values.set((int) columnIndex, value);
        }
    }

    public long getLong(long columnIndex) {
        synchronized (table.store) {
            checkAttached();
            table.checkColumn(columnIndex, ColumnType.INTEGER);
            return (Long) values.get((int) columnIndex);
        }
    }

    public void setLong(long columnIndex, long value) {
        table.store.checkWritable();
        synchronized (table.store) {
            checkAttached();
            table.checkColumn(columnIndex, ColumnType.INTEGER);
            values.set((int) columnIndex, value);
        }
    }

    /** The stored value of a column (String or Long), for queries and sorting. */
    public Object getValue(long columnIndex) {
        synchronized (table.store) {
            checkAttached();
            table.checkColumn(columnIndex);
            return values.get((int) columnIndex);
        }
    }

    private void checkAttached() {
        if (!attached) {
            throw new IllegalStateException(
                    "Row/Object is no longer valid to operate on. Was it deleted?");
        }
    }
}
