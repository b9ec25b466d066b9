package com.jalrarel.jalrarel.util;

import android.app.Application;
import android.content.Context;

import com.jalrarel.jalrarel.migration.RealmDBMigration;

import io.realm.Realm;

import java.io.File;

/**
 * The app's Application: keeps the application context for classes that have none of their own
 * and upgrades the message database before any screen opens it.
 */
public class BaseApplication extends Application {

    /**
     * The database file every Realm.getInstance(context, ...) call in the app opens; it lives in
     * the app's files directory.
     */
    private static final String REALM_FILE_NAME = "Messages.realm";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        context = getApplicationContext();
        String realmPath = new File(getFilesDir(), REALM_FILE_NAME).getAbsolutePath();
        // Runs before any activity, so the schema is upgraded before the first Realm.getInstance.
        // The file name must match the one MessageUtil opens.
        Realm.migrateRealmAtPath(realmPath, new RealmDBMigration());
    }

    public static Context getAppContext() {
        return context;
    }
}
