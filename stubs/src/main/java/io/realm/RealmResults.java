/*
 * Stand-in for Realm 0.80's io.realm.RealmResults: the rows a query matched, as a read-only
 * java.util.List of model objects (get and iteration give proxies backed by the rows). Rows that
 * are removed from the Realm drop out of every result; a row whose values change stays in the
 * result (a result is not filtered again). sort reorders the result in place.
 */
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    public static final boolean SORT_ORDER_DESCENDING = false;

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Row> rows;

    RealmResults(Realm realm, Class<E> clazz, List<Row> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        Row row;
        synchronized (rows) {
            dropRemovedRows();
            row = rows.get(location);
        }
        return realm.get(clazz, row);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        synchronized (rows) {
            dropRemovedRows();
            return rows.size();
        }
    }

    /** The first object; IndexOutOfBoundsException when the result is empty. */
    public E first() {
        return get(0);
    }

    /**
     * Sorts the result by a String or integer field (true for ascending or
     * SORT_ORDER_DESCENDING); null strings come first in ascending order. Equal values keep
     * their order.
     */
    public void sort(String fieldName, boolean sortAscending) {
        realm.checkIfValid();
        synchronized (rows) {
            dropRemovedRows();
            if (rows.isEmpty()) {
                return;
            }
            Table table = rows.get(0).getTable();
            final long columnIndex = table.getColumnIndex(fieldName);
            if (columnIndex < 0) {
                throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
            }
            Comparator<Row> comparator = new Comparator<Row>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(Row a, Row b) {
                    Comparable x = (Comparable) a.getValue(columnIndex);
                    Comparable y = (Comparable) b.getValue(columnIndex);
                    if (x == null) {
                        return y == null ? 0 : -1;
                    }
                    if (y == null) {
                        return 1;
                    }
                    return x.compareTo(y);
                }
            };
            synchronized (table.getStore()) {
                Collections.sort(rows, sortAscending ? comparator : Collections.reverseOrder(comparator));
            }
        }
    }

    @Override
    public Iterator<E> iterator() {
        realm.checkIfValid();
        return super.iterator();
    }

    private void dropRemovedRows() {
        Iterator<Row> iterator = rows.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAttached()) {
                iterator.remove();
            }
        }
    }
}
