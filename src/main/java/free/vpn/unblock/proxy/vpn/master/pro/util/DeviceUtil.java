/*
 * Static helpers around the device and the app: finding the node for the user's saved server
 * choice, reading manifest meta-data and the app version, unit conversion, a remote-config
 * promotion check, network state, the phone's country code and flag drawables. Most of these
 * helpers turn a missing service, key or resource into a default value instead of failing.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUtil {

    /** The node of the server the user checked, or the best one when none is checked. */
    public static VpnNode getVpnNode(boolean vip) {
        AppPrefs prefs = AppPrefs.getInstance();
        // The VIP flag is passed only when the caller asks for VIP and the saved choice was a VIP
        // server.
        return VpnManager.findNode(prefs.getCheckedCountry(), prefs.getCheckedArea(), vip && prefs.isKeyCheckedServer());
    }

    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns non-string values such as numbers into text; an absent key, a
            // missing meta-data bundle or any exception gives an empty string.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            context.getResources().getDisplayMetrics());
    }

    /** Today is one of the promotion days ("MM-dd") that app_config lists. */
    public static boolean isPromotionDay() {
        JSONObject appConfig = RemoteConfigManager.getConfigJson("app_config");
        JSONArray days = appConfig == null ? null : appConfig.optJSONArray("promotion_days");
        if (days == null) {
            return false;
        }
        // Locale.US keeps the month and day in ASCII digits so they can equal the config entries;
        // the date itself uses the device's time zone.
        String today = new SimpleDateFormat("MM-dd", Locale.US).format(new Date());
        for (int i = 0; i < days.length(); i++) {
            if (today.equals(days.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Wi-Fi, Ethernet or a 4G mobile network. */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected type other than mobile counts as fast, including Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // On mobile only LTE counts, so 3G types such as HSPA return false.
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The SIM's (else the network's) country in upper case, "??" when unknown. */
    public static String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getSimCountryIso();
        // The network's country is tried only when the SIM's is null or empty.
        if (TextUtils.isEmpty(code) && tm != null) {
            code = tm.getNetworkCountryIso();
        }
        // Example: a SIM reporting "gb" gives "GB", and no telephony service and no code gives
        // "??".
        return TextUtils.isEmpty(code) ? "??" : code.toUpperCase(Locale.US);
    }

    /** The flag drawable "flag_xx" of a country; the location icon when there is none. */
    public static Drawable getFlagDrawable(Context context, String countryCode) {
        int resId = 0;
        if (!TextUtils.isEmpty(countryCode)) {
            // Country code "US" looks up the drawable flag_us by name; getIdentifier returns 0
            // when no such drawable exists, which selects ic_location.
            resId = context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.US),
                "drawable", context.getPackageName());
        }
        return ContextCompat.getDrawable(context, resId != 0 ? resId : R.drawable.ic_location);
    }

    public static boolean isVersionAtLeast(Context context, int versionCode) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode >= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be read, it counts as new enough.
            return true;
        }
    }
}
