package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat window (job 7) against ejabberd: the app's user logged in by ConnectionService as the
 * app does, and a second account on a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

    private static final String PW = "pw-chat-1";

    private Context context;
    private Realm realm;
    private AbstractXMPPConnection peer;

    /** Captures what util.Badge writes to the launcher's badge provider. */
    public static class BadgeProvider extends ContentProvider {
        static final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            counts.add(values.getAsInteger("badgecount"));
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BadgeProvider.counts.clear();
        Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
        realm = Realm.getInstance(context, "Messages.realm");
    }

    @After
    public void tearDown() {
        realm.close();
        if (peer != null) {
            peer.disconnect();
        }
        // instantShutdown does not call the service's connectionClosed, which would log in again
        AbstractXMPPConnection app = XMPPServerConnection.getInstance().getConnection();
        if (app != null) {
            ((XMPPTCPConnection) app).instantShutdown();
        }
    }

    private static String jid(String number) {
        return number + "@" + Servers.DOMAIN;
    }

    /** Registers the app's user and stores its credentials as the verification screen does. */
    private String appUser() throws Exception {
        String number = Servers.newNumber();
        Servers.registerXmppUser(number, PW);
        SecurePreferences prefs = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
        prefs.put("jid", jid(number));
        prefs.put("password", PW);
        return number;
    }

    private String peerUser() throws Exception {
        String number = Servers.newNumber();
        Servers.registerXmppUser(number, PW);
        peer = Servers.login(number, PW);
        return number;
    }

    /** Starts ConnectionService as MainActivity does and waits until its login has finished. */
    private void startConnectionService() throws Exception {
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Servers.waitUntil("the service's login", 60000, () -> {
            AbstractXMPPConnection c = XMPPServerConnection.getInstance().getConnection();
            return c != null && c.isAuthenticated() && DeliveryReceiptManager.getInstanceFor(c).getAutoReceiptMode()
                    == DeliveryReceiptManager.AutoReceiptMode.always;
        });
    }

    private void chatWindowOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, ChatWindowActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private ChatWindowActivity openChat(String friendJid) {
        Intent intent = new Intent(context, ChatWindowActivity.class).putExtra("jid", friendJid)
                .putExtra("caller", "ChatsListActivity");
        return Robolectric.buildActivity(ChatWindowActivity.class, intent).setup().get();
    }

    private void type(ChatWindowActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_chat_window_message)).setText(text);
        activity.findViewById(R.id.b_chat_window_send).performClick();
    }

    private static String rowText(ChatWindowActivity activity, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.lv_chat_window_messages);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private static int rowCount(ChatWindowActivity activity) {
        return ((ListView) activity.findViewById(R.id.lv_chat_window_messages)).getAdapter().getCount();
    }

    private MessageFromChat stored(String friendJid, String text) {
        return realm.where(MessageFromChat.class).equalTo("jid", friendJid).equalTo("message", text).findFirst();
    }

    private void storeMessage(String friendJid, String text, int type, String sentOrReceived, String readStatus,
                              int sentStatus, String id) {
        realm.beginTransaction();
        MessageFromChat m = realm.createObject(MessageFromChat.class);
        m.setJid(friendJid);
        m.setMessage(text);
        m.setTime("2026/01/02 10:00");
        m.setType(type);
        m.setSentOrReceived(sentOrReceived);
        m.setReadStatus(readStatus);
        m.setSentStatus(sentStatus);
        m.setMessageID(id);
        realm.commitTransaction();
    }

    @Test
    public void typedTextIsSentAndItsReceiptShowsDelivered() throws Exception {
        appUser();
        final String peerJid = jid(peerUser());
        PacketCollector inbox = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);
        startConnectionService();
        chatWindowOnTop();
        // an earlier picture to this friend, waiting for its receipt
        storeMessage(peerJid, "/sdcard/JALRAREL/pic.jpg", MessageType.Image.getType(), "sent image", "read", 3, "img-1");

        ChatWindowActivity activity = openChat(peerJid);
        type(activity, "hello over there");

        MessageFromChat sent = stored(peerJid, "hello over there");
        assertEquals("sent", sent.getSentOrReceived());
        assertEquals(3, sent.getSentStatus());
        assertEquals(2, rowCount(activity));
        assertEquals(context.getString(R.string.delivery_status_sent), rowText(activity, 1, R.id.tv_message_delivery_status));

        Message received = (Message) inbox.nextResult(30000);
        assertNotNull("the peer got nothing", received);
        JSONObject body = new JSONObject(received.getBody());
        assertEquals(0, body.getInt("type"));
        assertEquals("hello over there", body.getString("data"));
        assertEquals(sent.getMessageID(), received.getStanzaId());
        assertNotNull(DeliveryReceiptRequest.from(received));

        // the peer acknowledges the text and the picture
        for (String id : new String[]{received.getStanzaId(), "img-1"}) {
            Message receipt = new Message(received.getFrom());
            receipt.addExtension(new DeliveryReceipt(id));
            peer.sendStanza(receipt);
        }
        Servers.waitUntil("both receipts", 30000, () -> stored(peerJid, "hello over there").getSentStatus() == 1
                && stored(peerJid, "/sdcard/JALRAREL/pic.jpg").getSentStatus() == 11);
        assertEquals(context.getString(R.string.delivery_status_delivered), rowText(activity, 1, R.id.tv_message_delivery_status));
    }

    @Test
    public void textSentOfflineStaysPendingAndIsResentWithItsIdAtLogin() throws Exception {
        appUser();
        final String peerJid = jid(peerUser());
        PacketCollector inbox = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);

        ChatWindowActivity activity = openChat(peerJid);
        type(activity, "written offline");
        MessageFromChat pending = stored(peerJid, "written offline");
        assertEquals(2, pending.getSentStatus());
        assertEquals(context.getString(R.string.delivery_status_local), rowText(activity, 0, R.id.tv_message_delivery_status));

        startConnectionService();
        Message received = (Message) inbox.nextResult(30000);
        assertNotNull("nothing was resent", received);
        assertEquals(pending.getMessageID(), received.getStanzaId());
        assertEquals("written offline", new JSONObject(received.getBody()).getString("data"));
        assertEquals(3, stored(peerJid, "written offline").getSentStatus());
    }

    @Test
    public void textSharedIntoTheAppArrivesInTheChatWindow() throws Exception {
        String friendJid = jid(Servers.newNumber());
        realm.beginTransaction();
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(friendJid);
        last.setMessage("hi");
        last.setReadStatus("read");
        last.setSentOrReceived("received");
        last.setTime("2026/01/02 10:00");
        realm.commitTransaction();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared link");
        Robolectric.buildActivity(MainActivity.class, share).setup();
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(chats).getNextStartedActivity();

        ChatWindowActivity activity = Robolectric.buildActivity(ChatWindowActivity.class, next).setup().get();
        assertEquals("a shared link", ((EditText) activity.findViewById(R.id.et_chat_window_message)).getText().toString());
        assertNull(MainActivity.sharedText);
        activity.findViewById(R.id.b_chat_window_send).performClick();
        assertEquals("sent", stored(friendJid, "a shared link").getSentOrReceived());
    }

    @Test
    public void incomingMessageShowsInTheOpenChatOrIsNotifiedForAnother() throws Exception {
        appUser();
        String peerNumber = peerUser();
        final String peerJid = jid(peerNumber);
        startConnectionService();
        chatWindowOnTop();
        String appJid = XMPPServerConnection.getInstance().getConnection().getUser();

        final ChatWindowActivity activity = openChat(peerJid);
        Message hello = new Message(appJid, Message.Type.chat);
        hello.setBody("{\"type\":0,\"data\":\"hello app\"}");
        peer.sendStanza(hello);
        Servers.waitUntil("the message in the window", 30000, () -> rowCount(activity) == 1);
        assertEquals("hello app", rowText(activity, 0, R.id.tv_message));
        assertEquals("read", stored(peerJid, "hello app").getReadStatus());

        // a chat with someone else is on top now
        openChat(jid(Servers.newNumber()));
        Message again = new Message(appJid, Message.Type.chat);
        again.setBody("{\"type\":0,\"data\":\"are you there\"}");
        peer.sendStanza(again);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Servers.waitUntil("the notification", 30000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("+" + peerNumber, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("unread", stored(peerJid, "are you there").getReadStatus());
        assertEquals(Integer.valueOf(1), BadgeProvider.counts.get(BadgeProvider.counts.size() - 1));
    }

    @Test
    public void openingAChatMarksItReadAndUpdatesTheBadge() {
        String friendNumber = Servers.newNumber();
        String friendJid = jid(friendNumber);
        String otherJid = jid(Servers.newNumber());
        storeMessage(friendJid, "one", 0, "received", "unread", 1, "a1");
        storeMessage(friendJid, "two", 0, "received", "unread", 1, "a2");
        storeMessage(otherJid, "three", 0, "received", "unread", 1, "b1");
        realm.beginTransaction();
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(friendJid);
        last.setMessage("two");
        last.setReadStatus("unread");
        realm.commitTransaction();

        ChatWindowActivity activity = openChat(friendJid);

        assertEquals(2, rowCount(activity));
        assertEquals("two", rowText(activity, 1, R.id.tv_message));
        assertEquals("read", stored(friendJid, "one").getReadStatus());
        assertEquals("read", stored(friendJid, "two").getReadStatus());
        assertEquals("unread", stored(otherJid, "three").getReadStatus());
        assertEquals("read", realm.where(LastMessage.class).equalTo("jid", friendJid).findFirst().getReadStatus());
        assertEquals(Collections.singletonList(1), BadgeProvider.counts);
        assertEquals("+" + friendNumber, activity.getSupportActionBar().getTitle().toString());
    }
}
