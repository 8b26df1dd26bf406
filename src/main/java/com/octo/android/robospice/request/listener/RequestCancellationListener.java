package com.octo.android.robospice.request.listener;

/**
 * Interface to listen to request cancellation.
 */
public interface RequestCancellationListener {

    // ============================================================================================
    // METHODS
    // ============================================================================================

    /**
     * Called when the callback method cancels the request associated to this cancellation listener in an asynchronous
     * manner.
     */
    void onRequestCancelled();
}
