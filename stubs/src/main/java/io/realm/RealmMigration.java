/*
 * Stand-in for Realm 0.80's io.realm.RealmMigration: the callback Realm.migrateRealmAtPath runs
 * inside a write transaction with the schema version stored in the file; the returned value is
 * stored as the new version.
 */
package io.realm;

public interface RealmMigration {

    /**
     * @param realm   the Realm of the file being migrated (tables reached through getTable)
     * @param version the schema version stored in the file
     * @return the schema version after the migration
     */
    long execute(Realm realm, long version);
}
