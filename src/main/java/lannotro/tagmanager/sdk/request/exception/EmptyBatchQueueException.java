/*
 * Signals a request cancelled because its batch queue held nothing to send.
 */
package lannotro.tagmanager.sdk.request.exception;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class EmptyBatchQueueException extends SpiceException {

    public EmptyBatchQueueException() {
        super("Queue is empty. Request cancelled.");
    }
}
