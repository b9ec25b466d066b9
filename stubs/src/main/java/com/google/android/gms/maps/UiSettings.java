// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, 2015; not served by
// any registry): the map's control switches. The stand-in renderer draws and handles the zoom
// buttons when zoom controls are on; the other switches are kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    private boolean zoomControlsEnabled = false;
    private boolean zoomGesturesEnabled = true;
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.redraw();
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    boolean zoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
