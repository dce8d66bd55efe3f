package co.mellevel.lib.utils;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.stat.StatAgent;

/**
 * Keeps the first start time of the VPN core and reports its daily start, with the user's age in days, once a day.
 */
public class AdTools {
    private static AdTools instance;
    private final Context context;

    private AdTools(Context context) {
        // Holds only the application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized AdTools getInstance(Context context) {
        if (instance == null) {
            instance = new AdTools(context);
        }
        return instance;
    }

    /**
     * @param daily report the start only once a day
     */
    public void start(boolean daily) {
        long now = System.currentTimeMillis();
        long firstStart = AppPrefs.getLong(context, "vpn_first_start_time");
        // 0 means never stored. The first call stores now, so the first report says 0 days.
        if (firstStart == 0) {
            firstStart = now;
            AppPrefs.putLong(context, "vpn_first_start_time", now);
        }
        // With daily, the report is skipped when the last one fell on today's local date. A
        // non-daily call always reports and moves that date.
        if (daily && VpnUtils.isSameDay(AppPrefs.getLong(context, "vpn_last_start_report"))) {
            return;
        }
        AppPrefs.putLong(context, "vpn_last_start_report", now);
        // Whole days since the first start, rounded down: 47 hours gives 1.
        StatAgent.onEventPair(context, "vpn_0_start", "days", String.valueOf((now - firstStart) / DateUtils.DAY_IN_MILLIS));
    }
}
