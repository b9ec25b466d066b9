package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.BadgeProvider;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.util.Collections;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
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
 * The chat window against ejabberd: the app's user logged in by ConnectionService as the
 * app does, and a second account on a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

    private Context context;
    private Realm realm;
    private AbstractXMPPConnection peer;

    /**
     * The badge recorder is installed before any activity is built, so every count is captured.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BadgeProvider.install();
        // This stays open until tearDown and is used both to seed rows and to read results.
        realm = Realm.getInstance(context, "Messages.realm");
    }

    @After
    public void tearDown() {
        // The test's Realm is closed before logout.
        realm.close();
        AppUser.logout();
    }

    /**
     * Registers and logs in a new peer, and returns its number rather than its jid.
     */
    private String peerUser() throws Exception {
        String number = Servers.newNumber();
        peer = Servers.registerAndLogin(number);
        return number;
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

    /**
     * A fresh view is built on each call, so the text reflects the row's current state.
     */
    private static String rowText(ChatWindowActivity activity, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.lv_chat_window_messages);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private static int rowCount(ChatWindowActivity activity) {
        return ((ListView) activity.findViewById(R.id.lv_chat_window_messages)).getAdapter().getCount();
    }

    /**
     * Returns the first row with that friend and exact text, or null. Tests keep texts unique per
     * friend.
     */
    private MessageFromChat stored(String friendJid, String text) {
        return realm.where(MessageFromChat.class).equalTo("jid", friendJid).equalTo("message", text).findFirst();
    }

    /**
     * Writes one message row in its own transaction, with a fixed time.
     */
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
        // Credentials are stored first, but the connection service starts only after the peer's
        // collector exists, so nothing sent at login is missed.
        AppUser.storeCredentials(Servers.newNumber());
        final String peerJid = Servers.jid(peerUser());
        PacketCollector inbox = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);
        AppUser.startConnectionService();
        AppUser.setTopActivity(ChatWindowActivity.class);
        // an earlier picture to this friend, waiting for its receipt
        storeMessage(peerJid, "/sdcard/JALRAREL/pic.jpg", MessageType.Image.getType(), "sent image", "read", 3, "img-1");

        ChatWindowActivity activity = openChat(peerJid);
        type(activity, "hello over there");

        MessageFromChat sent = stored(peerJid, "hello over there");
        assertEquals("sent", sent.getSentOrReceived());
        assertEquals(3, sent.getSentStatus());
        // There are two rows: the stored picture and the new text.
        assertEquals(2, rowCount(activity));
        assertEquals(context.getString(R.string.delivery_status_sent), rowText(activity, 1, R.id.tv_message_delivery_status));

        Message received = (Message) inbox.nextResult(30000);
        assertNotNull("the peer got nothing", received);
        JSONObject body = new JSONObject(received.getBody());
        assertEquals(MessageType.Normal.getType(), body.getInt("type"));
        assertEquals("hello over there", body.getString("data"));
        // The stanza id equals the stored message id, and receipts refer to that id.
        assertEquals(sent.getMessageID(), received.getStanzaId());
        assertNotNull(DeliveryReceiptRequest.from(received));

        // the peer acknowledges the text and the picture
        for (String id : new String[]{received.getStanzaId(), "img-1"}) {
            // Each receipt goes back to the address the text came from.
            Message receipt = new Message(received.getFrom());
            receipt.addExtension(new DeliveryReceipt(id));
            peer.sendStanza(receipt);
        }
        // A receipt moves the text from 3 to 1 and the picture from 3 to 11. Both must be seen
        // before the label is checked.
        Servers.waitUntil("both receipts", 30000, () -> stored(peerJid, "hello over there").getSentStatus() == 1
                && stored(peerJid, "/sdcard/JALRAREL/pic.jpg").getSentStatus() == 11);
        assertEquals(context.getString(R.string.delivery_status_delivered), rowText(activity, 1, R.id.tv_message_delivery_status));
    }

    @Test
    public void textSentOfflineStaysPendingAndIsResentWithItsIdAtLogin() throws Exception {
        // No connection service is started yet, so the send happens offline.
        AppUser.storeCredentials(Servers.newNumber());
        final String peerJid = Servers.jid(peerUser());
        PacketCollector inbox = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);

        ChatWindowActivity activity = openChat(peerJid);
        type(activity, "written offline");
        MessageFromChat pending = stored(peerJid, "written offline");
        // Status 2 goes with the local label while nothing has been sent.
        assertEquals(2, pending.getSentStatus());
        assertEquals(context.getString(R.string.delivery_status_local), rowText(activity, 0, R.id.tv_message_delivery_status));

        // Starting the service logs in and resends the pending row with its original id, so a
        // later receipt matches the stored row.
        AppUser.startConnectionService();
        Message received = (Message) inbox.nextResult(30000);
        assertNotNull("nothing was resent", received);
        assertEquals(pending.getMessageID(), received.getStanzaId());
        assertEquals("written offline", new JSONObject(received.getBody()).getString("data"));
        // After the resend, the row has the same status as a text sent while connected.
        assertEquals(3, stored(peerJid, "written offline").getSentStatus());
    }

    @Test
    public void textSharedIntoTheAppArrivesInTheChatWindow() throws Exception {
        // There is no login or server here, so the friend need not exist.
        String friendJid = Servers.jid(Servers.newNumber());
        realm.beginTransaction();
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(friendJid);
        last.setMessage("hi");
        last.setReadStatus("read");
        last.setSentOrReceived("received");
        last.setTime("2026/01/02 10:00");
        realm.commitTransaction();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared link");
        // The shared text is held in a static field on MainActivity until a chat window takes it.
        Robolectric.buildActivity(MainActivity.class, share).setup();
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        shadowOf(list).performItemClick(0);
        // The tap only records the intent, so the chat window is built from it by hand.
        Intent next = shadowOf(chats).getNextStartedActivity();

        ChatWindowActivity activity = Robolectric.buildActivity(ChatWindowActivity.class, next).setup().get();
        assertEquals("a shared link", ((EditText) activity.findViewById(R.id.et_chat_window_message)).getText().toString());
        // The text is taken once, so the field is cleared.
        assertNull(MainActivity.sharedText);
        activity.findViewById(R.id.b_chat_window_send).performClick();
        assertEquals("sent", stored(friendJid, "a shared link").getSentOrReceived());
    }

    @Test
    public void incomingMessageShowsInTheOpenChatOrIsNotifiedForAnother() throws Exception {
        String appJid = AppUser.storeCredentials(Servers.newNumber());
        String peerNumber = peerUser();
        final String peerJid = Servers.jid(peerNumber);
        AppUser.startConnectionService();
        AppUser.setTopActivity(ChatWindowActivity.class);

        final ChatWindowActivity activity = openChat(peerJid);
        Servers.sendChatMessage(peer, appJid, MessageType.Normal, "hello app");
        Servers.waitUntil("the message in the window", 30000, () -> rowCount(activity) == 1);
        assertEquals("hello app", rowText(activity, 0, R.id.tv_message));
        // The message was shown in the open chat, so it is stored as read.
        assertEquals("read", stored(peerJid, "hello app").getReadStatus());

        // a chat with someone else is on top now
        openChat(Servers.jid(Servers.newNumber()));
        Servers.sendChatMessage(peer, appJid, MessageType.Normal, "are you there");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Servers.waitUntil("the notification", 30000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("+" + peerNumber, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This chat is not on top, so the message stays unread.
        assertEquals("unread", stored(peerJid, "are you there").getReadStatus());
        // The badge counts the one unread message.
        assertEquals(Integer.valueOf(1), BadgeProvider.lastCount());
    }

    @Test
    public void openingAChatMarksItReadAndUpdatesTheBadge() {
        String friendNumber = Servers.newNumber();
        String friendJid = Servers.jid(friendNumber);
        String otherJid = Servers.jid(Servers.newNumber());
        // Two rows are unread for the opened friend and one for another, so marking read must be
        // limited to the opened jid.
        storeMessage(friendJid, "one", MessageType.Normal.getType(), "received", "unread", 1, "a1");
        storeMessage(friendJid, "two", MessageType.Normal.getType(), "received", "unread", 1, "a2");
        storeMessage(otherJid, "three", MessageType.Normal.getType(), "received", "unread", 1, "b1");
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
        // There is exactly one badge update, and it counts the other friend's unread message.
        assertEquals(Collections.singletonList(1), BadgeProvider.COUNTS);
        assertEquals("+" + friendNumber, activity.getSupportActionBar().getTitle().toString());
    }
}
