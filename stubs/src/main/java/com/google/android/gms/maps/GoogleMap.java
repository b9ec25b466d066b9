// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, 2015 version with
// getMap() and OnMyLocationChangeListener; not served by any registry). A plain stand-in for the map
// renderer: its view shows a solid colour, and markers and camera moves are taken and not drawn.
// With my-location enabled it takes the device's fixes from
// android.location.LocationManager (GPS and network providers; the newest last known fix first)
// and passes each one to the OnMyLocationChangeListener on the main Looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long FIX_INTERVAL_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled = false;
    private boolean paused = false;
    private boolean receivingFixes = false;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Starts (or stops) taking the device's location fixes. */
    public void setMyLocationEnabled(boolean enabled) {
        // Without location permission this only shows no position, while the real map throws
        // SecurityException.
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            startFixes();
        } else {
            stopFixes();
            myLocation = null;
        }
    }

    /**
     * This draws nothing and returns no Marker, unlike the real addMarker.
     */
    public void addMarker(MarkerOptions options) {
    }

    public void clear() {
    }

    public void animateCamera(CameraUpdate update) {
    }

    // ---- driven by SupportMapFragment ----

    View createView(Context viewContext) {
        View view = new View(viewContext);
        view.setBackgroundColor(Color.rgb(233, 229, 220));
        return view;
    }

    void onResume() {
        paused = false;
        if (myLocationEnabled) {
            startFixes();
        }
    }

    void onPause() {
        paused = true;
        stopFixes();
    }

    void onDestroy() {
        stopFixes();
        myLocationChangeListener = null;
    }

    // ---- location fixes ----

    private void startFixes() {
        if (paused || receivingFixes) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        receivingFixes = true;
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                locationManager.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, fixListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: the map shows no position
            } catch (IllegalArgumentException e) {
                // the device has no such provider
            }
        }
        if (newest != null && (myLocation == null || newest.getTime() > myLocation.getTime())) {
            final Location fix = newest;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    private void stopFixes() {
        if (!receivingFixes) {
            return;
        }
        receivingFixes = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(fixListener);
        }
    }

    private void deliver(Location location) {
        if (!myLocationEnabled || location == null) {
            return;
        }
        myLocation = location;
        OnMyLocationChangeListener listener = myLocationChangeListener;
        if (listener != null) {
            listener.onMyLocationChange(location);
        }
    }
}
