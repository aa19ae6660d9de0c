package com.lorvinia.android.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map position with the hue of its marker (a BitmapDescriptorFactory.HUE_* value).
 */
public class MyLatLng {

    double latitude;
    double longitude;
    float color;

    public MyLatLng(double latitude, double longitude, float color) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.color = color;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public float getColor() {
        return color;
    }
}
