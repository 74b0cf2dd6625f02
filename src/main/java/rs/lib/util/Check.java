/*
 * Runtime assertions: a false condition throws IllegalStateException with the message, and
 * mainThread compares the caller's looper with the main looper.
 */
package rs.lib.util;

import android.os.Looper;

public class Check {
    public static void mainThread() {
        isTrue(Looper.myLooper() == Looper.getMainLooper(), "Not on the main thread");
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
