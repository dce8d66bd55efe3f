/*
 * Holds one static switch for the library's debug output. Every log method checks it, so nothing
 * reaches Logcat while it is false, which is its default.
 */
package co.mellevel.lib.stat.json;

import android.util.Log;

/**
 * Debug logging of the stat library, off unless enabled.
 */
public class DebugLog {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into "null" instead of failing.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void log(Throwable e) {
        // A null throwable is skipped.
        if (enabled && e != null) {
            Log.w("DebugLog", e.getMessage(), e);
        }
    }
}
