/*
 * Sends every event overload through logEventWithParams, which copies the string parameters into a
 * Bundle and sends it to Firebase Analytics. The overloads differ only in how they build the
 * parameter map: no map, one value under a chosen key or under "value", a given map, or a map plus
 * an integer value.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.stat.json.DebugLog;

/**
 * Sends the app's statistic events to Firebase Analytics.
 */
public class StatAgent {
    private static final String TAG = "StatAgent";

    public static void onEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    public static void onEvent(Context context, String event, String value) {
        // The single value goes under the key "value".
        onEventPair(context, event, "value", value);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        logEventWithParams(context, event, params);
    }

    public static void onEventPair(Context context, String event, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEventWithParams(context, event, params);
    }

    public static void onEventValue(Context context, String event, Map<String, String> params, int value) {
        Map<String, String> all = new HashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        // Added after the caller's params, so it replaces any "value" entry they held; e.g.
        // {value=a} with 5 becomes {value=5}.
        all.put("value", String.valueOf(value));
        logEventWithParams(context, event, all);
    }

    public static void onSimpleEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    public static void reportError(Context context, String message) {
        onEventPair(context, "app_error", "message", message);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        // A null context or event drops the call silently; a null map only means the event has no
        // parameters.
        if (context == null || event == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // The bundle text is built only when debug logging is on.
        if (DebugLog.isEnabled()) DebugLog.log(TAG, event + " " + bundle);
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(event, bundle);
        } catch (Throwable e) {
            DebugLog.log(e);
        }
    }
}
