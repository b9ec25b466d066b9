/*
 * Stand-in for Realm 0.80's io.realm.exceptions.RealmException: the unchecked exception the
 * stand-in Realm throws for failures of its own (a missing proxy class, a store file that cannot
 * be read or written).
 */
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
