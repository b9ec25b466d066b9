// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, 2015; not served by
// any registry): a camera move made by CameraUpdateFactory, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
