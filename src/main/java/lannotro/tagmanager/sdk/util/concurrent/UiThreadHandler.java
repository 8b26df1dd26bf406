package lannotro.tagmanager.sdk.util.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>
 * Simple utility to execute various procedure in the UI Thread. This is to avoid accidentally call {@code View} operation that is not
 * allowed when performed in worker thread.
 * </p>
 */
public class UiThreadHandler {

    /**
     * Null until initialize() is called. post() before that throws NullPointerException.
     */
    private static Handler handler = null;

    private UiThreadHandler() {

    }

    /**
     * <p>
     * You should call this in the UI thread to initialize the Handler.
     * </p>
     */
    public static void initialize() {
        if (handler == null) {
            // Bound to the main looper whatever thread calls this. Repeated calls keep the first
            // handler.
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * @param action The action to execute in the UI thread.
     * @return true if the action can be posted to the handler.
     * @see android.os.Handler#post(Runnable)
     */
    public static boolean post(Runnable action) {
        return handler.post(action);
    }
}
