// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, 2015; not served by
// any registry): the map's control switches. The stand-in map shows no controls, so the switches
// the app sets are taken and not kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
