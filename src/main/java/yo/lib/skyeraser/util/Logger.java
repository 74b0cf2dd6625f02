/*
 * Passes printf-style messages to DebugLog.logFormat, which logs them at debug level.
 */
package yo.lib.skyeraser.util;

import rs.lib.DebugLog;

public class Logger {
    public static void log(String tag, String format, Object... args) {
        DebugLog.logFormat(tag, format, args);
    }
}
