/*
 * Static helpers for ad code: they check whether packages are installed, read the app's meta-data
 * and network country, open store or web links, and send analytics events through StatAgent. The
 * three logAdEvent variants all go through logAdEventFull, which builds one parameter map and
 * names the event by joining prefix and suffix. The two daily recorders share the "sdk_pres"
 * preferences from getPrefs. Each stores its last send time there, so a repeat call on the same
 * calendar day sends nothing.
 */
package co.mellevel.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdHelper {


    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("sdk_pres", Context.MODE_PRIVATE);
    }

    /**
     * Any Throwable, including the NameNotFoundException thrown for an unknown package, gives
     * false instead of reaching the caller.
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        boolean installed = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            installed = info != null;
        } catch (Throwable e) {
            installed = false;
        }

        return installed;
    }

    /**
     * True if either of the two package names is installed; the second lookup runs only when the
     * first fails.
     */
    public static boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana")
                || isAppInstalled(context, "com.facebook.orca");
    }

    public static void logAdEvent(Context context, String prefix, String eventSuffix, String adType) {
        logAdEventFull(context, prefix, eventSuffix, adType, -1, null);
    }

    public static void logAdEventWithExtras(Context context, String prefix, String eventSuffix, String adType, Map<String, String> extras) {
        logAdEventFull(context, prefix, eventSuffix, adType, -1, extras);
    }

    public static void logAdEventWithCode(Context context, String prefix, String eventSuffix, String adType, int errorCode) {
        logAdEventFull(context, prefix, eventSuffix, adType, errorCode, null);
    }

    /**
     * An errorCode of -1 means "no code" and adds no errorCode key. For example, code 3 with
     * adType "x" adds errorCode "3:x". Every event carries adPlatform and isNewUser, the latter
     * read from AdManager.userType at call time.
     */
    private static void logAdEventFull(Context context, String prefix, String eventSuffix, String adType, int errorCode, Map<String, String> extras) {
        Map<String, String> params = new HashMap<>();
        params.put("adPlatform", adType);
        params.put("isNewUser", AdManager.userType);
        // -1 is the value the other two wrappers pass, so logAdEventWithCode called with -1 also
        // logs no errorCode.
        if (-1 != errorCode) {
            params.put("errorCode", errorCode + ":" + adType);
        }

        // Extras are added last, so an extra named adPlatform or isNewUser replaces the value set
        // above.
        if (extras != null && !extras.isEmpty()) {
            params.putAll(extras);
        }
        StatAgent.logEventWithParams(context, prefix + eventSuffix, params);
    }

    public static void logNoAdMessage(Context context, String prefix, String eventSuffix, String adType, String message) {
        Map<String, String> params = new HashMap<>();
        // Message and ad type are joined with an underscore, e.g. "timeout" and "fb" give
        // "timeout_fb"; a null message becomes the text "null".
        params.put("no_ad_msg", message + "_" + adType);
        StatAgent.logEventWithParams(context, prefix + eventSuffix, params);
    }

    /**
     * 从application对应的meta-data中取数据
     */
    public static String getMetaData(Context context, String name) {
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key, or a null metaData bundle (whose access throws and is caught), both
            // end as null. String.valueOf turns numeric or boolean meta-data into text.
            if (appInfo.metaData.get(name) != null) {
                value = String.valueOf(appInfo.metaData.get(name));
            }
        } catch (Throwable e) {
            value = null;
        }
        return value;
    }

    /**
     * A null context, or a network ISO that is null or not exactly two characters, gives "??".
     * Otherwise the code is upper-cased with Locale.US, e.g. "us" becomes "US", so the device
     * locale's casing rules cannot change the letters.
     */
    public static String getCountryCode(Context context) {
        String countryCode;
        if (context == null) {
            countryCode = "??";
        } else {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = manager.getNetworkCountryIso();

            if (countryCode != null && countryCode.length() == 2) {
                countryCode = countryCode.toUpperCase(Locale.US);
            } else {
                countryCode = "??";
            }
        }
        return countryCode;
    }

    /**
     * Pins the VIEW intent to the Play Store app when it is installed. Any failure, including no
     * activity for the URI, is swallowed, so nothing opens and the caller is not told.
     */
    public static void openUrl(Context context, String uri) {
        if (context == null) return;
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            boolean isGooglePlayInstalled = isGooglePlayInstalled(context);
            if (isGooglePlayInstalled) {
                intent.setPackage("com.android.vending");
            }
            // The context may not be an Activity, and starting an activity from such a context
            // needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        if (context == null) return;
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
            boolean isGooglePlayInstalled = isGooglePlayInstalled(context);
            if (isGooglePlayInstalled) {
                intent.setPackage("com.android.vending");
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            try {
                // Web fallback for the same package, with NEW_TASK so it also starts from a
                // non-Activity context; its failures are ignored as well.
                Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webIntent);
            } catch (Exception ignored) {
            }

        } catch (Exception ignored) {
        }
    }


    private static boolean isGooglePlayInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    /**
     * The default of 0 is not today, so the first call on a device always logs. The time is saved
     * before the event is sent, so a later call the same day returns early even if sending failed.
     */
    public static void recordDailyAdLoad(Context context) {
        SharedPreferences pref = getPrefs(context);
        long loadTime = pref.getLong("pref_key_ad_load", 0L);
        if (DateUtils.isToday(loadTime)) {
            return;
        } else {
            pref.edit().putLong("pref_key_ad_load", System.currentTimeMillis()).apply();
        }

        Map<String, String> map = new HashMap<>();
        map.put("country", getCountryCode(context));
        StatAgent.logEventWithParams(context, "sdk101_ad_load_unique_user", map);
    }

    /**
     * Same once-a-day rule as recordDailyAdLoad, but with its own key, so "load" and "loaded" are
     * counted independently.
     */
    public static void recordDailyAdLoaded(Context context) {
        SharedPreferences pref = getPrefs(context);
        long loadedTime = pref.getLong("pref_key_ad_loaded", 0L);
        if (DateUtils.isToday(loadedTime)) {
            return;
        } else {
            pref.edit().putLong("pref_key_ad_loaded", System.currentTimeMillis()).apply();
        }

        Map<String, String> map = new HashMap<>();
        map.put("country", getCountryCode(context));
        StatAgent.logEventWithParams(context, "sdk101_ad_loaded_unique_user", map);
    }

}
