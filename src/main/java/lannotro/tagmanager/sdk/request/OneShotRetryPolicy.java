package lannotro.tagmanager.sdk.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * One attempt only: a failed request is not retried, and its events stay queued for the
 * next dispatch.
 */
public class OneShotRetryPolicy implements RetryPolicy {

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void retry(SpiceException e) {
        // nothing to retry
    }

    @Override
    public long getDelayBeforeRetry() {
        return 0;
    }
}
