/*
 * Reads and writes ints and longs in the private preferences file rate.prefs, always through the
 * application context, so every caller shares one store.
 */
package co.mellevel.lib.rate.anim;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("rate.prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        // A missing key reads as 0.
        return getPrefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() saves to disk in the background, but following reads see the new value at once.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }
}
