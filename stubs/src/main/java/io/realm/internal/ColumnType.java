/*
 * Stand-in for Realm 0.80's io.realm.internal.ColumnType: the column types the proxies and the
 * migration use. STRING columns hold java.lang.String values (null allowed), INTEGER columns hold
 * long values.
 */
package io.realm.internal;

/**
 * Only INTEGER and STRING exist in this stub, while Realm's ColumnType also has BOOLEAN, DATE and
 * other types.
 */
public enum ColumnType {
    INTEGER,
    STRING
}
