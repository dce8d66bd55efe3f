// Stand-in for the CT ad SDK core (not served): small string and app helpers.
package com.pridefen.ads.utils;

import android.content.Context;

public final class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getAppPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }
}
