/*
 * Stand-in for Google Play services, which is not served here (an ad service): only what
 * GooglePlayServicesTask calls. Compiled with the SDK, kept out of its jar.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in always reports the services available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
