// Stand-in for Google Play services location (needs a device's Play services).
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
