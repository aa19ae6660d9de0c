// Stand-in for Google Play services location (needs a device's Play services).
package com.google.android.gms.common;

/** Never produced here: the stand-in client always connects. */
public final class ConnectionResult {
    private ConnectionResult() {
    }
}
