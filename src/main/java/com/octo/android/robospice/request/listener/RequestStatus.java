package com.octo.android.robospice.request.listener;

/**
 * The available statuses for a request.
 * 
 */
public enum RequestStatus {

    // ============================================================================================
    // ENUM
    // ============================================================================================

    /**
     * The request has not yet been submitted for processing.
     */
    PENDING,
    /**
     * The service is currently reading the result from the cache. The cache may or maybe not contain results and
     * depending on the call flow shape the request can result in a service request or not (if cache data are present).
     */
    READING_FROM_CACHE,
    /**
     * The service is currently loading data from the network/webservice. Depending on {@link RequestType} the networking
     * layer may or maybe not be used.
     */
    LOADING_FROM_NETWORK,
    /**
     * The service is currently saving the result request to the cache.
     */
    WRITING_TO_CACHE,
    /**
     * The request processing is complete.
     */
    COMPLETE;
}
