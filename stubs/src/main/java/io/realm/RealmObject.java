/*
 * Stand-in for Realm 0.80's io.realm.RealmObject: the base class of the model classes. A managed
 * object is an instance of the model's generated proxy (io.realm.<Model>RealmProxy) whose realm
 * and row fields are set by the stand-in Realm; an object made with "new" has neither and keeps
 * its values in its own fields. The fields are protected so the proxies in io.realm can reach them
 * through the model classes of other packages.
 */
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {

    protected Realm realm;
    protected Row row;

    /**
     * True while the object is backed by a row that still exists in a Realm that is still open.
     */
    public boolean isValid() {
        return row != null && realm != null && !realm.isClosed() && row.isAttached();
    }

    /**
     * Deletes the object's row (inside a write transaction); the object then drops out of every
     * RealmResults and is no longer valid.
     */
    public void removeFromRealm() {
        if (row == null || realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. "
                    + "Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.checkIfValid();
        realm.checkInTransaction();
        synchronized (row.getTable().getStore()) {
            if (!row.isAttached()) {
                throw new IllegalStateException("Row/Object is no longer valid to operate on. Was it deleted?");
            }
            row.getTable().remove(row.getIndex());
        }
    }
}
