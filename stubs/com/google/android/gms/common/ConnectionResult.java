/*
 * Stand-in for Google Play services, which is not served here (an ad service): only what
 * GooglePlayServicesTask calls. Compiled with the SDK, kept out of its jar.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
