/*
 * Reads and writes int values in a private SharedPreferences file named "stat_pref_default". The
 * file is held in static fields that are set by a lazily created, unsynchronized singleton.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.SharedPreferences;

public class StatPreferences {
    private static volatile StatPreferences instance = null;
    private static SharedPreferences sPreference = null;
    private static SharedPreferences.Editor sEditor = null;

    private StatPreferences(Context context) {
        sPreference = context.getSharedPreferences("stat_pref_default", Context.MODE_PRIVATE);
        sEditor = sPreference.edit();
    }

    /**
     * The first caller's context opens the file; contexts passed by later callers are ignored.
     */
    public static StatPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new StatPreferences(context);
        }
        return instance;
    }

    public int getInt(String name, int defaultVal) {
        if (sPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }

        return sPreference.getInt(name, defaultVal);
    }

    public void putInt(String name, int value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }

        // commit writes synchronously on the calling thread, so the value is persisted before
        // putInt returns.
        sEditor.putInt(name, value).commit();
    }

}
