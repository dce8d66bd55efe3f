/*
 * Builds per-placement ad lists from a remote JSON config and keeps one ad object per resolved ad
 * id across rebuilds. init reads SDK keys from manifest meta-data to start the MobVista and CT
 * SDKs, stores the first launch time in shared preferences and sets analytics user properties.
 * loadAdConfig then uses that time to choose fresh-user ids, and a per-process random bucket to
 * choose mix ids and split traffic between ads. The prefs name and key set through initWithKeys
 * are the ones later loads read, so they should be set before the first load.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.AdmobInterstitialAd;
import co.mellevel.lib.ad.interstitial.FacebookInterstitialAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.CtNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeAppAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.StatReporter;

import com.pridefen.ads.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    private static AdManager instance;
    /**
     * Set by loadAdConfig, and read by getPlacementNames during the same load.
     */
    private static JSONObject remoteConfig;
    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";
    /**
     * Rewritten on every loadAdConfig from the age of the first launch.
     */
    public static String userType = "newUser";
    /**
     * Keyed by resolved id and shared by all placements and all loads, so one id used in two
     * placements yields a single object.
     */
    static HashMap<String, BaseAd> adCache = new HashMap<>();
    private static int randomBucket = 0;
    public static boolean initialized = false;

    static {
        // Drawn once per class load in the range 0 to 99; every percentage in the config is
        // compared with it, so the process keeps the same mix and ratio choices.
        randomBucket = new Random(System.currentTimeMillis()).nextInt(100);
    }

    /**
     * Lazily runs init with the default keys when no instance exists yet.
     */
    static AdManager getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public static void init(Context context) {
        initWithKeys(context, null, null);
    }

    /**
     * A null or empty name keeps the current value. Each call reruns SDK setup and analytics
     * properties even when the instance already exists.
     */
    public static void initWithKeys(Context context, String pName, String firstLaunchTimeKey) {
        if (!TextUtils.isEmpty(pName)) {
            prefsName = pName;
        }
        if (!TextUtils.isEmpty(firstLaunchTimeKey)) {
            firstLaunchKey = firstLaunchTimeKey;
        }

        if (instance == null) {
            instance = new AdManager();
        }

        Context appCtx = context.getApplicationContext();

        String appId = AdHelper.getMetaData(appCtx, "mob_vista_app_id");
        String apiKey = AdHelper.getMetaData(appCtx, "mob_vista_api_key");
        // MobVista starts only when both the app id and the api key meta-data are present.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apiKey)) {
            MobVistaConstans.INIT_UA_IN = false;
            MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
            Map<String, String> map = sdk.getMVConfigurationMap(appId, apiKey);
            sdk.init(map, appCtx);
        }

        String slotId = AdHelper.getMetaData(appCtx, "ct_native_slot_id");
        if (!TextUtils.isEmpty(slotId)) {
            CTService.init(appCtx, slotId);
        }

        // Zero means no time is stored yet, so the first run stores the current time and later
        // runs keep that first value.
        long firstLaunchTime = appCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(firstLaunchKey, 0);
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            appCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(firstLaunchKey, firstLaunchTime).apply();
        }
        // A user counts as new for four days after first launch: 4*24*3600*1000 = 345,600,000 ms,
        // which still fits in an int.
        boolean newUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 3600 * 1000;
        if (newUser) {
            FirebaseAnalytics.getInstance(appCtx).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(appCtx).setUserProperty("ad_user", "old");
        }
        FirebaseAnalytics.getInstance(appCtx).setUserProperty("version_code", String.valueOf(StatReporter.getVersionCode(appCtx)));
        FirebaseAnalytics.getInstance(appCtx).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }

    private ArrayList<String> getPlacementNames() {
        return collectKeys(remoteConfig.optJSONObject("ad_placement"));
    }

    /**
     * Returns an empty map when the config or either of its sections is missing. A placement is
     * added only when its config array is non-empty, and an error inside one placement still
     * stores the ads gathered for it so far.
     */
    HashMap<String, PlacementConfig> loadAdConfig(Context context, String configName) {
        // If no time is stored, this reads 0, the age is the whole clock value, and the user
        // counts as old.
        long firstLaunchTime = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(firstLaunchKey, 0);
        boolean freshUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 3600 * 1000;
        userType = freshUser ? "newUser" : "oldUser";

        HashMap<String, PlacementConfig> placementConfigs = new HashMap<>();

        // An empty name falls back to the key_ad_config meta-data and then to com_config; the JSON
        // is looked up under the name plus ".default".
        if (TextUtils.isEmpty(configName)) {
            String name = AdHelper.getMetaData(context, "key_ad_config");
            configName = TextUtils.isEmpty(name) ? "com_config" : name;
        }
        remoteConfig = RemoteConfigManager.getConfigJson(configName + ".default");
        if (remoteConfig == null) {
            StatAgent.onEvent(context, "sdk101_remote_config_json_empty");
            return placementConfigs;
        }

        JSONObject placementJson = remoteConfig.optJSONObject("ad_placement");
        JSONObject adsJson = remoteConfig.optJSONObject("id_config");
        if (placementJson == null || adsJson == null) {
            return placementConfigs;
        }
        for (String placement : getPlacementNames()) {
            JSONObject jsonObject = placementJson.optJSONObject(placement);
            if (jsonObject == null) {
                continue;
            }
            ArrayList<BaseAd> caches = new ArrayList<>();
            PlacementConfig config = new PlacementConfig();
            config.setPlacementName(placement);
            config.setEnable(jsonObject.optBoolean("enable", true));
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("config");
                boolean autoReload = jsonObject.optBoolean("auto_reload", false);
                if (jsonArray == null || jsonArray.length() == 0) {
                    continue;
                }
                // Running sum of placement_ratio over this placement's split ads. It becomes -1
                // once one of them claims the bucket, so the remaining split ads are skipped.
                int ratio = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject adJson = adsJson.optJSONObject(jsonArray.getString(i));
                    if (adJson == null) {
                        continue;
                    }
                    String adType = adJson.optString("type");
                    String id = adJson.optString("id");
                    String freshId = adJson.optString("fresh_id");
                    String mixId = adJson.optString("mix_id");
                    String mixFreshId = adJson.optString("mix_fresh_id");
                    int mixRatio = adJson.optInt("mix_ratio", 0);
                    int expireMins = adJson.optInt("cached_mins", -1);
                    // users in the mix share use the mix ids in place of the regular ones
                    if (randomBucket < mixRatio && !TextUtils.isEmpty(mixId)) {
                        id = mixId;
                        // The fresh id is replaced too. With mix_ratio 30, buckets 0 to 29 take
                        // mix_id, and a fresh user there gets mix_fresh_id, or mix_id when that is
                        // empty.
                        freshId = TextUtils.isEmpty(mixFreshId) ? mixId : mixFreshId;
                    }
                    // The fresh-user choice runs after the mix choice and overrides it.
                    if (freshUser && !TextUtils.isEmpty(freshId)) {
                        id = freshId;
                    }
                    // Ads whose ratio is not 100 split the bucket range in config order. With
                    // ratios 40 and 60 and bucket 55, the first reaches 40, and since 55 >= 40 it
                    // is dropped. The second reaches 100, 55 < 100, so it is used. Ads with ratio
                    // 100 are always kept.
                    int placementRatio = adJson.optInt("placement_ratio", 100);
                    if (placementRatio != 100) {
                        if (ratio == -1) {
                            continue;
                        }
                        ratio += placementRatio;
                        if (randomBucket >= ratio) {
                            // The dropped ad leaves the shared cache, so a later load that picks
                            // it creates a new object.
                            BaseAd ad = adCache.remove(id);
                            if (ad != null) {
                                AdDisplayer.forceReload(ad);
                            }
                            continue;
                        } else {
                            ratio = -1;
                        }
                    }
                    BaseAd baseAd = null;
                    // Each type reuses the cached object for this id and only creates and caches
                    // one on a miss. The autoReload and retry flags therefore apply only at
                    // creation. Unknown types give no ad.
                    switch (adType) {
                        case "full_fb":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new FacebookInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_home":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new HomeInterstitialAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_admob":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AdmobInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_home":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new HomeAppAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_fb":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                boolean doRetry = adJson.optBoolean("need_retry_for_error", true);
                                baseAd = new FacebookNativeAd(context, id, doRetry);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_du":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                // A non-numeric id makes Integer.valueOf throw, which ends this
                                // placement's loop in the catch below.
                                baseAd = new DuNativeAd(context, Integer.valueOf(id));
                                ((DuNativeAd) baseAd).setAdList(adJson.optJSONArray("fbids"));
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_advanced_admob":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AdmobNativeAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_ct":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new CtNativeAd(context, id);
                                adCache.put(id, baseAd);
                            }
                        default:
                            break;
                    }
                    if (baseAd != null) {
                        // Expiry and placement are set again on every load, so an ad shared by
                        // several placements carries the values of the last one processed.
                        baseAd.setExpireMinutes(expireMins);
                        baseAd.setPlacement(placement);
                        caches.add(baseAd);
                    }
                }
            } catch (Exception e) {
                // Any error, such as a non-string entry in the config array, stops this
                // placement's loop early; the ads gathered so far are still stored below.
                StatAgent.onEvent(context, "sdk100_ad_config_json_exception");
            }
            config.setAds(caches);

            placementConfigs.put(placement, config);
        }

        return placementConfigs;
    }

    private BaseAd getCachedAd(String id) {
        return adCache.get(id);
    }

    /**
     * Returns an empty list for a null object.
     */
    private ArrayList<String> collectKeys(JSONObject jsonObject) {
        ArrayList<String> keys = new ArrayList<>();
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
        }
        return keys;
    }
}
