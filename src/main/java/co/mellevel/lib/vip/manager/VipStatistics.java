package co.mellevel.lib.vip.manager;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

/**
 * Events of the VIP library; the billing helper hands it the app context.
 */
public class VipStatistics {
    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so no activity is held.
        appContext = context.getApplicationContext();
    }

    public static void logEventWithExtra(String event, String key, String value) {
        // Events logged before init are dropped.
        if (appContext != null) {
            StatAgent.onEventPair(appContext, event, key, value);
        }
    }
}
