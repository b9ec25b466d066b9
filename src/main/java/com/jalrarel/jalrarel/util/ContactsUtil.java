package com.jalrarel.jalrarel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.jalrarel.jalrarel.model.ContactData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the phone's address book.
 */
public class ContactsUtil {

    /**
     * Every contact that has at least one phone number, with its display name and phone numbers (as
     * typed in the address book). The list of numbers is never null.
     */
    public ArrayList<ContactData> getContactsAndPhones(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Keyed by contact id, so a contact's several phone rows merge into one entry. Insertion
        // order keeps the name sort.
        Map<Long, ContactData> contacts = new LinkedHashMap<>();

        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // The query can return null when the provider is unavailable; the result is then an empty
        // list.
        if (phones != null) {
            try {
                // getColumnIndex gives -1 for a missing column, so every read below checks its
                // index first.
                int idIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    String number = numberIndex >= 0 ? phones.getString(numberIndex) : null;
                    // Blank numbers are skipped, so a contact with only blank numbers never
                    // appears.
                    if (number == null || number.trim().length() == 0) {
                        continue;
                    }
                    // Without an id column every row shares the key -1 and merges into one
                    // contact.
                    long contactId = idIndex >= 0 ? phones.getLong(idIndex) : -1;
                    ContactData contactData = contacts.get(contactId);
                    if (contactData == null) {
                        contactData = new ContactData();
                        contactData.setName(nameIndex >= 0 ? phones.getString(nameIndex) : null);
                        contactData.setPhoneNumbersList(new ArrayList<String>());
                        contacts.put(contactId, contactData);
                    }
                    // Only exact duplicates are dropped; "+1 555 0100" and "5550100" stay
                    // separate.
                    if (!contactData.getPhoneNumbersList().contains(number)) {
                        contactData.getPhoneNumbersList().add(number);
                    }
                }
            } finally {
                phones.close();
            }
        }

        return new ArrayList<>(contacts.values());
    }
}
