package com.octo.android.robospice.networkstate;

import android.content.Context;

/**
 * Interface to check network state.
 * 
 * Check permissions.
 * 
 * Declared to provide another implementation than using Android
 * ConnectivityManager.
 * 
 */
public interface NetworkStateChecker {

    // ============================================================================================
    // INTERFACE
    // ============================================================================================

    /**
     * Check if network is available or not.
     */
    public boolean isNetworkAvailable(Context context);

    /**
     * Check if needed permission are available. If permission is not granted, a {@link RuntimeException} is thrown.
     */
    void checkPermissions(Context context);

}
