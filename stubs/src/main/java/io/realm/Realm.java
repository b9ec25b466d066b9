/*
 * Stand-in for Realm 0.80's io.realm.Realm (the real one needs its native library): a small
 * working object store with the same API as far as this app uses it.
 *
 * - getInstance(context, name) opens the file context.getFilesDir()/name. All instances of one
 *   file, on every thread, share one in-memory store (io.realm.internal.SharedStore) that is read
 *   from the file on its first open in the process and written to it on every commitTransaction.
 *   A thread gets the same instance back while it holds it open (reference counted; close()
 *   releases one reference), and an instance may only be used on the thread that opened it.
 * - Managed objects are the generated proxies "io.realm." + model simple name + "RealmProxy",
 *   made by reflection. On the first use of a model class the proxy's static initTable creates
 *   the table "class_" + simple name when it is missing, its validateTable checks it, and
 *   columnIndices gets that table's column indices by name under the simple name.
 * - Changes (createObject, setters, removeFromRealm) need beginTransaction ... commitTransaction;
 *   one thread writes at a time (beginTransaction waits for other threads' transactions).
 * - migrateRealmAtPath runs a RealmMigration on an existing file with its stored schema version
 *   and stores the version it returns (a new file starts at version 0).
 */
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.SharedStore;
import io.realm.internal.Table;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Realm implements Closeable {

    /**
     * Column indices by model simple name, then by field name; read by the proxies' accessors.
     */
    public static final Map<String, Map<String, Long>> columnIndices =
            new ConcurrentHashMap<String, Map<String, Long>>();

    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<String, Realm>();
        }
    };

    private static final Map<Class<?>, Class<?>> PROXY_CLASSES = new ConcurrentHashMap<Class<?>, Class<?>>();

    private final SharedStore store;
    private final ImplicitTransaction transaction;
    private final Thread thread;
    private final boolean cached;
    private final Map<Class<?>, Integer> validatedClasses = new HashMap<Class<?>, Integer>();
    private int references;
    private boolean closed;
    private boolean inTransaction;

    private Realm(SharedStore store, boolean cached) {
        this.store = store;
        this.transaction = new ImplicitTransaction(store);
        this.thread = Thread.currentThread();
        this.cached = cached;
    }

    /**
     * Opens (or creates) the Realm file with that name in the app's files directory.
     */
    public static Realm getInstance(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("A non-null Context must be provided");
        }
        String path = SharedStore.normalizePath(new File(context.getFilesDir(), fileName).getPath());
        Map<String, Realm> instances = INSTANCES.get();
        Realm realm = instances.get(path);
        if (realm == null) {
            realm = new Realm(SharedStore.open(path), true);
            instances.put(path, realm);
        }
        realm.references++;
        return realm;
    }

    /**
     * Runs the migration on the Realm file at that path inside a write transaction, with the
     * schema version stored in the file, and stores the returned version. Tables are not
     * validated here. Nothing happens when there is no such file.
     */
    public static void migrateRealmAtPath(String realmPath, RealmMigration migration) {
        SharedStore store = SharedStore.openExisting(realmPath);
        if (store == null) {
            return;
        }
        Realm realm = new Realm(store, false);
        realm.references = 1;
        try {
            realm.beginTransaction();
            long newVersion = migration.execute(realm, store.getVersion());
            store.setVersion(newVersion);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /** The absolute path of the Realm file. */
    public String getPath() {
        return store.getPath();
    }

    /**
     * Throws IllegalStateException when this instance is closed or used from another thread than
     * the one that opened it.
     */
    public void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. "
                    + "Realm objects can only be accessed on the thread they were created.");
        }
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Starts a write transaction; waits while another thread has one. Nested transactions are
     * not allowed.
     */
    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed. "
                    + "Use commitTransaction() after each beginTransaction().");
        }
        store.lockWrite();
        inTransaction = true;
    }

    /** Ends the write transaction and writes the store to its file. */
    public void commitTransaction() {
        checkIfValid();
        checkInTransaction();
        try {
            store.save();
        } finally {
            inTransaction = false;
            store.unlockWrite();
        }
    }

    /**
     * Releases one reference; the last one closes the instance. A transaction still open then is
     * ended without being written to the file (its changes stay in memory).
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. "
                    + "Realm instances can only be closed on the thread they were created.");
        }
        references--;
        if (references > 0) {
            return;
        }
        if (inTransaction) {
            inTransaction = false;
            store.unlockWrite();
        }
        closed = true;
        if (cached) {
            Map<String, Realm> instances = INSTANCES.get();
            if (instances.get(store.getPath()) == this) {
                instances.remove(store.getPath());
            }
        }
    }

    /** A query over all objects of that model class. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz, prepareTable(clazz));
    }

    /** Adds a new row (default values "" and 0) and returns its object; needs a transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        checkInTransaction();
        Table table = prepareTable(clazz);
        long rowIndex = table.addEmptyRow();
        return get(clazz, table.getRow(rowIndex));
    }

    /**
     * The table of that model class ("class_" + simple name), created empty when missing. It is
     * not checked against the model, so a migration can work on an old schema.
     */
    public Table getTable(Class<? extends RealmObject> clazz) {
        checkIfValid();
        String name = tableName(clazz);
        if (transaction.hasTable(name)) {
            return transaction.getTable(name);
        }
        store.lockWrite();
        try {
            Table table = transaction.getTable(name);
            if (!inTransaction) {
                store.save();
            }
            return table;
        } finally {
            store.unlockWrite();
        }
    }

    // ---- package-private helpers for RealmObject, RealmQuery and RealmResults ----

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** A new proxy object of that model class for the row. */
    <E extends RealmObject> E get(Class<E> clazz, Row row) {
        Class<?> proxyClass = proxyClass(clazz);
        E object;
        try {
            object = clazz.cast(proxyClass.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw new RealmException("Could not create the proxy for " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create the proxy for " + clazz.getName(), e);
        }
        object.realm = this;
        object.row = row;
        return object;
    }

    /**
     * Makes the model's table exist and match the model (initTable, validateTable) and fills
     * columnIndices; done again after the schema of the store changed.
     */
    private Table prepareTable(Class<? extends RealmObject> clazz) {
        String name = tableName(clazz);
        Integer generation = validatedClasses.get(clazz);
        if (generation == null || generation.intValue() != store.getSchemaGeneration()
                || !transaction.hasTable(name)) {
            Class<?> proxyClass = proxyClass(clazz);
            store.lockWrite();
            try {
                boolean existed = transaction.hasTable(name);
                invokeStatic(proxyClass, "initTable");
                if (!existed && !inTransaction) {
                    store.save();
                }
            } finally {
                store.unlockWrite();
            }
            invokeStatic(proxyClass, "validateTable");
            Table table = transaction.getTable(name);
            Map<String, Long> indices = new HashMap<String, Long>();
            for (long i = 0; i < table.getColumnCount(); i++) {
                indices.put(table.getColumnName(i), i);
            }
            columnIndices.put(clazz.getSimpleName(), Collections.unmodifiableMap(indices));
            validatedClasses.put(clazz, store.getSchemaGeneration());
        }
        return transaction.getTable(name);
    }

    private void invokeStatic(Class<?> proxyClass, String methodName) {
        try {
            Method method = proxyClass.getMethod(methodName, ImplicitTransaction.class);
            method.invoke(null, transaction);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RealmException(methodName + " failed for " + proxyClass.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not call " + proxyClass.getName() + "." + methodName, e);
        }
    }

    private static Class<?> proxyClass(Class<?> clazz) {
        Class<?> proxyClass = PROXY_CLASSES.get(clazz);
        if (proxyClass == null) {
            String name = "io.realm." + clazz.getSimpleName() + "RealmProxy";
            try {
                proxyClass = Class.forName(name, true, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RealmException("Could not find the generated proxy class for " + clazz.getName(), e);
            }
            PROXY_CLASSES.put(clazz, proxyClass);
        }
        return proxyClass;
    }

    private static String tableName(Class<?> clazz) {
        return "class_" + clazz.getSimpleName();
    }
}
