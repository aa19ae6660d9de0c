// Stand-in for Google Play services maps (needs a device's Play services).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
