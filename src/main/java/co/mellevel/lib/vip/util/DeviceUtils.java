/*
 * Static device and app helpers: dp to pixel conversion, finding the foreground package, reading
 * manifest meta-data and version names, probing for an su binary, and reading the network country
 * code. Foreground lookup picks a path by API level. From Lollipop on it scans running processes
 * and reads the processState field by reflection; below that it asks for the top running task.
 */
package co.mellevel.lib.vip.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {

    public static int dpToPx(Context activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    public static String getForegroundPackage(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getForegroundPackageApi21(context) : getForegroundPackageLegacy(context);
    }

    private static String getForegroundPackageApi21(Context context) {
        Field processStateField = null;
        try {
            // If the field cannot be found the method returns an empty string, unlike the null it
            // returns when no process matches.
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (null == processStateField) return "";

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();

        ActivityManager.RunningAppProcessInfo foregroundApp = null;
        if (procList != null && procList.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : procList) {
                // A candidate needs foreground importance, REASON_UNKNOWN, and a reflected
                // processState equal to 2; the first such process wins.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer state = null;
                    try {
                        state = processStateField.getInt(info);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // state stays null when the reflective read throws, so that process is
                    // skipped.
                    if (state != null && state == 2) {
                        foregroundApp = info;
                        break;
                    }
                }
            }
        }

        // Gives the first package of the matched process, or null if none matched or its package
        // list is empty.
        return (foregroundApp != null && foregroundApp.pkgList.length > 0 ? foregroundApp.pkgList[0] : null);
    }

    @SuppressWarnings("deprecation")
    private static String getForegroundPackageLegacy(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is requested; its top activity's package is the answer.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (null == runningTaskInfo || runningTaskInfo.size() == 0) return null;
        ComponentName topActivity = runningTaskInfo.get(0).topActivity;
        return topActivity.getPackageName();
    }

    public static String getMetaData(Context context, String key) {
        // Falls back to the empty string when the key is missing or any error occurs; non-string
        // values go through String.valueOf.
        String value = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object meta = info.metaData.get(key);
            if (meta != null) value = String.valueOf(meta);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getVersionName(Context context, String packageName) {
        // Returned when the package is not found.
        String versionName = "1.0";

        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return versionName;
    }

    public static boolean isRooted() {
        // Reports root only if an su file exists at one of the two paths and its ls listing passes
        // the mode check.
        return (new File("/system/bin/su").exists() && hasSuBinary("/system/bin/su")) ||
                (new File("/system/xbin/su").exists() && hasSuBinary("/system/xbin/su"));
    }

    private static boolean hasSuBinary(String suBinaryPath) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + suBinaryPath);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = in.readLine();
            // Only the first output line is read; a shorter line, no output or an IOException
            // yields false.
            if (line != null && line.length() >= 4) {
                // owner execute position of the mode string, 's' when setuid
                char flag = line.charAt(3);
                if (flag == 's' || flag == 'x') {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The child process is destroyed on every path.
            if (null != process) process.destroy();
        }
        return false;
    }

    public static String getCountryCode(Context context) {
        if (context == null) return "??";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        // Anything but a two-letter code becomes "??"; for example "us" becomes "US", while an
        // empty string gives "??".
        return (countryCode == null || countryCode.length() != 2) ? "??" : countryCode.toUpperCase(Locale.US);
    }

    public static String getVipSdkName(Context context, String name) {
        // Example: package com.example and name foo give com.example.vipsdk.foo.
        return context.getPackageName() + ".vipsdk." + name;
    }
}
