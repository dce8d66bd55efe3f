// Stand-in for the CT ad SDK core (not served): holds the application context CTService is started with.
package com.pridefen.ads.utils;

import android.content.Context;

public final class ContextHolder {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getGlobalAppContext() {
        return appContext;
    }
}
