package com.jalrarel.jalrarel.testsupport;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;

import io.realm.Realm;

/**
 * The app's own user, set up as verification leaves it (secure prefs and a User row) and logged in
 * through XMPPServerConnection as the app does after login.
 */
public final class AppUser {

    private AppUser() {
    }

    /** Registers the number on ejabberd, stores it as the app's user and logs the app in. */
    public static void login(final Context context, String number, String password) throws Exception {
        Servers.registerXmppUser(number, password);
        SecurePreferences prefs = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
        prefs.put("jid", number + "@" + Servers.DOMAIN);
        prefs.put("password", password);
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setJid(number + "@" + Servers.DOMAIN);
        user.setPassword(password);
        realm.commitTransaction();
        realm.close();
        final Thread thread = new Thread(() -> XMPPServerConnection.getInstance().setConnection(context));
        thread.start();
        Servers.waitUntil("the app's login", 60000, () -> !thread.isAlive());
        assertTrue(XMPPServerConnection.getInstance().getConnection().isAuthenticated());
    }

    /** Closes the app's connection, if one was made. */
    public static void logout() {
        if (XMPPServerConnection.getInstance().getConnection() != null) {
            XMPPServerConnection.getInstance().disconnectFromXMPPServer();
        }
    }
}
