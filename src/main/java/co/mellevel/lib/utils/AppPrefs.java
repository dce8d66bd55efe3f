/*
 * Static helpers that read and write long, int and string values in one private preferences file.
 * The file is reached through the application context, so any Context passed in resolves to the
 * same file, and each write is saved asynchronously with apply.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 and a missing key look the same.
     */
    public static long getLong(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Missing keys come back as an empty string, not null.
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(key, value).apply();
    }

}
