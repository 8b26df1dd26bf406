package com.octo.android.robospice.request;

/**
 * Listen to {@link RequestProcessor}.
 */
public interface RequestProcessorListener {

    public void requestsInProgress();

    public void allRequestComplete();
}
