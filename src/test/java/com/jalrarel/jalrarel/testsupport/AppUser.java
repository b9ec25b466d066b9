package com.jalrarel.jalrarel.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.connection.ConnectionService;

import io.realm.Realm;

import java.util.Collections;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own user, set up as verification leaves it (secure prefs, and a User row where the
 * app's login is made directly) and logged in as the app does; the screen the app sees on top.
 */
public final class AppUser {

    /**
     * Registered on ejabberd, stored in the preferences, and stored encrypted in the User row.
     */
    public static final String PASSWORD = "pw-app";

    private AppUser() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The secure preferences the app keeps its user's credentials in. */
    public static SecurePreferences preferences() {
        // A new instance on every call, over the same file name and key.
        return new SecurePreferences(context(), "jalrarel_prefs", "PREFS_SECRET_KEY", true);
    }

    /** Registers the number on ejabberd and stores it as the verification screen does; its jid. */
    public static String storeCredentials(String number) throws Exception {
        Servers.registerXmppUser(number, PASSWORD);
        SecurePreferences prefs = preferences();
        // Tests overwrite these two keys to steer the login.
        prefs.put("jid", Servers.jid(number));
        prefs.put("password", PASSWORD);
        return Servers.jid(number);
    }

    /** Starts ConnectionService as MainActivity does and waits until its login has finished. */
    public static void startConnectionService() throws Exception {
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // The receipt mode is the service's last post-login step.
        Servers.waitUntil("the service's login", 60000, () -> {
            AbstractXMPPConnection connection = XMPPServerConnection.getInstance().getConnection();
            return connection != null && connection.isAuthenticated()
                    && DeliveryReceiptManager.getInstanceFor(connection).getAutoReceiptMode() == DeliveryReceiptManager.AutoReceiptMode.always;
        });
    }

    /** A fresh user stored as the app's and logged in by ConnectionService; its jid. */
    public static String loginThroughConnectionService() throws Exception {
        String jid = storeCredentials(Servers.newNumber());
        startConnectionService();
        return jid;
    }

    /** Stores the number as the app's user and logs the app in through XMPPServerConnection. */
    public static void loginThroughXMPPServerConnection(String number) throws Exception {
        storeCredentials(number);
        // The User row lets XMPPServerConnection log in directly, without the service.
        Realm realm = Realm.getInstance(context(), "Messages.realm");
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setJid(Servers.jid(number));
        user.setPassword(preferences().encrypt(PASSWORD));
        realm.commitTransaction();
        realm.close();
        // Runs on its own thread so waitUntil can keep the main looper running.
        final Thread thread = new Thread(() -> XMPPServerConnection.getInstance().setConnection(context()));
        thread.start();
        Servers.waitUntil("the app's login", 60000, () -> !thread.isAlive());
        // Fails here if the login ended without authenticating.
        assertTrue(XMPPServerConnection.getInstance().getConnection().isAuthenticated());
    }

    /** After a test: closes the peers' connections and the app's, if one was made. */
    public static void logout() {
        Servers.disconnectPeers();
        // Without a network the service's closed-connection listener only schedules a retry.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Null or unconnected when the test never logged the app in; nothing is closed then.
        AbstractXMPPConnection connection = XMPPServerConnection.getInstance().getConnection();
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }

    /** Makes RunningTasksUtil report the screen as the activity on top. */
    public static void setTopActivity(Class<? extends Activity> screen) {
        // A single task whose top activity is the given screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context(), screen);
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
