/*
 * Shows the device's position on a map and lets the user return it to the calling activity. Each
 * fix from the map's my-location layer stores the latest coordinates as strings, redraws a single
 * marker and centres the camera. It also prompts to enable GPS when that provider is off, and
 * starts a background reverse-geocode whose addresses fill a list. Tapping a row only toasts its
 * name and coordinates; the send button returns the last stored latitude and longitude with
 * RESULT_OK and finishes. None of this runs until initializeMaps gets a map, which it retries
 * every five seconds.
 */
package com.jalrarel.jalrarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalrarel.jalrarel.adapters.LocationAdapter;
import com.jalrarel.jalrarel.adapters.LocationRow;
import com.jalrarel.jalrarel.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SendLocationActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private ActionBar actionBar;
    private GoogleMap googleMap;
    /**
     * High-accuracy request built in onCreate with a 15000 ms interval, never faster than 10000
     * ms.
     */
    private LocationRequest lr;

    /**
     * Latest fix as decimal strings, e.g. 40.5 becomes "40.5"; both stay null until the first
     * location change, and the send button returns them as they are.
     */
    private String lastLat;
    private String lastLon;
    /**
     * Rows from the most recent non-empty geocode result; replaced on each such result and indexed
     * by list position in onItemClick.
     */
    private ArrayList<LocationRow> locationRows;
    /**
     * The GPS prompt last created, kept so later fixes can tell whether it is still on screen.
     */
    private AlertDialog alert;
    private String lastPlace;


    /**
     * Runs on every fix reported by the map's my-location layer, so all of its work, including a
     * new geocode task, repeats with each fix.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {

            // The send button's visibility is set here, and its clickability further down, on
            // every fix; no other shown code changes either.
            findViewById(R.id.b_send_location).setVisibility(View.VISIBLE);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With GPS off the fix is still processed below; the dialog only offers a jump to the
            // system location settings or a cancel.
            if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SendLocationActivity.this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.prompt_user_to_enable_gps))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.go_to_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent callGPSSettingIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(callGPSSettingIntent);
                                    }
                                });
                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // A fix arriving while the prompt is open leaves it open; a new one is created only
                // when none is showing.
                if (alert == null || !alert.isShowing()) {
                    alert = alertDialogBuilder.create();
                    alert.show();
                }

            }


            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();

            lastLat = String.valueOf(latitude);
            lastLon = String.valueOf(longitude);
            LatLng loc = new LatLng(latitude, longitude);
            // Clearing first keeps exactly one marker on the map, which the camera then frames at
            // zoom 16.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(loc)
                    .title("My Location"));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
            findViewById(R.id.b_send_location).setClickable(true);
            // Geocoding may wait on the network, so it runs off the main thread and the list is
            // filled back on it.
            new AsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    Geocoder geo = new Geocoder(SendLocationActivity.this, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        // An IOException leaves the list null, which is handled below like an
                        // empty result.
                        addresses = geo.getFromLocation(latitude, longitude, 10);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return addresses;
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // A null list (from an IOException) and an empty list both count as no result
                    // and return early, so the rows already shown stay as they are.
                    boolean isAddressesSizeZero = false;

                    if (addresses == null){
                        isAddressesSizeZero = true;
                    } else {
                        if (addresses.size() <= 0) isAddressesSizeZero = true;
                    }

                    String[] placeNames = new String[0];
                    String[] latitudes = new String[0];
                    String[] longitudes = new String[0];

                    if (!isAddressesSizeZero) {
                        placeNames = new String[addresses.size()];
                        longitudes = new String[addresses.size()];
                        latitudes = new String[addresses.size()];
                        for (int i = 0; i < placeNames.length; i++) {
                            if (addresses.get(i).getAddressLine(0) != null) {
                                placeNames[i] = addresses.get(i).getAddressLine(0);
                                latitudes[i] = String.valueOf(addresses.get(i).getLatitude());
                                longitudes[i] = String.valueOf(addresses.get(i).getLongitude());
                            }
                        }
                    }

                    if (isAddressesSizeZero || placeNames.length <= 0) return;

                    // A fresh list per result; the adapter and click listener are set again on the
                    // ListView so positions map onto these rows.
                    locationRows = new ArrayList<>();

                    for (int i = 0; i < placeNames.length; i++) {
                        LocationRow row = new LocationRow(placeNames[i], latitudes[i], longitudes[i]);
                        locationRows.add(row);
                    }

                    ListView lvLocation = (ListView) findViewById(R.id.lv_locations);
                    lvLocation.setAdapter(new LocationAdapter(SendLocationActivity.this, locationRows));
                    lvLocation.setOnItemClickListener(SendLocationActivity.this);
                }
            }.execute();

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        lr = LocationRequest.create();
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        lr.setInterval(15000);
        lr.setFastestInterval(10000);


        findViewById(R.id.b_send_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates travel as strings under "latitude" and "longitude", so the caller
                // must parse them; before any fix both extras are null.
                Intent intent = new Intent();
                intent.putExtra("latitude", lastLat);
                intent.putExtra("longitude", lastLon);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        initializeMaps();
    }


    /**
     * Takes the map from the map_normal_view fragment; getMap can return null while the map is not
     * ready. On success it enables the my-location layer that drives myLocationChangeListener and
     * turns on zoom, compass and rotate controls. On null, a posted runnable starts a 5000 ms
     * timer with empty 1000 ms ticks whose onFinish calls this method again, so retries repeat
     * about every five seconds until a map arrives.
     */
    private void initializeMaps() {
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_normal_view);
        googleMap = fm.getMap();
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationChangeListener(myLocationChangeListener);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
        } else {
            // Map not ready yet: retry after a delay
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    new CountDownTimer(5000, 1000){

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            initializeMaps();
                        }
                    }.start();

                }
            });

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                return true;
            // Home calls finish and, having no return, falls through to the default branch, which
            // returns the superclass result.
            case android.R.id.home:
                finish();
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume as well as from onCreate; on a ready map it sets the same
        // listener and controls again.
        initializeMaps();
    }

    /**
     * position indexes locationRows, the list backing the adapter set in onPostExecute.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String placeName = locationRows.get(position).getPlaceName();
        String latitude = locationRows.get(position).getLatitude();
        String longitude = locationRows.get(position).getLongitude();
        new ToastUtil().showToast(this, placeName + "\n" + latitude + "\n" + longitude);
    }
}
