/*
 * Read-only holder for a named place: its name, address, latitude and longitude, exposed through
 * getters only.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class LocationInfo {

    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
