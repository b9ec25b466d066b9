// Stand-in for com.google.android.gms.location.LocationRequest (Play services 2015 API, not served by
// any registry): the request settings the app fills in. The stand-in map (GoogleMap) takes its
// fixes straight from android.location.LocationManager, so the settings are taken and not kept.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * This ignores the value, unlike the real request.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    /** Shortest accepted time between fixes, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
