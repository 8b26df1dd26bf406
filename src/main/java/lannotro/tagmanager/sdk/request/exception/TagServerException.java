/*
 * Signals a tag server reply other than 200; for example, a 404 reads "Response is not 200, it was
 * 404".
 */
package lannotro.tagmanager.sdk.request.exception;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class TagServerException extends SpiceException {

    public TagServerException(int responseCode) {
        super("Response is not 200, it was " + responseCode);
    }
}
