// Stand-in for Google Play services maps (needs a device's Play services).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    /** The stand-in draws no marker icons. */
    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
    }

    /** The title the marker's info window shows; a marker without one shows no info window. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
