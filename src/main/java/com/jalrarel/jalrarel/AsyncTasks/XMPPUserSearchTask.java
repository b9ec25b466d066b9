/*
 * Matches the phone numbers in the device's address book against accounts on the chat server,
 * records matches as Friend rows in the "Messages.realm" database, and then refreshes every
 * friend's status and avatar from their vCard. doInBackground first works out a calling code,
 * either from the stored user's own JID or from the network country. It then turns each contact
 * number into international digits, and either updates a matching Friend or creates one once
 * userExists has confirmed the account through the server's user search. It then calls
 * updateAvatarAndFriendsStatus, which walks all Friend rows. Both stages depend on the shared
 * XMPPServerConnection being connected and authenticated, and the task hands null to
 * onPostExecute.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.ContactData;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.util.ContactsUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearch;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.Form;

/**
 * The String arguments given to execute are ignored, and no progress is published, so the String
 * progress type and the ContactData result type carry nothing in practice.
 */
public class XMPPUserSearchTask extends AsyncTask<String, String, ArrayList<ContactData>> {

    /**
     * The same Context is used for contacts, telephony, string resources, Realm instances and
     * SecurePreferences, and it is read from the worker thread.
     */
    private Context context;
    private String countryCode;

    public XMPPUserSearchTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<ContactData> doInBackground(String... strings) {

        // The result may be null, which the check before the contact loop allows for.
        ArrayList<ContactData> contactDataArrayList = new ContactsUtil().getContactsAndPhones(context);
        String countryCodeTmp = "";
        String countryCode = "";

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The country ISO code is upper-cased because it is compared with the second
        // comma-separated field of each CountryCodes entry. The first field of the matching entry
        // is used as the calling-code digits.
        String countryID= manager.getNetworkCountryIso().toUpperCase();
        String[] countryCodeEntries = context.getResources().getStringArray(R.array.CountryCodes);
        // The loop stops at the first matching entry. When no entry matches, or the network
        // reports no country, countryCode stays empty.
        for(int i=0;i<countryCodeEntries.length;i++){
            String[] fields = countryCodeEntries[i].split(",");
            if(fields[1].trim().equals(countryID.trim())){
                countryCode = fields[0];
                break;
            }
        }

        Realm realm = Realm.getInstance(context, "Messages.realm");
        RealmQuery<User> userRealmQuery = realm.where(User.class);
        RealmResults<User> users = userRealmQuery.findAll();

        if (users.size() > 0) {
            // The local part of the first stored user's JID is treated as that user's own
            // international number without the plus sign.
            String currUserID = users.first().getJid().split("\\@")[0];

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numberProto = null;
            try {
                // Prefixing "+" and passing an empty region makes libphonenumber read the country
                // code from the leading digits. For example, "4915112345678" yields 49, which
                // replaces the network-derived code.
                numberProto = phoneUtil.parse("+" + currUserID, "");
                Log.e("CALLING CODE", countryCode);
                countryCode = String.valueOf(numberProto.getCountryCode());
            } catch (NumberParseException e) {
                // On a parse failure the network-derived calling code is kept, and it is replaced
                // only when it is empty.
                if (countryCode.equals("")) {
                    countryCode = countryCodeTmp;
                }
                e.printStackTrace();
            }
        } else {
            if (countryCode.equals("")) {
                countryCode = countryCodeTmp;
            }
        }

        String userPhoneNumber;

        // With no contacts, the task goes straight to the avatar and status pass.
        if (contactDataArrayList != null && contactDataArrayList.size() > 0) {

            for (ContactData contactData : contactDataArrayList) {

                    ArrayList<String> phoneNumbers = contactData.getPhoneNumbersList();

                    for (String phoneNumber : phoneNumbers) {

                        RealmQuery<User> userRealmQuerySV = realm.where(User.class);

                        boolean isNummberValid = false;

                        // A single leading zero is a national trunk prefix, so the number is a
                        // local one whatever other country its remaining digits could belong to.
                        boolean isNationalNumber = phoneNumber.replaceAll("[^\\d]", "").matches("0[1-9]\\d*");

                        // All non-digits are removed. For example, "0151 234 5678" becomes
                        // "01512345678", which the national check above already marked as local.
                        userPhoneNumber = phoneNumber.replaceAll("[^\\d]", "");
                        // All leading zeros are removed, not just one. "01512345678" becomes
                        // "1512345678", and an international access prefix such as in "0049151..."
                        // becomes "49151...". That second number is not national, because "00"
                        // fails the "0[1-9]" pattern.
                        userPhoneNumber = CharMatcher.is('0').trimLeadingFrom(userPhoneNumber);
                        userPhoneNumber = userPhoneNumber.replaceAll("\\s+","");
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        String intlFormattedNumber = "";
                        try {

                            Log.e("INTL NUMBER", "+" + userPhoneNumber);
                            // First tries the digits as a full international number, unless a trunk
                            // prefix marked them as national. Only if that fails or is skipped does
                            // it prefix the calling code of the own user, or of the network country
                            // when no user is stored. With an empty calling code the retry parses
                            // the same digits again.
                            Phonenumber.PhoneNumber numberNoCountryCode = phoneUtil.parse("+" + userPhoneNumber, "");
                            if (!isNationalNumber && phoneUtil.isValidNumber(numberNoCountryCode)) {
                                isNummberValid = true;
                                intlFormattedNumber = userPhoneNumber;
                            } else {
                                // Not valid as an international number, retry with the local calling code prefixed
                                Log.e("INTL NUMBER 2", "+" + countryCode + userPhoneNumber);
                                Phonenumber.PhoneNumber numberWithCountryCode = phoneUtil.parse("+" + countryCode + userPhoneNumber, "");
                                if (phoneUtil.isValidNumber(numberWithCountryCode)) {
                                    isNummberValid = true;
                                    intlFormattedNumber = countryCode + userPhoneNumber;
                                }
                            }

                        } catch (NumberParseException e) {
                            e.printStackTrace();
                        }
                        // When the connection is not ready, break leaves only this contact's
                        // number loop. The outer loop moves on to the next contact, whose first
                        // number breaks again, so no Friend is written for the rest of the run.
                        if (XMPPServerConnection.getInstance().getConnection() != null && XMPPServerConnection.getInstance().getConnection().isConnected() == true && XMPPServerConnection.getInstance().getConnection().isAuthenticated() == true) {
                            // A number equal to the own JID's local part is skipped, so the user
                            // never becomes their own friend.
                            if (isNummberValid == true && !(intlFormattedNumber.equalsIgnoreCase(userRealmQuerySV.findFirst().getJid().split("\\@")[0]))) {

                                // Friends are keyed by "<digits>@chat-host.example". The
                                // update branch and the create branch must build this string the
                                // same way, or duplicate Friend rows appear.
                                RealmQuery<Friend> friendRealmQuery = realm.where(Friend.class).equalTo("jid", intlFormattedNumber + "@" + "chat-host.example");

                                // For a friend that already exists, the display number and name
                                // are refreshed from the contact without asking the server. If
                                // several numbers of one contact map to the same JID, the last one
                                // processed wins.
                                if (friendRealmQuery != null && friendRealmQuery.count() > 0) {
                                    realm.beginTransaction();
                                    Friend friend = realm.where(Friend.class).equalTo("jid", intlFormattedNumber + "@" + "chat-host.example").findFirst();
                                    friend.setFormattedNumber(phoneNumber);
                                    friend.setFriendName(contactData.getFirstName());
                                    realm.commitTransaction();
                                } else {
                                    // A new Friend is created only after the server's user search
                                    // returns at least one row for these digits. Each new number
                                    // therefore costs one or more round trips to the server.
                                    if (userExists(XMPPServerConnection.getInstance().getConnection(), intlFormattedNumber) == true) {
                                        realm.beginTransaction();
                                        // Realm requires createObject and the setters to run
                                        // inside the open write transaction, which commits them
                                        // together.
                                        Friend friend = realm.createObject(Friend.class);
                                        friend.setFriendName(contactData.getFirstName());
                                        friend.setFormattedNumber(phoneNumber);
                                        friend.setJid(intlFormattedNumber + "@" + "chat-host.example");
                                        // The profile picture starts empty and is filled in by the
                                        // avatar pass that follows, if the friend's vCard carries
                                        // a decodable image.
                                        friend.setProfilePic("");
                                        friend.setStatus(context.getResources().getString(R.string.using_jalrarel));
                                        realm.commitTransaction();
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
            }
        }

        // This instance is closed before the avatar pass, which opens its own instance on the same
        // file.
        realm.close();

        // The avatar and status pass runs on every execution, even when no contacts were found or
        // the connection was down.
        updateAvatarAndFriendsStatus();

        return null;


    }

    /**
     * Loads each friend's vCard and copies its middle name into the friend's status. It writes any
     * avatar to external storage as a JPEG and stores that file's path. The connection is checked
     * again for each friend, so friends reached while it is down are skipped.
     */
    private void updateAvatarAndFriendsStatus() {

        Realm realm = Realm.getInstance(context, "Messages.realm");

        RealmQuery<Friend> friendRealmQuery = realm.where(Friend.class);
        RealmResults<Friend> friendRealmResults = friendRealmQuery.findAll();

        if (friendRealmResults != null && friendRealmResults.size() > 0) {

            for (int i = 0; i < friendRealmResults.size(); i++) {

                if (XMPPServerConnection.getInstance().getConnection() != null && XMPPServerConnection.getInstance().getConnection().isConnected() == true && XMPPServerConnection.getInstance().getConnection().isAuthenticated() == true) {
                    String jid = friendRealmResults.get(i).getJid();
                    VCard vCard = null;
                    // The vCard IQ provider is registered so that the server's vCard replies are
                    // parsed into VCard objects.
                    ProviderManager.addIQProvider("vCard", "vcard-temp", new org.jivesoftware.smackx.vcardtemp.provider.VCardProvider());
                    VCardManager vCardManager = org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection());
                    byte[] vCardBytes = null;
                    ProviderManager.addIQProvider("vCard", "vcard-temp", new org.jivesoftware.smackx.vcardtemp.provider.VCardProvider());

                    try {
                        // Any of the three failures leaves vCard null, which skips both the status
                        // update and the avatar for this friend.
                        vCard = vCardManager.loadVCard(jid);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    String status = null;

                    if (vCard != null) {
                        // The friend's status text travels in the vCard middle name field.
                        status = vCard.getMiddleName();
                    }

                    // An empty or missing status leaves the stored status untouched, so a friend
                    // with no vCard keeps "using jalrarel".
                    if (status != null && status.length() > 0) {
                        realm.beginTransaction();
                        friendRealmResults.get(i).setStatus(status);
                        realm.commitTransaction();
                    }

                    if (vCard != null) {
                        vCardBytes = vCard.getAvatar();
                    }

                    if (vCardBytes != null && vCardBytes.length > 0) {

                        String privTokenAfter = "PREFS_SECRET_KEY";
                        new SecurePreferences(context, "jalrarel_prefs", privTokenAfter, true);

                        // The folder lives under the external storage root and is created on first
                        // use.
                        File imagesFolder = new File(Environment.getExternalStorageDirectory().getPath(), "JALRAREL/Profile Pictures");

                        if (!imagesFolder.exists()) {
                            imagesFolder.mkdirs();
                        }

                        // The file is named after the JID local part. For example,
                        // "4915112345678@host" gives "4915112345678.jpg", so later runs overwrite
                        // the same file.
                        String avatarFileName = friendRealmResults.get(i).getJid().split("\\@")[0] + ".jpg";
                        File avatarFile = new File(imagesFolder.getAbsolutePath() + "/" + avatarFileName);

                        // Returns null when the avatar bytes are not a decodable image; that
                        // friend keeps the picture it has.
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(vCardBytes, 0, vCardBytes.length);
                        if (decodedByte == null) {
                            // The continue moves on to the next friend.
                            continue;
                        }
                        FileOutputStream fileOutputStream;

                        try {
                            // If the file cannot be opened, the FileNotFoundException is caught
                            // and the friend's stored picture path is left as it was.
                            fileOutputStream = new FileOutputStream(avatarFile.getAbsolutePath());
                            // The stream receives the re-encoded JPEG. The profile path is only
                            // stored if the close succeeds.
                            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                            try {
                                fileOutputStream.close();

                                // The absolute path is stored so that readers can open the file
                                // without knowing the folder layout.
                                realm.beginTransaction();
                                friendRealmResults.get(i).setProfilePic(avatarFile.getAbsolutePath());
                                realm.commitTransaction();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The instance is closed whether or not any friend was updated.
        realm.close();

    }


    /**
     * This and the overrides below only delegate to super, so they keep AsyncTask's and Object's
     * default behaviour.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<ContactData> contactDataArrayList) {
        super.onPostExecute(contactDataArrayList);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Asks the server's user-search service whether an account matches the given digits, and
     * returns false on any failure. It registers the search IQ providers, takes the first
     * advertised search service, fills the "user" field of its answer form, and reports true when
     * the search returns at least one row.
     */
    public boolean userExists(XMPPConnection mXMPPConnection, String userServer) {

        ProviderManager.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
        ProviderManager.addIQProvider("query", "jabber:iq:vjud", new UserSearch.Provider());

        UserSearchManager usersearchmgr = new UserSearchManager(mXMPPConnection);
        boolean userExists = false;
        try {
            List<String> serachServices;
            serachServices = usersearchmgr.getSearchServices();

            // If the server advertises no search service, nothing is queried and false is
            // returned. Every service is logged, but only the first one is used.
            if (serachServices != null && serachServices.size() >= 1) {
                for (String str : serachServices) {
                    Log.e("SERVICE", str);
                }
                try {
                    Form searchform;
                    searchform = usersearchmgr.getSearchForm(serachServices.get(0));

                    Form answer_form = searchform.createAnswerForm();
                    try {
                        // The bare international digits are sent without the server part. If the
                        // form rejects the "user" answer with an IllegalStateException, the method
                        // returns false at once.
                        answer_form.setAnswer("user", userServer);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return false;
                    }
                    ReportedData data = null;
                    try {
                        data = usersearchmgr.getSearchResults(answer_form, serachServices.get(0));

                        Log.e("HERE\t", "1");

                        List<ReportedData.Row> rows;
                        // Only a non-empty row list counts as a match. An empty result leaves
                        // userExists false.
                        if (data.getRows() != null) {
                            rows = data.getRows();
                            if (rows.size() > 0) {
                                Log.e("HERE\t", "2");
                                userExists = true;
                            }
                        }
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        }
        // Any exception at any stage falls through to here with userExists still false, so a
        // failed query reads the same as "no such user".
        return userExists;


    }
}
