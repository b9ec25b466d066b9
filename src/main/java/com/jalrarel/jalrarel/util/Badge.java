package com.jalrarel.jalrarel.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrarel.jalrarel.app.WelcomeActivity;
import com.jalrarel.jalrarel.interfaces.BadgeColumns;

/**
 * Writes the app's row of the launcher's badge provider (the BadgeColumns package, class and
 * count columns). Launchers without such a provider simply show no badge.
 */
public class Badge implements BadgeColumns {

    /**
     * The badge provider's table of app badges.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");

    /**
     * Writes the badge count for this app: updates the app's row, or inserts it when there is none.
     */
    public void save(Context context, int badgeCount) {
        String packageName = context.getPackageName();
        // Must name the activity the launcher shows for this app, since the provider matches rows
        // by package and class.
        String className = getLauncherClassName(context);

        ContentValues values = new ContentValues();
        values.put(PACKAGE, packageName);
        values.put(CLASS, className);
        values.put(BADGE_COUNT, badgeCount);

        ContentResolver resolver = context.getContentResolver();
        try {
            // Update first so repeated saves keep a single row per package and class. A row is
            // inserted only when none matched.
            int updated = resolver.update(CONTENT_URI, values,
                    PACKAGE + "=? AND " + CLASS + "=?", new String[]{packageName, className});
            if (updated == 0) {
                resolver.insert(CONTENT_URI, values);
            }
        } catch (RuntimeException e) {
            // No badge provider on this launcher, or no permission to write to it.
            e.printStackTrace();
        }
    }

    /**
     * Falls back to WelcomeActivity when there is no package manager, no launch intent, or no
     * component in the intent.
     */
    private static String getLauncherClassName(Context context) {
        Intent launchIntent = null;
        if (context.getPackageManager() != null) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (launchIntent != null) {
            ComponentName component = launchIntent.getComponent();
            if (component != null) {
                return component.getClassName();
            }
        }
        return WelcomeActivity.class.getName();
    }
}
