// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker added to a
// GoogleMap, with its position, title and snippet.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
