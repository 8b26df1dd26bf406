package com.octo.android.robospice.retry;

import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Interface for retrying requests.
 */
public interface RetryPolicy {

    // ============================================================================================
    // INTERFACE
    // ============================================================================================

    /**
     * The number of times to retry failed requests.
     */
    int getRetryCount();

    /**
     * Prepares for the next retry.
     */
    void retry(SpiceException e);

    /**
     * @return a time in ms to wait to make sure that network is going
     * to be ok for a while.
     */
    long getDelayBeforeRetry();
}
