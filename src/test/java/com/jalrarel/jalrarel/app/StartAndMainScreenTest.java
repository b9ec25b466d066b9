package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.model.User;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, main screen and the chats list as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainScreenTest {

    @Test
    public void welcomeWithoutNetworkShowsToastAndRegisterButton() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals(context.getString(R.string.no_internet_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bRegister).getVisibility());
        // Without a network the welcome screen stays open, so the user can register.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void welcomeWithStoredUserOpensMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the realm file the app reads. A stored User alone is enough for Welcome to go to
        // the main screen and finish.
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        realm.createObject(User.class).setJid("27820000001@chat-host.example");
        realm.commitTransaction();
        realm.close();

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenHasFiveTabsAndTakesSharedText() {
        // A plain-text share. The main screen is expected to keep its text in the static
        // sharedText.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        // Robolectric does not start a TabActivity's children: each tab's spec is checked instead.
        ShadowTabHost tabHost = shadowOf(activity.getTabHost());
        // These three arrays run in parallel: index i holds one tab's tag, label and screen.
        String[] tags = {"chats", "contacts", "social", "profile", "settings"};
        String[] labels = {"Chats", "Contacts", "Social", "Profile", "Settings"};
        Class<?>[] screens = {ChatsListActivity.class, ContactsActivity.class, SocialActivity.class,
                ProfileActivity.class, SettingsActivity.class};
        for (int i = 0; i < tags.length; i++) {
            TabHost.TabSpec spec = tabHost.getSpecByTag(tags[i]);
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("look at this", MainActivity.sharedText);
    }

    @Test
    public void chatsListShowsStoredLastMessageWithUnreadCount() {
        Context context = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        // Two unread received messages from one jid, plus one LastMessage row. The list shows one
        // row per LastMessage, and the count "2" comes from the unread MessageFromChat rows.
        for (int i = 0; i < 2; i++) {
            MessageFromChat m = realm.createObject(MessageFromChat.class);
            m.setJid("27820000002@chat-host.example");
            m.setMessage("hello " + i);
            m.setReadStatus("unread");
            m.setSentOrReceived("received");
            // Each i gives a different minute. The last one matches the LastMessage's time.
            m.setTime("2026/12/01 10:0" + i);
        }
        LastMessage last = realm.createObject(LastMessage.class);
        last.setJid("27820000002@chat-host.example");
        last.setMessage("hello 1");
        last.setReadStatus("unread");
        last.setSentOrReceived("received");
        last.setTime("2026/12/01 10:01");
        realm.commitTransaction();
        realm.close();

        ChatsListActivity activity = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_friends_list);
        assertNotNull(list.getAdapter());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // No friend name is stored, so the row shows the jid's local part with a leading "+".
        assertEquals("+27820000002", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_number_of_unRead)).getText().toString());
    }
}
