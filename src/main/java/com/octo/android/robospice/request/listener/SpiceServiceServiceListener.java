package com.octo.android.robospice.request.listener;

import com.octo.android.robospice.request.CachedSpiceRequest;

import java.util.Set;

/**
 * {@link SpiceService} listener.
 */
public interface SpiceServiceServiceListener {

    // ============================================================================================
    // INTERFACES
    // ============================================================================================

    /**
     * Called when a request initiated by
     * {@link SpiceService#addRequest(CachedSpiceRequest, java.util.Set)} is processed and can be
     * delivered.
     * 
     * @param processedRequest
     *            The processed request.
     * @param listRequestListener
     *            The {@link RequestListener} who were listening for this
     *            request.
     */
    void onRequestProcessed(CachedSpiceRequest<?> processedRequest, Set<RequestListener<?>> listRequestListener);

}
