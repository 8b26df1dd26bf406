package com.octo.android.robospice.request.listener;

/**
 * Interface definition for a callback to be invoked to inform the user of the progression of a request processing.
 */
public interface RequestProgressListener {

    // ============================================================================================
    // METHODS
    // ============================================================================================

    /**
     * Sent by the request processing thread to its listener when the progress of the request has been updated.
     * @param progress
     *            object holding information on the status of the request and its processing progress.
     */
    void onRequestProgressUpdate(RequestProgress progress);

}
