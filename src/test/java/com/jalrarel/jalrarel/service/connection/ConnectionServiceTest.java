package com.jalrarel.jalrarel.service.connection;

import static com.jalrarel.jalrarel.testsupport.Servers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.app.ChatsListActivity;
import com.jalrarel.jalrarel.app.MainActivity;
import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.BadgeProvider;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.time.Duration;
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
 * The connection service and the incoming side: stored messages, notification and launcher
 * badge, and the chats list taking messages while the main screen is on top.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurePreferences prefs = AppUser.preferences();
    private String number;
    private String peerJid;
    private AbstractXMPPConnection peer;

    @Before
    public void setUp() throws Exception {
        // Each test uses new numbers, so accounts and rows on the shared servers never match
        // another test's.
        number = Servers.newNumber();
        AppUser.storeCredentials(number);
        String peerNumber = Servers.newNumber();
        peerJid = Servers.jid(peerNumber);
        peer = Servers.registerAndLogin(peerNumber);
        // Clears the recorded counts, so lastCount reflects only this test.
        BadgeProvider.install();
    }

    @After
    public void tearDown() {
        AppUser.logout();
    }

    /**
     * True only once the app's shared connection exists, is connected and is authenticated.
     */
    private boolean loggedIn() {
        AbstractXMPPConnection c = XMPPServerConnection.getInstance().getConnection();
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    private void send(String text) throws Exception {
        Servers.sendChatMessage(peer, Servers.jid(number), MessageType.Normal, text);
    }

    /**
     * Counts rows with this readStatus across all chats.
     */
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
        // Throws if the notification has no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void mainScreenStartsServiceThatLogsInSavesVCardAndNotifiesAMessage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the start request, so here it is checked by component name
        // alone.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());

        // The service never reads its intent: it is started as the tests' other logins start it.
        AppUser.startConnectionService();
        // The peer reads the app's vCard from the server; its Jabber id is the bare number.
        assertEquals(number, VCardManager.getInstanceFor(peer).loadVCard(Servers.jid(number)).getJabberId());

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
        // With no Friend row, the title is the jid's local part with a plus.
        assertEquals("+" + peerJid.split("@")[0], title(notification));
        assertEquals("hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One unread message gives a badge of 1.
        assertEquals(Integer.valueOf(1), BadgeProvider.lastCount());
    }

    @Test
    public void withNoScreenOpenReceiptsSetStatusAndMessagesCountUnderFriendName() throws Exception {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        Friend friend = realm.createObject(Friend.class);
        friend.setJid(peerJid);
        friend.setFriendName("Bob");
        String[] ids = {"text-1", "image-1"};
        // The loop index is the row's type, so text-1 gets type 0 and image-1 gets type 1.
        for (int type = 0; type < 2; type++) {
            MessageFromChat sent = realm.createObject(MessageFromChat.class);
            sent.setJid(peerJid);
            sent.setMessageID(ids[type]);
            sent.setType(type);
            sent.setSentStatus(3);
            sent.setReadStatus("read");
        }
        // The chat's last message is the image row, so that receipt must update LastMessage too.
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(peerJid);
        last.setMessageID("image-1");
        last.setSentStatus(3);
        realm.commitTransaction();
        realm.close();

        // Started after the rows are committed, so the receipts find them.
        AppUser.startConnectionService();
        for (String id : ids) {
            // A chat message carrying only the receipt for that id, with no body.
            Message receipt = new Message(Servers.jid(number), Message.Type.chat);
            receipt.addExtension(new DeliveryReceipt(id));
            peer.sendStanza(receipt);
        }
        // The two receipts end in different statuses: 1 for the type 0 row and 11 for the type 1
        // row. The 11 is also copied to the last message.
        waitUntil("receipts", 30000, () -> {
            Realm r = Realm.getInstance(app, "Messages.realm");
            boolean done = r.where(MessageFromChat.class).equalTo("messageID", "text-1").findFirst().getSentStatus() == 1
                    && r.where(MessageFromChat.class).equalTo("messageID", "image-1").findFirst().getSentStatus() == 11
                    && r.where(LastMessage.class).findFirst().getSentStatus() == 11;
            r.close();
            return done;
        });
        // Receipts alone raise no notification.
        assertTrue(notifications().isEmpty());

        send("one");
        send("two");
        waitUntil("two unread", 30000, () -> count("unread") == 2);
        // The two rows written above stay read; only the new messages count as unread.
        assertEquals(2, count("read"));
        // With a Friend row, the title is the friend's name.
        assertEquals("Bob", title(notifications().get(0)));
        // The badge may update after the rows are stored, so it is waited for on its own.
        waitUntil("badge 2", 10000, () -> Integer.valueOf(2).equals(BadgeProvider.lastCount()));
    }

    @Test
    public void withMainScreenOnTopTheChatsListStoresAndShowsTheMessage() throws Exception {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        LastMessage older = realm.createObject(LastMessage.class);
        // An older chat for another jid, so the list has two rows and the new chat must come
        // first.
        older.setJid(Servers.jid("27820000009"));
        older.setMessage("older chat");
        older.setTime("2020/01/05 14:30");
        realm.commitTransaction();
        realm.close();
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        // With MainActivity reported on top, incoming messages must reach the open chats list and
        // raise no notification.
        AppUser.setTopActivity(MainActivity.class);

        AppUser.startConnectionService();
        send("fresh");
        send("fresher");
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        // Row 0 must be the peer's chat with both messages unread, above the older chat.
        waitUntil("row on top", 30000, () -> list.getAdapter().getCount() == 2
                && ((FriendsListRow) list.getAdapter().getItem(0)).getUnReadNumber() == 2);
        // Builds row 0's view to read the shown last message, which is the later of the two.
        TextView message = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_last_sent_or_received_message);
        assertEquals("fresher", message.getText().toString());
        assertEquals("+" + peerJid.split("@")[0], ((FriendsListRow) list.getAdapter().getItem(0)).getFriendName());
        assertTrue(notifications().isEmpty());
        assertEquals(Integer.valueOf(2), BadgeProvider.lastCount());
    }

    @Test
    public void credentialsOnlyInTheDatabaseLogInAndSaveTheVCardAndAClosedConnectionStartsTheService() throws Exception {
        // An empty jid in the preferences leaves the User row as the only place the credentials
        // are found.
        prefs.put("jid", "");
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setJid(Servers.jid(number));
        // The password is encrypted through the same preferences object the test reads.
        user.setPassword(prefs.encrypt(AppUser.PASSWORD));
        realm.commitTransaction();
        realm.close();
        // setConnection runs until the login ends, so it runs on its own thread while waitUntil
        // drives the main looper.
        Thread login = new Thread(() -> XMPPServerConnection.getInstance().setConnection(app));
        login.start();
        waitUntil("the login", 60000, () -> !login.isAlive());
        assertTrue(loggedIn());
        assertEquals("true", prefs.getString("vcard_saved"));
        assertEquals(number, VCardManager.getInstanceFor(peer).loadVCard(Servers.jid(number)).getJabberId());

        // The network is still up here, so a closed connection must ask for the service again.
        XMPPServerConnection.getInstance().connectionListener.connectionClosed();
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginIsRetriedEveryTenSecondsWithoutNetworkAndAfterAFailedLogin() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A wrong password makes the first try fail once the network is back.
        prefs.put("password", "wrong");

        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // Five seconds is half the ten-second interval, and there is no network, so there is no
        // login yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(loggedIn());

        // The network is back before the timer fires: the login is tried and fails on the password
        // (the failed login asks for the service again).
        shadowOf(cm).setActiveNetworkInfo(network);
        // Six more seconds passes the ten-second mark, so the timer fires with the network back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A new service start request is the sign that the failed login was tried.
        waitUntil("failed login", 30000, () -> shadowOf(app).getNextStartedService() != null);
        assertFalse(loggedIn());

        // With the right password the next try, 10 s later, logs in.
        prefs.put("password", AppUser.PASSWORD);
        // Steps the looper one second at a time, up to 12 times, to reach the next try. The pause
        // gives the login thread time.
        for (int i = 0; i < 12 && !loggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
        }
        // Covers a login that finishes after the loop ends.
        waitUntil("login on a later try", 30000, this::loggedIn);
    }
}
