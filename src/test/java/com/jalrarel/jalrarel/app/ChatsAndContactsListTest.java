package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chats list and the contacts list: rows, names, times, empty text, and a tap
 * opening the chat window with the row's jid.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsAndContactsListTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Adds a friend row. The caller must already be inside a transaction.
     */
    private void addFriend(Realm realm, String number, String name, String formattedNumber, String status) {
        Friend friend = realm.createObject(Friend.class);
        friend.setJid(number + "@chat-host.example");
        friend.setFriendName(name);
        friend.setFormattedNumber(formattedNumber);
        friend.setStatus(status);
        friend.setProfilePic("");
    }

    /**
     * Adds a last-message row only. The caller must already be inside a transaction.
     */
    private void addLastMessage(Realm realm, String number, String time) {
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid(number + "@chat-host.example");
        last.setMessage("from " + number);
        last.setTime(time);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the list's row and returns the jid of the chat window it opens. */
    private static String tap(Activity activity, ListView list, int position) {
        // getChildAt needs the rows laid out, and the position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("jid");
    }

    @Test
    public void chatsListShowsNewestFirstWithNamesAndTodaysTimeAndOpensTheRowsChat() {
        // This uses the stored time pattern. "yyyy/MM/dd" is 10 characters, so substring(10) keeps
        // the space and the time, e.g. " 09:15".
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        addFriend(realm, "27825550001", "Alice", "082 555 0001", "");
        // An empty name falls back to the formatted number. 27825550003 has no friend row and is
        // expected as "+27825550003".
        addFriend(realm, "27825550002", "", "082 555 0002", "");
        addLastMessage(realm, "27825550001", "2020/01/05 14:30");
        addLastMessage(realm, "27825550002", "2024/06/01 09:15");
        addLastMessage(realm, "27825550003", now);
        realm.commitTransaction();
        realm.close();

        ChatsListActivity activity = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        // Lets the work queued during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_friends_list);
        String[] names = {"+27825550003", "082 555 0002", "Alice"};
        // Today's row shows only the time, and earlier rows show the full stored string.
        String[] times = {now.substring(10), "2024/06/01 09:15", "2020/01/05 14:30"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.tv_friend_name));
            assertEquals(times[i], text(row, R.id.tv_status));
        }
        assertEquals("27825550003@chat-host.example", tap(activity, list, 0));
        assertEquals("27825550002@chat-host.example", tap(activity, list, 1));
        assertEquals("27825550001@chat-host.example", tap(activity, list, 2));
    }

    @Test
    public void videoReceivedBeforeAnyLoginIsSavedAsVideo() throws Exception {
        // Building the activity first sets the static listener used below. No login happens in
        // this test.
        Robolectric.buildActivity(ChatsListActivity.class).setup();
        String storedName = Servers.uploadMedia("a clip".getBytes(StandardCharsets.UTF_8), ".mp4");
        Message video = new Message("me@chat-host.example", Message.Type.chat);
        video.setFrom("27825550021@chat-host.example/Smack");
        video.setBody("{\"type\":" + MessageType.Video.getType() + ",\"data\":\"" + storedName + "\"}");
        ChatsListActivity.listenerChatLists.processPacket(video, 1);

        Realm realm = Realm.getInstance(app, "Messages.realm");
        Servers.waitUntil("the saved video", 60000, () -> realm.where(MessageFromChat.class).findFirst() != null
                && realm.where(MessageFromChat.class).findFirst().getMessage().endsWith("/Videos/Received/" + storedName));
        assertEquals("received video", realm.where(MessageFromChat.class).findFirst().getSentOrReceived());
        // The received video row is stored with status 4.
        assertEquals(4, realm.where(MessageFromChat.class).findFirst().getSentStatus());
        realm.close();
    }

    @Test
    public void contactsListShowsFriendsAndOpensTheTappedFriendsChat() {
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        addFriend(realm, "27825550011", "Carol", "082 555 0011", "Busy");
        // With a null status, the row shows the app's default text.
        addFriend(realm, "27825550012", "Dave", "082 555 0012", null);
        realm.commitTransaction();
        realm.close();

        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_friends_list);
        assertEquals(2, list.getAdapter().getCount());
        View dave = list.getAdapter().getView(1, null, list);
        assertEquals("Dave", text(dave, R.id.tv_friend_name));
        assertEquals(app.getString(R.string.using_jalrarel), text(dave, R.id.tv_last_sent_or_received_message));
        assertEquals("27825550012@chat-host.example", tap(activity, list, 1));
    }

    @Test
    public void emptyListsShowTheirEmptyText() {
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        assertEquals(View.VISIBLE, chats.findViewById(R.id.tv_no_messages).getVisibility());
        assertEquals(View.GONE, chats.findViewById(R.id.lv_friends_list).getVisibility());
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.tv_no_contacts).getVisibility());
        assertEquals(View.GONE, contacts.findViewById(R.id.lv_friends_list).getVisibility());
    }
}
