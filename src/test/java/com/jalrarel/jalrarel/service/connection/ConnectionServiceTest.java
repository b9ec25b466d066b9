package com.jalrarel.jalrarel.service.connection;

import static com.jalrarel.jalrarel.testsupport.Servers.DOMAIN;
import static com.jalrarel.jalrarel.testsupport.Servers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.app.ChatsListActivity;
import com.jalrarel.jalrarel.app.MainActivity;
import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.interfaces.BadgeColumns;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connection service (job 5) and the incoming side: stored messages, notification and launcher
 * badge (job 15), and the chats list taking messages while the main screen is on top (job 6).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    /** The launcher's badge provider: keeps the last count the app wrote. */
    public static class BadgeProvider extends ContentProvider {
        static volatile Integer count;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            count = values.getAsInteger(BadgeColumns.BADGE_COUNT);
            return uri;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            if (count == null) {
                return 0;
            }
            count = values.getAsInteger(BadgeColumns.BADGE_COUNT);
            return 1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurePreferences prefs = new SecurePreferences(app, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
    private String number;
    private String password;
    private String peerJid;
    private AbstractXMPPConnection peer;

    @Before
    public void setUp() throws Exception {
        number = Servers.newNumber();
        password = "pw" + number;
        Servers.registerXmppUser(number, password);
        prefs.put("jid", number + "@" + DOMAIN);
        prefs.put("password", password);
        String peerNumber = Servers.newNumber();
        peerJid = peerNumber + "@" + DOMAIN;
        Servers.registerXmppUser(peerNumber, "peerpw");
        peer = Servers.login(peerNumber, "peerpw");
        BadgeProvider.count = null;
        Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
    }

    @After
    public void tearDown() {
        peer.disconnect();
        // Without a network the service's close listener only schedules its retry timer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AbstractXMPPConnection own = XMPPServerConnection.getInstance().getConnection();
        if (own != null && own.isConnected()) {
            own.disconnect();
        }
    }

    private void startService(Intent intent) throws Exception {
        Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        waitUntil("login and vCard", 60000, () -> loggedIn() && "true".equals(prefs.getString("vcard_saved")));
    }

    private boolean loggedIn() {
        AbstractXMPPConnection c = XMPPServerConnection.getInstance().getConnection();
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    private void send(String text) throws Exception {
        Message message = new Message(number + "@" + DOMAIN, Message.Type.chat);
        message.setBody("{\"type\":0,\"data\":\"" + text + "\"}");
        peer.sendStanza(message);
    }

    private long count(String readStatus) {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        long n = realm.where(MessageFromChat.class).equalTo("readStatus", readStatus).count();
        realm.close();
        return n;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void mainScreenStartsServiceThatLogsInSavesVCardAndNotifiesAMessage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());

        startService(started);
        assertEquals(number, VCardManager.getInstanceFor(peer).loadVCard(number + "@" + DOMAIN).getJabberId());

        send("hello there");
        waitUntil("stored message", 30000, () -> count("unread") == 1);
        Realm realm = Realm.getInstance(app, "Messages.realm");
        MessageFromChat stored = realm.where(MessageFromChat.class).findFirst();
        assertEquals(peerJid, stored.getJid());
        assertEquals("hello there", stored.getMessage());
        assertEquals("received", stored.getSentOrReceived());
        LastMessage last = realm.where(LastMessage.class).equalTo("jid", peerJid).findFirst();
        assertEquals("hello there", last.getMessage());
        assertEquals("unread", last.getReadStatus());
        realm.close();

        Notification notification = notifications().get(0);
        assertEquals("+" + peerJid.split("@")[0], title(notification));
        assertEquals("hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Integer.valueOf(1), BadgeProvider.count);
    }

    @Test
    public void withNoScreenOpenReceiptsSetStatusAndMessagesCountUnderFriendName() throws Exception {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        Friend friend = realm.createObject(Friend.class);
        friend.setJid(peerJid);
        friend.setFriendName("Bob");
        String[] ids = {"text-1", "image-1"};
        for (int type = 0; type < 2; type++) {
            MessageFromChat sent = realm.createObject(MessageFromChat.class);
            sent.setJid(peerJid);
            sent.setMessageID(ids[type]);
            sent.setType(type);
            sent.setSentStatus(3);
            sent.setReadStatus("read");
        }
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(peerJid);
        last.setMessageID("image-1");
        last.setSentStatus(3);
        realm.commitTransaction();
        realm.close();

        startService(new Intent(app, ConnectionService.class));
        for (String id : ids) {
            Message receipt = new Message(number + "@" + DOMAIN, Message.Type.chat);
            receipt.addExtension(new DeliveryReceipt(id));
            peer.sendStanza(receipt);
        }
        waitUntil("receipts", 30000, () -> {
            Realm r = Realm.getInstance(app, "Messages.realm");
            boolean done = r.where(MessageFromChat.class).equalTo("messageID", "text-1").findFirst().getSentStatus() == 1
                    && r.where(MessageFromChat.class).equalTo("messageID", "image-1").findFirst().getSentStatus() == 11
                    && r.where(LastMessage.class).findFirst().getSentStatus() == 11;
            r.close();
            return done;
        });
        assertTrue(notifications().isEmpty());

        send("one");
        send("two");
        waitUntil("two unread", 30000, () -> count("unread") == 2);
        assertEquals(2, count("read"));
        assertEquals("Bob", title(notifications().get(0)));
        waitUntil("badge 2", 10000, () -> Integer.valueOf(2).equals(BadgeProvider.count));
    }

    @Test
    public void withMainScreenOnTopTheChatsListStoresAndShowsTheMessage() throws Exception {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        LastMessage older = realm.createObject(LastMessage.class);
        older.setJid("27820000009@" + DOMAIN);
        older.setMessage("older chat");
        older.setTime("2020/01/05 14:30");
        realm.commitTransaction();
        realm.close();
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        startService(new Intent(app, ConnectionService.class));
        send("fresh");
        send("fresher");
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        waitUntil("row on top", 30000, () -> list.getAdapter().getCount() == 2
                && ((FriendsListRow) list.getAdapter().getItem(0)).getUnReadNumber() == 2);
        TextView message = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_last_sent_or_received_message);
        assertEquals("fresher", message.getText().toString());
        assertEquals("+" + peerJid.split("@")[0], ((FriendsListRow) list.getAdapter().getItem(0)).getFriendName());
        assertTrue(notifications().isEmpty());
        assertEquals(Integer.valueOf(2), BadgeProvider.count);
    }

    @Test
    public void loginIsRetriedEveryTenSecondsWithoutNetworkAndAfterAFailedLogin() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs.put("password", "wrong");

        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(loggedIn());

        // The network is back before the timer fires: the login is tried and fails on the password
        // (the failed login asks for the service again).
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("failed login", 30000, () -> shadowOf(app).getNextStartedService() != null);
        assertFalse(loggedIn());

        // With the right password the next try, 10 s later, logs in.
        prefs.put("password", password);
        for (int i = 0; i < 12 && !loggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
        }
        waitUntil("login on a later try", 30000, this::loggedIn);
    }
}
