package lannotro.tagmanager.sdk.util.concurrent;

import android.os.Looper;

public final class ThreadUtility {

    private ThreadUtility() {
        throw new AssertionError("ThreadUtility can't be instantiated!");
    }

    /**
     * @return true when the calling thread is the main (UI) thread.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
