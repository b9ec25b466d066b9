package com.jalrarel.jalrarel.AsyncTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The contacts import: started by the app's login, against ejabberd's user search.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPUserSearchTaskTest {

    /** The phone's address book: rows of {contact id, display name, number as typed}. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees rows the test added; disconnect
         * clears it so tests do not share contacts.
         */
        static final List<Object[]> PHONES = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any other URI gets an empty cursor with the asked columns, so other lookups find no
            // rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI)) {
                for (Object[] phone : PHONES) {
                    cursor.addRow(phone);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void disconnect() {
        // Runs after every test, a failing one too, so no login or contact rows carry over.
        AppUser.logout();
        AddressBook.PHONES.clear();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, which tells an image from other bytes
    public void loginImportsOnlyContactsFoundOnTheServerWithTheirVCards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String own = Servers.newNumber();
        final String broken = peerWithVCard("No picture", "not an image".getBytes());
        final String peer = peerWithVCard("At work", png());
        String stranger = Servers.newNumber();
        String known = Servers.newNumber();

        // A known friend (not on the server) is refreshed from the address book as it is.
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        Friend friend = realm.createObject(Friend.class);
        friend.setJid(Servers.jid(known));
        friend.setFriendName("Old name");
        friend.setFormattedNumber("old");
        friend.setStatus("Busy");
        friend.setProfilePic("");
        realm.commitTransaction();
        realm.close();

        // Local form with spaces: for 2712345678 this gives "012 345 678", which must be stored
        // exactly as typed.
        String peerLocal = "0" + peer.substring(2, 4) + " " + peer.substring(4, 7) + " " + peer.substring(7);
        // For 2712345678 this gives "+27 (12) 345678", the form the refreshed friend must keep.
        String knownTyped = "+" + known.substring(0, 2) + " (" + known.substring(2, 4) + ") " + known.substring(4);
        AddressBook.PHONES.add(new Object[]{0L, "Broken", "0" + broken.substring(2)});
        AddressBook.PHONES.add(new Object[]{1L, "Peer", peerLocal});
        // The user's own number in local form, which must not become a friend.
        AddressBook.PHONES.add(new Object[]{2L, "Me", "0" + own.substring(2)});
        AddressBook.PHONES.add(new Object[]{3L, "Stranger", "+" + stranger});
        AddressBook.PHONES.add(new Object[]{4L, "Known", knownTyped});
        // A five-digit entry; with the count of 3 below, it must not add a friend.
        AddressBook.PHONES.add(new Object[]{5L, "Short", "12345"});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        AppUser.loginThroughXMPPServerConnection(own);

        // Once the peer's picture path is set, the checks below read the other friends without
        // waiting again.
        Servers.waitUntil("the peer's avatar", 60000, () -> friend(context, peer, Friend::getProfilePic).length() > 0);
        realm = Realm.getInstance(context, "Messages.realm");
        Friend imported = realm.where(Friend.class).equalTo("jid", Servers.jid(peer)).findFirst();
        assertEquals("Peer", imported.getFriendName());
        assertEquals(peerLocal, imported.getFormattedNumber());
        assertEquals("At work", imported.getStatus());
        File picture = new File(Environment.getExternalStorageDirectory(), "JALRAREL/Profile Pictures/" + peer + ".jpg");
        assertEquals(picture.getAbsolutePath(), imported.getProfilePic());

        // An avatar that isn't an image leaves that friend's picture as it was, and the others are still read.
        Friend withoutPicture = realm.where(Friend.class).equalTo("jid", Servers.jid(broken)).findFirst();
        assertEquals("No picture", withoutPicture.getStatus());
        assertEquals("", withoutPicture.getProfilePic());

        Friend refreshed = realm.where(Friend.class).equalTo("jid", Servers.jid(known)).findFirst();
        assertEquals("Known", refreshed.getFriendName());
        assertEquals(knownTyped, refreshed.getFormattedNumber());
        assertEquals("Busy", refreshed.getStatus());

        assertNull(realm.where(Friend.class).equalTo("jid", Servers.jid(own)).findFirst());
        assertNull(realm.where(Friend.class).equalTo("jid", Servers.jid(stranger)).findFirst());
        // Three rows: peer, broken and known; the own number, the stranger and the short entry add
        // none.
        assertEquals(3, realm.where(Friend.class).count());
        realm.close();
    }

    @Test
    public void withoutACallingCodeInTheOwnNumberTheNetworkCountryIsUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The country the import must fall back to when the own number gives no calling code.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("za");
        // No avatar, so only the status shows the peer was found.
        final String peer = peerWithVCard("Here", null);
        AddressBook.PHONES.add(new Object[]{1L, "Peer", "0" + peer.substring(2)});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        // 999 is no calling code, so the own number gives none.
        AppUser.loginThroughXMPPServerConnection("999" + Servers.newNumber().substring(4));

        // The status arriving shows the local "0" number was matched to the peer through the
        // network country.
        Servers.waitUntil("the peer's status", 60000, () -> friend(context, peer, Friend::getStatus).equals("Here"));
    }

    /**
     * A registered user with a stored vCard, so the server's search finds it. Its digits after 27
     * are a valid number of another country too, which the local form (0 and those digits) must
     * not be taken for.
     */
    private String peerWithVCard(String status, byte[] avatar) throws Exception {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String number;
        do {
            number = Servers.newNumber();
        } while (!util.isValidNumber(util.parse("+" + number.substring(2), "")));
        AbstractXMPPConnection connection = Servers.registerAndLogin(number);
        VCard vCard = new VCard();
        // The status is carried in the vCard's middle name, which is where the import's asserted
        // status comes from.
        vCard.setMiddleName(status);
        if (avatar != null) {
            vCard.setAvatar(avatar);
        }
        VCardManager.getInstanceFor(connection).saveVCard(vCard);
        return number;
    }

    private static String friend(Context context, String number, Function<Friend, String> field) {
        Realm realm = Realm.getInstance(context, "Messages.realm");
        Friend friend = realm.where(Friend.class).equalTo("jid", Servers.jid(number)).findFirst();
        // A missing friend reads as "", so polling keeps waiting instead of failing on null.
        String value = friend == null ? "" : field.apply(friend);
        // Closed on every call so polling leaves no Realm instances open.
        realm.close();
        return value;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 all-black PNG, real image data for the native decoder, unlike the broken peer's
        // text bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
