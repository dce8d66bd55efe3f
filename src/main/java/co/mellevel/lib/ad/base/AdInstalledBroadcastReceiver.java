/*
 * Reacts to package-added broadcasts by reading two timestamps stored in AdHelper's preferences
 * under the new package's name. It sends a statistics event through StatAgent for each timestamp
 * that is less than 30 minutes old. Event names can be rewritten by the "home_app_type" manifest
 * meta-data.
 */
package co.mellevel.lib.ad.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class AdInstalledBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // For a "package:" URI the scheme-specific part is the bare package name, e.g.
                // "package:com.example.app" gives "com.example.app".
                String pkgName = uri.getSchemeSpecificPart();
                if (!TextUtils.isEmpty(pkgName)) {
                    SharedPreferences prefs = AdHelper.getPrefs(context);
                    // A missing key reads as 0, so the elapsed time becomes the whole current
                    // epoch time and no event is sent.
                    long clickTime = prefs.getLong(pkgName, 0);
                    // 1000 * 60 * 30 = 1800000 ms, which still fits in int arithmetic.
                    if (System.currentTimeMillis() - clickTime < 1000 * 60 * 30) { // 30 分钟以内
                        Map<String, String> map = new HashMap<>();
                        map.put("pkg_name", pkgName);
                        // content_id is null when no "<pkg>_id" entry was stored.
                        map.put("content_id", AdHelper.getPrefs(context).getString(pkgName + "_id", null));
                        String str = AdHelper.getMetaData(context, "home_app_type");
                        // The meta-data value replaces "1001" in the event name, e.g. "7" gives
                        // "sdk7_home_app_install_success"; an empty or missing value keeps the
                        // name unchanged.
                        String name = !TextUtils.isEmpty(str)
                                ? "sdk1001_home_app_install_success".replace("1001", str)
                                : "sdk1001_home_app_install_success";
                        StatAgent.onEvent(context, name, map);
                    }

                    // The custom-scene timestamp is checked independently of the first, so one
                    // install can produce both events.
                    long sceneTime = prefs.getLong(pkgName + "_custom_scene", 0);
                    if (System.currentTimeMillis() - sceneTime < 1000 * 60 * 30) {
                        Map<String, String> map = new HashMap<>();
                        map.put("pkg_name", pkgName);

                        String str = AdHelper.getMetaData(context, "home_app_type");
                        String name = !TextUtils.isEmpty(str)
                                ? "sdk1011_home_app_install_success_other".replace("1011", str)
                                : "sdk1011_home_app_install_success_other";
                        StatAgent.onEvent(context, name, map);
                    }
                }
            }
        }
    }
}
