// Stand-in for the CT ad SDK core (not served): tracking urls per preloaded ad id (CT's server fills it; none here).
package com.pridefen.ads.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AdTrackConfig {
    private static AdTrackConfig instance;

    public final Map<String, TrackEntry> entries = new HashMap<>();

    public static synchronized AdTrackConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdTrackConfig();
        }
        return instance;
    }

    public static class TrackEntry {
        public String successUrl;
        public String failUrl;
    }
}
