package lannotro.tagmanager.sdk;

import android.util.Log;

/**
 * Error-level logging for the SDK under one tag. It logs only while
 * {@code BuildTypeConstants.DEBUG} is true.
 * 
 */
public final class Logger {

    private static final String TAG = "CNVRTagManager";

    private Logger() {
        throw new AssertionError();
    }

    public static void e(String message) {
        if (BuildTypeConstants.DEBUG) {
            Log.e(TAG, message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (BuildTypeConstants.DEBUG) {
            Log.e(TAG, message, throwable);
        }
    }
}
