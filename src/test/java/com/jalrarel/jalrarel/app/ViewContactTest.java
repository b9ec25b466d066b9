package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A shared contact: shown from its JSON, saved to the phone's contacts, opened from a
 * contact row of the chat window.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewContactTest {

    /** The phone's contacts provider, reduced to recording inserts. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Inserts are recorded in order: index 0 is the person, then one entry per phone, then one
         * per e-mail.
         */
        static List<Uri> uris = new ArrayList<>();
        static List<ContentValues> values = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) {
            uris.add(uri);
            // Copied, so later changes to the caller's object do not alter what was recorded.
            values.add(new ContentValues(v));
            // Every insert returns id 7, so the phone and e-mail rows are expected under People/7.
            return Uri.withAppendedPath(uri, "7");
        }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ViewContactActivity open(String data) {
        return Robolectric.buildActivity(ViewContactActivity.class, new Intent().putExtra("data", data)).setup().get();
    }

    /**
     * Counts the rows of the adapter behind the given ListView id.
     */
    private static int count(Activity activity, int list) {
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void showsContactAndSavesItToContacts() {
        ProviderInfo info = new ProviderInfo();
        // Registers the recorder under the Contacts authority, so the activity's inserts reach it.
        info.authority = Contacts.AUTHORITY;
        Robolectric.buildContentProvider(ContactsProvider.class).create(info);

        ViewContactActivity activity = open("{\"name\":\"Thandi\",\"phones\":[\"+27821234567\",\"+27215550000\"],"
                + "\"emails\":[\"thandi@example.org\"]}");
        assertEquals("Thandi", ((TextView) activity.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals("+27215550000", ((ListView) activity.findViewById(R.id.lv_phone_numbers)).getAdapter().getItem(1));
        assertEquals(1, count(activity, R.id.lv_emails));

        // Save inserts the person first, then each phone in list order, then each e-mail. After
        // that the screen finishes.
        activity.findViewById(R.id.b_send_contact).performClick();
        assertEquals(Contacts.People.CONTENT_URI, ContactsProvider.uris.get(0));
        assertEquals("Thandi", ContactsProvider.values.get(0).getAsString(Contacts.People.NAME));
        // each phone a row of the person's phones, each e-mail one of its contact methods
        String[] numbers = {"+27821234567", "+27215550000"};
        for (int i = 1; i <= 2; i++) {
            assertEquals(Uri.parse(Contacts.People.CONTENT_URI + "/7/phones"), ContactsProvider.uris.get(i));
            assertEquals(numbers[i - 1], ContactsProvider.values.get(i).getAsString(Contacts.PhonesColumns.NUMBER));
        }
        assertEquals(Uri.parse(Contacts.People.CONTENT_URI + "/7/contact_methods"), ContactsProvider.uris.get(3));
        assertEquals(Integer.valueOf(Contacts.KIND_EMAIL), ContactsProvider.values.get(3).getAsInteger(Contacts.ContactMethodsColumns.KIND));
        assertEquals("thandi@example.org", ContactsProvider.values.get(3).getAsString(Contacts.ContactMethodsColumns.DATA));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedContactKeepsWhatWasRead() {
        // "emails" is not an array. The name and phone read before it stay shown, the e-mail list
        // stays empty, and Save stays visible.
        ViewContactActivity activity = open("{\"name\":\"Sipho\",\"phones\":[\"+27827654321\"],\"emails\":\"none\"}");
        assertEquals("Sipho", ((TextView) activity.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals(1, count(activity, R.id.lv_phone_numbers));
        assertEquals(0, count(activity, R.id.lv_emails));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_send_contact).getVisibility());

        // JSON cut off before any name is read hides Save.
        assertEquals(View.GONE, open("{\"name\":").findViewById(R.id.b_send_contact).getVisibility());
    }

    @Test
    public void chatWindowOpensReceivedContact() {
        String friend = "27820000041@chat-host.example";
        String contact = "{\"name\":\"Lerato\",\"phones\":[\"+27829990000\"],\"emails\":[]}";
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "Messages.realm");
        realm.beginTransaction();
        MessageFromChat row = realm.createObject(MessageFromChat.class);
        row.setJid(friend);
        row.setMessage(contact);
        // A "received contact" row of type Contact shows the contact's name and opens it on click.
        row.setSentOrReceived("received contact");
        row.setType(MessageType.Contact.getType());
        realm.commitTransaction();
        realm.close();

        ChatWindowActivity activity = Robolectric.buildActivity(ChatWindowActivity.class,
                new Intent().putExtra("jid", friend).putExtra("caller", "ChatsListActivity")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_chat_window_messages);
        View view = list.getAdapter().getView(0, null, list);
        assertEquals("Lerato", ((TextView) view.findViewById(R.id.tv_message)).getText().toString());
        list.performItemClick(view, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewContactActivity.class.getName(), next.getComponent().getClassName());
        // The stored JSON is handed on unchanged as the "data" extra.
        assertEquals(contact, next.getStringExtra("data"));
    }
}
