/*
 * Static checks that throw when an argument or the calling thread breaks a rule, plus the
 * null-or-empty tests that the checks reuse. Argument checks throw IllegalArgumentException naming
 * the argument, notMainThread throws IllegalStateException, and oneOf throws a plain
 * RuntimeException.
 */
package lannotro.tagmanager.sdk.util.misc;

import lannotro.tagmanager.sdk.util.concurrent.ThreadUtility;

import java.util.Arrays;
import java.util.Collection;

/**
 * <p>
 * Helper class to do pre-condition check.
 * </p>
 */
public final class Precondition {
    /**
     * Throws when ThreadUtility.isMainThread() reports the current thread as the main one;
     * methodName is used only in the message.
     */
    public static void notMainThread(String methodName) {
        if (ThreadUtility.isMainThread()) {
            throw new IllegalStateException(methodName
                    + " must be called on different thread. "
                    + "Calling it from main thread could potentially leak to deadlock.");
        }
    }

    public static void notNull(Object o, String name) {
        if (o == null) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null.");
        }
    }

    public static <T> void notNullOrEmpty(Collection<T> c, String name) {
        if (isNullOrEmpty(c)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty.");
        }
    }

    public static void notNullOrEmpty(Object[] c, String name) {
        if (isNullOrEmpty(c)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty.");
        }
    }

    public static void notNullOrEmpty(String s, String name) {
        if (isNullOrEmpty(s)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty.");
        }
    }

    /**
     * Matches with equals, and a null entry in allPossibles matches only a null object, so
     * oneOf(null, "mode", "a", null) returns while oneOf("b", "mode", "a") throws. With no allowed
     * values given, it always throws.
     */
    public static void oneOf(Object object, String argName, Object... allPossibles) {
        for (Object o : allPossibles) {
            if (o != null) {
                if (o.equals(object)) {
                    // found a match!
                    return;
                }
            } else {
                if (object == null) {
                    return;
                }
            }
        }
        throw new RuntimeException("Argument " + argName + " is not one of the following values " + Arrays.toString(allPossibles));
    }

    /**
     * Empty means length zero, so a string of spaces passes.
     */
    public static <T> boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static <T> boolean isNullOrEmpty(Object[] c) {
        return c == null || c.length == 0;
    }

    public static <T> boolean isNullOrEmpty(Collection<T> c) {
        return c == null || c.size() == 0;
    }
}
