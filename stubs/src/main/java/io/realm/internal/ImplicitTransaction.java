/*
 * Part of the stand-in for Realm 0.80 (io.realm): io.realm.internal.ImplicitTransaction, the
 * view of a Realm's store that the proxies' initTable and validateTable work on.
 */
package io.realm.internal;

public class ImplicitTransaction {

    private final SharedStore store;

    public ImplicitTransaction(SharedStore store) {
        this.store = store;
    }

    public boolean hasTable(String name) {
        return store.hasTable(name);
    }

    /** The table of that name; a missing one is created, which needs a write transaction. */
    public Table getTable(String name) {
        return store.getTable(name);
    }
}
