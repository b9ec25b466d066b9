/*
 * Shows a contact passed as a JSON string extra named "data" and can save it as a new person
 * through the legacy android.provider.Contacts API. onCreate parses a name and the "phones" and
 * "emails" arrays into fields. It copies them into arrays for simple list adapters and reveals the
 * send button when any of the three holds something. The button's final click listener reads those
 * same fields, inserts one person row, one phone row per number and one email contact method per
 * address, then finishes.
 */
package com.jalrarel.jalrarel.app;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewContactActivity extends ActionBarActivity {

    /**
     * Filled only during onCreate parsing; the click handler reads them again when inserting.
     */
    private ArrayList<String> phonesArrayList = new ArrayList<>();
    private ArrayList<String> emailsArrayList = new ArrayList<>();
    private String name = null;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Without the extra nothing is parsed or shown, yet the later click listener is still
        // attached.
        String data = getIntent().getStringExtra("data");
        JSONObject json = null;
        JSONArray array;
        int i;
        if (data != null) {
            // Parsing stops at the first missing or mistyped key, keeping whatever was read so
            // far. Example: {"name":"Ann","phones":["1","2"]} with no "emails" key gives the name
            // and two phones but no emails.
            try {
                json = new JSONObject(data);
                name = json.getString("name");
                array = json.getJSONArray("phones");
                for (i = 0; i < array.length(); i++) {
                    phonesArrayList.add(array.get(i).toString());
                }
                array = json.getJSONArray("emails");

                for (i = 0; i < array.length(); i++) {
                    emailsArrayList.add(array.get(i).toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String[] phonesArray = new String[phonesArrayList.size()];
            String[] emailsArray = new String[emailsArrayList.size()];

            // Copies each list into its array in order, the index advancing with each element.
            i = 0;


            for (String phone : phonesArrayList) {
                phonesArray[i] = phonesArrayList.get(i);

                i++;
            }
            i = 0;
            for (String email : emailsArrayList) {
                emailsArray[i] = emailsArrayList.get(i);
                i++;
            }

            ArrayAdapter<String> phonesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, phonesArray);
            ArrayAdapter<String> emailsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emailsArray);

            TextView tvContactName = (TextView) findViewById(R.id.tv_contact_name);
            ListView lvPhones = (ListView) findViewById(R.id.lv_phone_numbers);
            ListView lvEmails = (ListView) findViewById(R.id.lv_emails);

            tvContactName.setText(name);

            lvEmails.setAdapter(emailsAdapter);
            lvPhones.setAdapter(phonesAdapter);


            // This empty listener is replaced by the one set further down, since a view keeps only
            // its last click listener.
            findViewById(R.id.b_send_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Example: a name with no phones or emails still reveals the button; with all three
            // empty its visibility stays as the layout defines it.
            if (name != null || emailsArray.length > 0 || phonesArray.length > 0 ){
                findViewById(R.id.b_send_contact).setVisibility(View.VISIBLE);
            }

        }


        // Attached whether or not data was present, replacing any earlier listener.
        findViewById(R.id.b_send_contact).setOnClickListener(new View.OnClickListener() {

            // Captures name when the listener is created, after parsing has finished.
            String contactName = name;
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Each put overwrites the same key, so these person values hold only the last phone
                // number and email; every number and email is inserted on its own below.
                for (String number: phonesArrayList) {
                    values.put (Contacts.PhonesColumns.NUMBER, number);
                }
                for (String email: emailsArrayList) {
                    values.put ("data1", email);
                }
                values.put(Contacts.PhonesColumns.TYPE, 0);

                if (contactName != null){
                    // LABEL and NAME both receive the contact name, and only when a name was
                    // parsed.
                    values.put(Contacts.People.LABEL, contactName);
                    values.put(Contacts.People.NAME, contactName);
                }

                // Create a new contact
                Uri uri = getContentResolver().insert(Contacts.People.CONTENT_URI, values);

                // Get the uri used to address the phones of the newly-created person
                Uri numberUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);

                // Each number is then inserted, without type or name, under the new person's phones
                // directory, and each email as an email contact method of the person.
                values.clear();
                for (String number: phonesArrayList) {
                    values.put (Contacts.PhonesColumns.NUMBER, number);
                    getContentResolver().insert(numberUri, values);
                }
                values.clear();
                // KIND is set once and kept; each loop pass only replaces DATA before inserting,
                // so every address is stored as an email method of the new person.
                values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
                for (String email: emailsArrayList) {
                    values.put (Contacts.ContactMethodsColumns.DATA, email);
                    getContentResolver().insert(Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY), values);
                }
                // Finishes right after the inserts without setting a result for the caller.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);
        return true;
    }

    /**
     * Home finishes; the method returns true for action_settings and otherwise the superclass
     * answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
}
