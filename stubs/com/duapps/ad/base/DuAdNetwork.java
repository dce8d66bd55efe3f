// Stand-in for the DU ad SDK (com.duapps.ad.base), not served here: init takes the app's placements as JSON
// {"native":[{"pid":..,"fbids":[..]}]}; only a pid given here can load (see com.duapps.ad.DuNativeAd).
package com.duapps.ad.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class DuAdNetwork {
    private static final Set<Integer> pids = new HashSet<>();

    public static synchronized void init(Context context, String config) {
        try {
            JSONArray placements = new JSONObject(config).optJSONArray("native");
            for (int i = 0; placements != null && i < placements.length(); i++) {
                pids.add(placements.getJSONObject(i).getInt("pid"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad DU config: " + config, e);
        }
    }

    public static synchronized boolean isInitialized(int pid) {
        return pids.contains(pid);
    }
}
