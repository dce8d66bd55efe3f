/*
 * Gathers helpers for the rating flow: the device country, whether the app was installed recently,
 * the version code and package, debug logging, prefixed analytics events, and opening the app's
 * store page. Most calls forward to VpnUtils, StatReporter or StatAgent. openMarket first stamps
 * the time into RatePrefs under market_open_millis, then tries the store link and falls back to
 * the web page.
 */
package co.mellevel.lib.rate.anim;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.json.StatReporter;
import co.mellevel.lib.utils.VpnUtils;

import java.util.HashMap;

public class RateLogger {
    private static final String TAG = "rate";
    // A user stays new for 4 days after installing, as the ad library counts it.
    private static final long NEW_USER_MILLIS = 4 * 24 * 3600 * 1000L;

    public static String getCountry(Context context) {
        return VpnUtils.getCountryCode(context);
    }

    public static boolean isNewUser(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // New means installed less than NEW_USER_MILLIS (345,600,000 ms) before now.
            return System.currentTimeMillis() - installed < NEW_USER_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the user is treated as not new.
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        return StatReporter.getVersionCode(context);
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logEvent(Context context, String prefix, String scene) {
        // The event name is prefix and scene joined directly; e.g. "rate_" and "home" give
        // "rate_home".
        StatAgent.logEvent(context, prefix + scene);
    }

    public static void logEventWithParams(Context context, String prefix, String scene, HashMap<String, String> params) {
        StatAgent.logEventWithParams(context, prefix + scene, params);
    }

    // Opens the app's page in Google Play, or on the web when no store app takes it.
    public static void openMarket(Context context, String packageName) {
        // The time is stored before any launch attempt, so it is recorded even when no page opens.
        RatePrefs.putLong(context, "market_open_millis", System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is needed because the given context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            intent.setPackage("com.android.vending");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If no browser takes the web link either, the call ends without opening anything
                // and without reporting it.
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
