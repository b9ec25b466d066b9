package com.jalrarel.jalrarel.adapters;

/**
 * One nearby address in the location list: its first address line and its coordinates as text.
 */
public class LocationRow {

    private String placeName;
    private String latitude;
    private String longitude;

    public LocationRow(String placeName, String latitude, String longitude) {
        this.placeName = placeName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
