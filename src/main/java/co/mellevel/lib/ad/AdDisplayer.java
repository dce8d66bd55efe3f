/*
 * Keeps a static map from placement name to its ad config, which initAds builds through
 * AdManager.loadAdConfig. Instances made by the Builder start loading or reloading the ads of one
 * placement, filtered by include or exclude ids. The static getters return the first loaded ad of
 * a placement. initAds must run with an Activity before any getter can return an ad. A shared time
 * map limits two kinds of stat events to one batch per placement every 20 seconds, and show()
 * clears those times.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.FacebookInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDisplayer {
    /**
     * Null until initAds runs, so every static getter returns null before then.
     */
    private static HashMap<String, PlacementConfig> adCaches;
    /**
     * Holds the config name last passed to initAds, which show() reuses when it has to initialize
     * lazily.
     */
    private static String currentPlacement;
    /**
     * Keys are the placement plus "_ad_show" or "_no_ad_show", and values are the millisecond time
     * that event was last logged; every access synchronizes on this map.
     */
    private static final Map<String, Long> lastShowTimes = new HashMap<>();

    private Context context;
    private String placement;
    private boolean reload = false;
    private List<String> includeIds;
    private List<String> excludeIds;
    private boolean parallel = true;
    private boolean autoReload = false;
    private String tag;

    private AdDisplayer(Builder builder) {
        context = builder.context;
        placement = builder.placement;
        reload = builder.reload;
        includeIds = builder.includeIds;
        excludeIds = builder.excludeIds;
        parallel = builder.parallel;
        autoReload = builder.autoReload;
        tag = builder.tag;
    }

    /**
     * Starts loading ads for the configured placement, walking its ads in config order, and
     * returns quietly for a missing or disabled placement.
     */
    public void show() {
        if (adCaches == null) {
            // initAds would throw for a non-Activity context, so the method returns instead.
            if (context == null || !(context instanceof Activity)) {
                return;
            }
            // Before any initAds call currentPlacement is null, so loadAdConfig falls back to its
            // default config name.
            initAds(context, currentPlacement);
        }
        PlacementConfig config = adCaches.get(placement);
        if (config == null || !config.isEnable()) {
            return;
        }
        ArrayList<BaseAd> caches = config.getAds();
        for (BaseAd baseAd : caches) {
            baseAd.setPlacement(placement);
            // A non-empty include list takes precedence and the exclude list is then ignored; only
            // ads whose type equals an include entry go on.
            if (includeIds != null && !includeIds.isEmpty()) {
                boolean include = false;
                for (String id : includeIds) {
                    if (TextUtils.equals(baseAd.getAdType(), id)) {
                        include = true;
                        break;
                    }
                }
                if (!include) {
                    continue;
                }
            } else if (excludeIds != null && !excludeIds.isEmpty()) {
                boolean exclude = false;
                for (String id : excludeIds) {
                    if (TextUtils.equals(baseAd.getAdType(), id)) {
                        exclude = true;
                        break;
                    }
                }
                if (exclude) {
                    continue;
                }
            }
            // The mode is set on each ad that passes the filter, before the lock check, so even an
            // ad skipped as locked records the caller's mode.
            if (reload) {
                if (parallel) {
                    baseAd.setLoadMode(BaseAd.LoadMode.PARALLEL_RELOAD);
                } else {
                    baseAd.setLoadMode(BaseAd.LoadMode.SERIAL_RELOAD);
                }
            } else {
                if (parallel) {
                    baseAd.setLoadMode(BaseAd.LoadMode.PARALLEL_LOAD);
                } else {
                    baseAd.setLoadMode(BaseAd.LoadMode.SERIAL_LOAD);
                }
            }
            // When reloading, parallel mode reloads every unlocked ad, while serial mode reloads
            // only the first unlocked one and then stops the loop.
            if (reload) {
                if (baseAd.isLoadLocked()) {
                    continue;
                }
                baseAd.setLoadInfo(tag);
                baseAd.setVpn(autoReload);
                baseAd.reload();
                if (parallel) {
                    continue;
                }
                break;
            }
            // For a plain load, locked ads are skipped, and an ad already loaded or loading counts
            // as the serial candidate. For example, with A loaded and B idle, serial mode loads
            // nothing and parallel mode loads B.
            if (baseAd.isLoadLocked()) {
                continue;
            }
            if (baseAd.isLoaded() || baseAd.isLoading()) {
                if (parallel) {
                    continue;
                }
                break;
            }
            baseAd.setLoadInfo(tag);
            baseAd.setVpn(autoReload);
            baseAd.load();
            if (parallel) {
                continue;
            }
            break;
        }
        // Clearing both throttle keys lets the next lookup on this placement log its show-expected
        // and no-ad events at once instead of waiting out the 20-second window.
        synchronized (lastShowTimes) {
            lastShowTimes.remove(placement + "_no_ad_show");
            lastShowTimes.remove(placement + "_ad_show");
        }
    }

    /**
     * Collects display options; by default this is a parallel plain load with no tag, no filter
     * and no auto reload.
     */
    public static class Builder {
        private Context context;
        private String placement;
        private boolean reload = false;
        private List<String> includeIds;
        private List<String> excludeIds;
        private boolean parallel = true;
        private boolean autoReload = false;
        private String tag;

        public Builder(Context ctx) {
            context = ctx;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReload(boolean reload) {
            this.reload = reload;
            return this;
        }

        /**
         * Include ids and exclude ids are exclusive; setting include ids clears the exclude ids.
         */
        public Builder setIncludeIds(String... types) {
            // A call with no arguments changes nothing, so an earlier include list stays in place.
            if (types.length > 0) {
                excludeIds = null;
                includeIds = new ArrayList<>();
                Collections.addAll(includeIds, types);
            }
            return this;
        }

        public AdDisplayer build() {
            return new AdDisplayer(this);
        }
    }

    /**
     * Rebuilds the placement cache from the named config and registers every Du native ad with the
     * Du ad network. A null context is ignored, but a non-Activity context throws.
     */
    public static synchronized void initAds(Context ctx, String name) {
        if (ctx == null) {
            return;
        }
        if (!(ctx instanceof Activity)) {
            throw new IllegalStateException("context must be an instance of Activity");
        }
        // AdManager reuses ad objects by id across loads, so calling this again keeps ads that are
        // already loaded.
        adCaches = AdManager.getInstance(ctx).loadAdConfig(ctx, name);
        currentPlacement = name;

        JSONObject data = new JSONObject();
        JSONArray ja = new JSONArray();
        for (PlacementConfig info : adCaches.values()) {
            ArrayList<BaseAd> caches = info.getAds();
            for (BaseAd baseAd : caches) {
                baseAd.setPlacement(info.getPlacementName());
                // Only Du native ads are collected, each as an object holding its pid and its
                // fbids list.
                if (baseAd instanceof DuNativeAd) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("pid", baseAd.getAdId());
                        jo.put("fbids", ((DuNativeAd) baseAd).getAdList());

                        ja.put(jo);
                    } catch (Exception e) {
                        // A failure on one ad is counted as a stat event and only that ad is left
                        // out.
                        StatAgent.onEvent(ctx, "sdk100_du_json_exception");
                    }
                }
            }
        }
        // The Du network is initialized only when at least one Du ad was collected, with a payload
        // shaped like {"native":[{"pid":...,"fbids":[...]}]}.
        if (ja.length() > 0) {
            try {
                data.put("native", ja);
                com.duapps.ad.base.DuAdNetwork.init(ctx.getApplicationContext(), data.toString());
            } catch (JSONException e) {
                StatAgent.onEvent(ctx, "sdk100_du_json_exception");
            }
        }
    }

    public static BaseAd getAd(Context ctx, String placement, boolean logAdShow) {
        return getAdWithOptions(ctx, placement, true, logAdShow);
    }

    /**
     * Returns the first loaded ad in config order, or null when the placement is unknown or
     * nothing is loaded. triggerShow logs a throttled show-expected event before the search, and
     * logAdShow logs why each ad was unavailable when the search finds nothing.
     */
    public static BaseAd getAdWithOptions(Context ctx, String placement, boolean triggerShow, boolean logAdShow) {
        if (adCaches == null || !adCaches.containsKey(placement)) {
            return null;
        }

        if (triggerShow) {
            logShowExpected(ctx, placement);
        }
        ArrayList<BaseAd> caches = adCaches.get(placement).getAds();
        for (BaseAd baseAd : caches) {
            baseAd.setPlacement(placement);
            if (baseAd.isLoaded()) {
                return baseAd;
            }
        }
        if (logAdShow) {
            logNoAdShow(ctx, placement, caches);
        }
        return null;
    }

    /**
     * Shorthand for getAd that always logs the no-ad reasons.
     */
    public static BaseAd getReadyAd(Context ctx, String placement) {
        return getAd(ctx, placement, true);
    }

    /**
     * Logs at most one batch per placement per 20 seconds. Each ad gets one event, and its reason
     * is checked in this order: loading, cache_expired, otherwise error. For example, after a log
     * at time t, a call at t+15s logs nothing and a call at t+21s logs again.
     */
    private static void logNoAdShow(Context ctx, String placement, ArrayList<BaseAd> caches) {
        synchronized (lastShowTimes) {
            Long lastShow = lastShowTimes.get(placement + "_no_ad_show");
            if (lastShow == null || System.currentTimeMillis() - lastShow > 20000) {
                for (BaseAd baseAd : caches) {
                    baseAd.setPlacement(placement);
                    if (baseAd.isLoading()) {
                        AdHelper.logNoAdMessage(ctx, "sdk100_no_ad_show_", placement, baseAd.getAdType(), "loading");
                    } else if (baseAd.isExpired()) {
                        AdHelper.logNoAdMessage(ctx, "sdk100_no_ad_show_", placement, baseAd.getAdType(),  "cache_expired");
                    } else {
                        AdHelper.logNoAdMessage(ctx, "sdk100_no_ad_show_", placement, baseAd.getAdType(),  "error");
                    }
                }
                lastShowTimes.put(placement + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Uses the same 20-second throttle as logNoAdShow, but under its own key, so the two events
     * are limited independently.
     */
    private static void logShowExpected(Context ctx, String placement) {
        synchronized (lastShowTimes) {
            Long lastShow = lastShowTimes.get(placement + "_ad_show");
            if (lastShow == null || System.currentTimeMillis() - lastShow > 20000) {
                StatAgent.onEvent(ctx, "sdk100_show_expected_" + placement);
                lastShowTimes.put(placement + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Matches on the ad's type rather than its ad id and requires the ad to be loaded;
     * HomeAdActivity calls it with "full_home".
     */
    public static BaseAd getAdByPlacementAndId(String placement, String id) {
        if (adCaches == null || !adCaches.containsKey(placement)) {
            return null;
        }

        ArrayList<BaseAd> caches = adCaches.get(placement).getAds();
        for (BaseAd baseAd : caches) {
            baseAd.setPlacement(placement);
            if (TextUtils.equals(id, baseAd.getAdType()) && baseAd.isLoaded()) {
                return baseAd;
            }
        }
        return null;
    }

    /**
     * Returns the placement's ad list with the placement set on each ad, or null when
     * uninitialized or unknown.
     */
    public static List<BaseAd> getAds(String placement) {
        ArrayList<BaseAd> caches = null;
        if (adCaches != null && adCaches.containsKey(placement)) {
            caches = adCaches.get(placement).getAds();
            for (BaseAd baseAd : caches) {
                baseAd.setPlacement(placement);
            }
        }
        return caches;
    }

    /**
     * Releases an ad that AdManager dropped from a placement in its ratio split: AdMob native ads
     * and Facebook interstitials are destroyed, and other types are left untouched.
     */
    static void forceReload(BaseAd baseAd) {
        if (baseAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd) baseAd).destroyAd(true);
        } else if (baseAd instanceof FacebookInterstitialAd) {
            ((FacebookInterstitialAd) baseAd).destroy();
        }
    }
}
