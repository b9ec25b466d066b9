package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.adapters.ChatWindowRow;
import com.jalrarel.jalrarel.testsupport.Servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Location sharing: the map's fixes, the nearby addresses, the result, and the Location
 * message the chat window makes of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendLocationTest.NearbyGeocoder.class)
public class SendLocationTest {

    /** The activity makes a new Geocoder per fix: each finds the same two addresses, off the main thread. */
    @Implements(Geocoder.class)
    public static class NearbyGeocoder {
        /**
         * Only ever raised by |=, never cleared here, so a single lookup on the main thread makes
         * the check in fix fail.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            List<Address> addresses = new ArrayList<>();
            // Address i sits at latitude -34 - i and longitude 18 + i, so address 1 is at -35.0,
            // 19.0, which the toast test reads back.
            for (int i = 0; i < 2; i++) {
                addresses.add(new Address(Locale.getDefault()));
                addresses.get(i).setAddressLine(0, "Street " + i);
                addresses.get(i).setLatitude(-34 - i);
                addresses.get(i).setLongitude(18 + i);
            }
            return addresses;
        }
    }

    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(Activity activity, String provider) throws Exception {
        Location location = new Location(provider);
        // These coordinates, not the address picked from the list, are what Send returns, as the
        // strings "-33.9249" and "18.4241".
        location.setLatitude(-33.9249);
        location.setLongitude(18.4241);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        // The lookup runs off the main thread, so the adapter appears some time after the fix.
        // This waits up to 10000 ms for it.
        Servers.waitUntil("the nearby places", 10000, () -> ((ListView) activity.findViewById(R.id.lv_locations)).getAdapter() != null);
        // This is checked after the wait, so every lookup for this fix has already run.
        assertFalse(NearbyGeocoder.onMainThread);
    }

    @Test
    public void fixFillsNearbyPlacesAndSendReturnsPosition() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SendLocationActivity activity = Robolectric.buildActivity(SendLocationActivity.class).setup().get();
        // Send stays hidden until the first fix arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.b_send_location).getVisibility());

        fix(activity, LocationManager.GPS_PROVIDER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_send_location).getVisibility());
        // With GPS on, no prompt to change the location settings is shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        ListView list = (ListView) activity.findViewById(R.id.lv_locations);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Street 1", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // Clicking an address only toasts its line, latitude and longitude. The position that is
        // sent stays the fix.
        list.performItemClick(row, 1, 0);
        assertEquals("Street 1\n-35.0\n19.0", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.b_send_location).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("-33.9249", shadowOf(activity).getResultIntent().getStringExtra("latitude"));
        assertEquals("18.4241", shadowOf(activity).getResultIntent().getStringExtra("longitude"));
    }

    @Test
    public void gpsOffPromptsForLocationSettings() throws Exception {
        // GPS is off and network is on. The network fix still fills the list, and a dialog asks
        // the user to turn GPS on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SendLocationActivity activity = Robolectric.buildActivity(SendLocationActivity.class).setup().get();

        fix(activity, LocationManager.NETWORK_PROVIDER);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.prompt_user_to_enable_gps), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click queued on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_locations)).getAdapter().getCount());
    }

    @Test
    public void chatWindowSendsAndShowsLocationMessages() {
        String friend = "27820000031@chat-host.example";
        ChatWindowActivity activity = Robolectric.buildActivity(ChatWindowActivity.class,
                new Intent().putExtra("jid", friend).putExtra("caller", "ContactsActivity")).setup().get();
        // The menu action opens SendLocationActivity for a result. receiveResult stands in for
        // that activity finishing with a position.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat_window_location));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SendLocationActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("latitude", "-33.9249").putExtra("longitude", "18.4241"));

        Message incoming = new Message("me@chat-host.example", Message.Type.chat);
        incoming.setFrom(friend + "/Smack");
        // Type 6 carries its data as a JSON string inside the JSON, hence the double escaping.
        // Both coordinates are strings.
        incoming.setBody("{\"type\":6,\"data\":\"{\\\"latitude\\\":\\\"-34.1\\\",\\\"longitude\\\":\\\"18.5\\\"}\"}");
        // The message goes straight to the static listener, as if from the friend's "Smack"
        // resource. The idle lets main-looper work run before the rows are read.
        ChatWindowActivity.listenerChatWindow.processPacket(incoming, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.lv_chat_window_messages);
        // Both rows show the title "Location". The full text joins latitude and longitude with ",
        // ".
        String[][] expected = {{"sent location", "-33.9249, 18.4241"}, {"received location", "-34.1, 18.5"}};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((ChatWindowRow) list.getAdapter().getItem(i)).getViewType());
            assertEquals("Location", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tv_full_message)).getText().toString());
        }
        // No connection: the sent row stays pending (2) for ConnectionService to send after login.
        assertEquals(2, ((ChatWindowRow) list.getAdapter().getItem(0)).getSentStatus());
    }
}
