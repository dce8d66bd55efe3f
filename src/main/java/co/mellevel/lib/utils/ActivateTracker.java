/*
 * Sends activation and connection events through StatAgent. Each event carries the device country
 * and whether Wi-Fi is the active network, plus an optional extra key and an elapsed time.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the steps of activation and connection, with the country and network of the device.
 */
public class ActivateTracker {

    public static void track(Context context, String event) {
        StatAgent.onEvent(context, event, baseParams(context));
    }

    public static void trackWithValue(Context context, String event, String key, String value) {
        Map<String, String> params = baseParams(context);
        params.put(key, value);
        StatAgent.onEvent(context, event, params);
    }

    public static void trackWithElapsed(Context context, String event, String key, String value, long startMillis) {
        Map<String, String> params = baseParams(context);
        params.put(key, value);
        // Elapsed whole seconds since startMillis, rounded down; e.g. a start 2500 ms ago gives
        // "2".
        params.put("elapsed", String.valueOf((System.currentTimeMillis() - startMillis) / 1000));
        StatAgent.onEvent(context, event, params);
    }

    private static Map<String, String> baseParams(Context context) {
        // A new map is built on each call, so callers can add keys without affecting other events.
        Map<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        // "yes" only when the active network is connected and is Wi-Fi.
        params.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        return params;
    }
}
