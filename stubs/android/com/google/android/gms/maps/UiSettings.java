// Stand-in for Google Play services maps (needs a device's Play services).
package com.google.android.gms.maps;

/** The stand-in map draws no controls, so these settings change nothing. */
public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
