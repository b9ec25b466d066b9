/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package com.jalrarel.jalrarel.app;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.jalrarel.jalrarel.app.googlemapsv2.permission.MAPS_RECEIVE";
    }
}
