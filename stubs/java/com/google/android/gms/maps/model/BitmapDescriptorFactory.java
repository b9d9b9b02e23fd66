// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps);
// only the member the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
