/*
 * Records when each ad placement was clicked. When a package-added broadcast names a package, it
 * logs an install for every placement clicked less than INSTALL_WINDOW ago. The click map is
 * static and shared by setAdClicked and onReceive, both guarded by the class lock.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts an app installed within 30 minutes of a click on the VIP screen's ad as that placement's install.
 */
public class DuappsAdReceiver extends BroadcastReceiver {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long INSTALL_WINDOW = 30 * 60 * 1000L;
    private static final Map<String, Long> clickTimes = new HashMap<>();

    public static synchronized void setAdClicked(String placement, boolean clicked) {
        if (clicked) {
            clickTimes.put(placement, System.currentTimeMillis());
        } else {
            // A cleared click no longer counts toward a later install.
            clickTimes.remove(placement);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || uri == null
                || TextUtils.isEmpty(uri.getSchemeSpecificPart())) {
            return;
        }
        synchronized (DuappsAdReceiver.class) {
            Iterator<Map.Entry<String, Long>> it = clickTimes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (System.currentTimeMillis() - entry.getValue() < INSTALL_WINDOW) {
                    Map<String, String> params = new HashMap<>();
                    params.put("placement", entry.getKey());
                    params.put("pkg_name", uri.getSchemeSpecificPart());
                    StatAgent.onEvent(context, "vip_ad_install_success", params);
                }
                // Every entry is removed, inside the window or not, so a click counts toward at
                // most one install and stale clicks do not pile up.
                it.remove();
            }
        }
    }
}
