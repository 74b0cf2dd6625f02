/*
 * Writes debug-level log lines; logFormat runs String.format first, so a bad format throws before
 * anything is logged.
 */
package rs.lib;

import android.util.Log;

public class DebugLog {
    public static boolean isDebug;

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logFormat(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
