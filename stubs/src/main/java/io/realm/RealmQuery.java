/*
 * Stand-in for Realm 0.80's io.realm.RealmQuery: conditions on the fields of one model class,
 * evaluated against the current rows when findAll, findFirst or count is called. Conditions are
 * joined with AND; or() starts a new group, and AND binds tighter than OR, so
 * a.equalTo(x).equalTo(y).or().equalTo(z) means (x AND y) OR z. A query without conditions
 * matches every row.
 */
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    // Groups joined with OR; the conditions inside a group are joined with AND.
    private final List<List<Condition>> groups = new ArrayList<List<Condition>>();

    RealmQuery(Realm realm, Class<E> clazz, Table table) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        groups.add(new ArrayList<Condition>());
    }

    /** Rows whose String field equals the value (case-sensitive; null matches null). */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        realm.checkIfValid();
        addCondition(new Condition(columnIndex(fieldName, ColumnType.STRING), value));
        return this;
    }

    /** Rows whose integer field equals the value. */
    public RealmQuery<E> equalTo(String fieldName, int value) {
        realm.checkIfValid();
        addCondition(new Condition(columnIndex(fieldName, ColumnType.INTEGER), Long.valueOf(value)));
        return this;
    }

    /** Starts a new group of conditions, joined to the previous ones with OR. */
    public RealmQuery<E> or() {
        realm.checkIfValid();
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<Condition>());
        return this;
    }

    /** All matching objects, in table order. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<E>(realm, clazz, matchingRows(false));
    }

    /** The first matching object, or null when none matches. */
    public E findFirst() {
        realm.checkIfValid();
        List<Row> rows = matchingRows(true);
        return rows.isEmpty() ? null : realm.get(clazz, rows.get(0));
    }

    /** The number of matching objects. */
    public long count() {
        realm.checkIfValid();
        return matchingRows(false).size();
    }

    private void addCondition(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
    }

    private long columnIndex(String fieldName, ColumnType type) {
        long index = table.getColumnIndex(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        if (table.getColumnType(index) != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + type + ", expected " + table.getColumnType(index) + ".");
        }
        return index;
    }

    private List<Row> matchingRows(boolean firstOnly) {
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        List<Row> result = new ArrayList<Row>();
        synchronized (table.getStore()) {
            for (Row row : table.getRows()) {
                if (matches(row)) {
                    result.add(row);
                    if (firstOnly) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean matches(Row row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(row)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static final class Condition {
        final long columnIndex;
        final Object value;

        Condition(long columnIndex, Object value) {
            this.columnIndex = columnIndex;
            this.value = value;
        }

        boolean matches(Row row) {
            Object stored = row.getValue(columnIndex);
            return value == null ? stored == null : value.equals(stored);
        }
    }
}
