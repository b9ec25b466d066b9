// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API, 2015; not
// served by any registry): builds the CameraUpdate the app hands to GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng at the zoom level (2 = whole world, 16 = streets, 21 = max). */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
