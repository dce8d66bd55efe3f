// Stand-in for the CT ad SDK core (not served): its logger; d/i log only while DebugConfig.logEnabled.
package com.pridefen.ads.utils;

import android.util.Log;

import com.pridefen.ads.config.DebugConfig;

public final class YeLog {
    private static final String TAG = "CTService";

    public static void d(String msg) {
        if (DebugConfig.logEnabled) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (DebugConfig.logEnabled) Log.i(tag, msg);
    }

    public static void dp(String format, String arg) {
        Log.d(TAG, String.format(format, arg));
    }
}
