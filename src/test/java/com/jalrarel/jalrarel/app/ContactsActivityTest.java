package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts list: friends with status and unread counts, the empty text, opening a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Test
    public void listsFriendsWithStatusAndUnreadCountAndOpensAChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A real 8x8 PNG is written to disk, because the row is given the picture as a file path.
        File picture = File.createTempFile("ben", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        // Two friends are both named Ben with different numbers. The clicks below must open the
        // chat for the row, not for the name.
        addFriend(realm, "27820000011", "Anna", "");
        addFriend(realm, "27820000012", "Ben", "On holiday").setProfilePic(picture.getPath());
        addFriend(realm, "27820000013", "Ben", "");
        // One unread message for Ben's JID gives his row the count "1"; Anna has none.
        MessageFromChat message = realm.createObject(MessageFromChat.class);
        message.setJid("27820000012@chat-host.example");
        message.setMessage("hi");
        message.setReadStatus("unread");
        realm.commitTransaction();
        realm.close();

        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_friends_list);
        // Positions 0 to 2 are Anna, Ben with status and picture, and the other Ben.
        assertEquals(3, list.getAdapter().getCount());
        View ben = list.getAdapter().getView(1, null, list);
        assertEquals("Ben", ((TextView) ben.findViewById(R.id.tv_friend_name)).getText().toString());
        assertEquals("On holiday", ((TextView) ben.findViewById(R.id.tv_last_sent_or_received_message)).getText().toString());
        assertEquals("1", ((TextView) ben.findViewById(R.id.tv_number_of_unRead)).getText().toString());
        assertEquals(View.VISIBLE, ben.findViewById(R.id.tv_number_of_unRead).getVisibility());
        // A row scrolled back into view reuses another row's view: no unread count is left over.
        View anna = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.tv_friend_name)).getText().toString());
        // An empty status shows the using_jalrarel text in its place.
        assertEquals(context.getString(R.string.using_jalrarel),
                ((TextView) anna.findViewById(R.id.tv_last_sent_or_received_message)).getText().toString());
        assertEquals(View.GONE, anna.findViewById(R.id.tv_number_of_unRead).getVisibility());
        // A row without a picture gets the same Bitmap instance every time it is built.
        assertSame(picture(list.getAdapter().getView(0, null, list)), picture(anna));

        // The caller extra names the contacts screen as where the chat was opened from.
        list.performItemClick(ben, 1, 1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("27820000012@chat-host.example", chat.getStringExtra("jid"));
        assertEquals("ContactsActivity", chat.getStringExtra("caller"));
        // the other friend of the same name
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("27820000013@chat-host.example", shadowOf(activity).getNextStartedActivity().getStringExtra("jid"));
    }

    /**
     * This throws ClassCastException unless the image view holds a BitmapDrawable.
     */
    private static Bitmap picture(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_profile_pic)).getDrawable()).getBitmap();
    }

    @Test
    public void withoutFriendsShowsTheEmptyText() {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // With no Friend stored, the empty text takes the list's place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_contacts).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lv_friends_list).getVisibility());
    }

    /**
     * Call only inside a Realm transaction, since createObject throws outside one. An empty
     * profile picture path means the friend has no picture.
     */
    private static Friend addFriend(Realm realm, String number, String name, String status) {
        Friend friend = realm.createObject(Friend.class);
        friend.setJid(number + "@chat-host.example");
        friend.setFriendName(name);
        friend.setFormattedNumber("+" + number);
        friend.setStatus(status);
        friend.setProfilePic("");
        return friend;
    }
}
