// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API, 2015; not
// served by any registry): position and title of a marker for the stand-in GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
