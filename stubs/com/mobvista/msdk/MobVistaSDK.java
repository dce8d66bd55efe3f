// Stand-in for the MobVista SDK (com.mobvista.msdk): holds the app's id and key once init is called and the
// app wall requests preloaded per unit id. No offers are served here.
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private Map<String, String> config;
    private final Map<String, Map<String, Object>> preloads = new HashMap<>();

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("api_key", apiKey);
        return map;
    }

    public synchronized void init(Map<String, String> config, Context context) {
        this.config = new HashMap<>(config);
    }

    /** Keeps the request (its "unit_id", "layout_type", "isPreloadImg"); there is no server to fetch offers from. */
    public synchronized void preload(Map<String, Object> request) {
        preloads.put(String.valueOf(request.get("unit_id")), new HashMap<>(request));
    }
}
