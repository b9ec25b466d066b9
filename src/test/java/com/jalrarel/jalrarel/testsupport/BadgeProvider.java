package com.jalrarel.jalrarel.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalrarel.jalrarel.interfaces.BadgeColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/** The launcher's badge provider that util.Badge writes to: keeps every count written. */
public class BadgeProvider extends ContentProvider {

    /**
     * Written inside the provider and read by the test thread's polls; lastCount locks it so the
     * size and element are read together.
     */
    public static final List<Integer> COUNTS = Collections.synchronizedList(new ArrayList<Integer>());

    /** Registers the provider, with no row and no counts yet. */
    public static void install() {
        COUNTS.clear();
        // Registered under the authority the badge writer addresses.
        Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
    }

    /** The last count written, or null. */
    public static Integer lastCount() {
        synchronized (COUNTS) {
            return COUNTS.isEmpty() ? null : COUNTS.get(COUNTS.size() - 1);
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        COUNTS.add(values.getAsInteger(BadgeColumns.BADGE_COUNT));
        return uri;
    }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
        // Reports 0 rows changed until an insert has happened, as an empty table would.
        if (COUNTS.isEmpty()) {
            return 0;
        }
        COUNTS.add(values.getAsInteger(BadgeColumns.BADGE_COUNT));
        return 1;
    }
}
