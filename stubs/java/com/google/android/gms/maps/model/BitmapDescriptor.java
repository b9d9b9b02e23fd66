// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): the
// marker icon, here the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
