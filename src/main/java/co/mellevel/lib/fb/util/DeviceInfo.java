/*
 * Static helpers that read device, telephony, network and package details from an Android Context,
 * keeping no state between calls. getDeviceInfo puts country, package, version, network type,
 * operator, model, OS version and locale into one JSONObject, drawing on getCountryCode,
 * getAppVersion and getNetworkType. getDebugInfo formats that same object as newline-separated
 * text. The remaining methods each stand alone: reading manifest meta-data, hashing the signing
 * certificate, or hiding the soft keyboard.
 */
package co.mellevel.lib.fb.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Unlike getCountryCode, this does not accept a null context: the first getSystemService call
     * dereferences it. Values that come back null from the helpers are dropped from the JSON
     * rather than stored.
     */
    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tManager.getNetworkOperatorName();
        String packageName = context.getPackageName();

        JSONObject params = new JSONObject();
        params.put("country", getCountryCode(context));
        params.put("app_package_name", packageName);
        params.put("app_version", getAppVersion(context));
        params.put("network_type", getNetworkType(context));
        // org.json's put removes the key when the value is null, so mapping a null operator to ""
        // keeps "operator_name" present.
        params.put("operator_name", (operator == null) ? "" : operator);
        // Manufacturer and model are joined with one space; sys_language is Locale.toString, for
        // example "en_US".
        params.put("dev_model", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("sys_version", "Android " + Build.VERSION.RELEASE);
        params.put("sys_language", Locale.getDefault().toString());
        return params;
    }


    /**
     * "1.0" is used only when the package lookup throws; a null versionName is returned as is, and
     * getDeviceInfo's put then leaves "app_version" out.
     */
    private static String getAppVersion(Context context) {
        String version = "1.0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            version = "1.0";
        }
        return version;
    }

    /**
     * Wi-Fi takes precedence when both transports report connected; "No_Network" covers both a
     * missing NetworkInfo and a disconnected one. Only a connected mobile link reaches the
     * generation lookup.
     */
    public static String getNetworkType(Context context) {
        String type = "No_Network";
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi != null && wifi.isConnected()) {
            type = "Wifi";
        } else if (mobile != null && mobile.isConnected()) {
            type = getMobileNetworkGeneration(context);
        }
        return type;
    }


    /**
     * Maps the radio technology code to a generation label; any code not listed, such as
     * NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR, falls to default and keeps "Unknown_Mobile_Type".
     */
    private static String getMobileNetworkGeneration(Context context) {
        String type = "Unknown_Mobile_Type";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                type = "3G";
                break;
            // HSPA and HSPA+ form a separate case group but give the same "3G" label as the group
            // above.
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "4G";
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Returns "" for a null context or a null ISO code; otherwise upper-cases with Locale.US so
     * that "us" becomes "US" whatever the device's default locale.
     */
    public static String getCountryCode(Context context) {
        String country = "";
        if (context == null) return country;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        country = tm.getNetworkCountryIso();
        if (country != null) country = country.toUpperCase(Locale.US);
        return (country == null) ? "" : country;
    }

    /**
     * -1 is returned only when something throws, including the NullPointerException when the app
     * has no meta-data bundle; a bundle without "app_type" gives Bundle.getInt's default of 0.
     */
    public static int getAppType(Context context) {
        int type = -1;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            type = info.metaData.getInt("app_type");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * A new View is attached to no window, so with nothing focused the token passed on is null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Any meta-data type is turned into text by String.valueOf, so an integer 5 comes back as "5";
     * null means the key is absent, there is no bundle, or the lookup threw.
     */
    public static String getMetaData(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get(metaKey);
            return (value != null) ? String.valueOf(value) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the Base64 SHA-1 of the first signature whose encoding is non-empty. A 20-byte
     * digest encodes to 28 characters, and Base64.DEFAULT adds a trailing newline that trim
     * removes. Any failure, such as a null signatures array, gives "-".
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getSignatureHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                String string = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(string))
                    return string.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    /**
     * Output opens with a dashed separator; user_id appears only for a nonzero userID, and the
     * last line has no trailing newline. A JSONException can only come from getDeviceInfo, before
     * any field line is added, so it yields just the separator. optString turns a missing key,
     * such as app_version, into "".
     */
    public static String getDebugInfo(Context context, int userID) {
        String info = "--------------------------\n";
        try {
            JSONObject params = getDeviceInfo(context);
            info += "country: " + params.optString("country") + "\n";
            info += "app_version: " + params.optString("app_version") + "\n";
            if (userID != 0) {
                info += "user_id: " + userID + "\n";
            }
            info += "operator_name: " + params.optString("operator_name") + "\n";
            info += "network_type: " + params.optString("network_type") + "\n";
            info += "sys_version: " + params.optString("sys_version") + "\n";
            info += "dev_model: " + params.optString("dev_model") + "\n";
            info += "sys_language: " + params.optString("sys_language");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return info;
    }
}
