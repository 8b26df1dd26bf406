package lannotro.tagmanager.sdk.util.misc;

public final class MemoryUtility {

    private MemoryUtility() {
        throw new AssertionError("MemoryUtility can't be instantiated!");
    }

    /**
     * @return the bytes of heap the app can still use: the heap limit less what is in use now.
     */
    public static long currentFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
