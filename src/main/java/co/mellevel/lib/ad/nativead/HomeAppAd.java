/*
 * Serves a house ad drawn from the remote "home_ad_config" JSON. A single-thread executor filters
 * out entries whose app is installed or whose content has reached its show cap, then picks one by
 * weighted random "ratio" and copies its fields. The icon and image are then decoded from the
 * cache directory or downloaded. bindView routes clicks on the root and on every descendant to one
 * handler, which opens the installed app, a URL, the track URL or the Play Store and reports click
 * statistics. Showing counts views per content id in "ad.prefs", and a daily stamp older than 24
 * hours makes the next load clear that prefs file. The executor is shut down 10 s after each load
 * task unless another task starts first.
 */
package co.mellevel.lib.ad.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAppAd extends NativeAdBase {

    /**
     * -1 means no layout type; it is reported in statistics only for HomeInterstitialAd.
     */
    public int layoutType;
    private String contentId;
    /**
     * Overwritten by each entry scanned in the filter loop, so afterwards it holds the last
     * scanned entry's value; resetState puts it back to 2.
     */
    private int showTimes = 2;
    private String adId;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed this ad.
     */
    private Handler handler;
    private String pkgName;
    private String clickUrl;
    private String iconName;
    private String imageName;

    private volatile boolean loading = false;
    /**
     * Set once an entry has been drawn. load() returns early while it is true, so a new draw needs
     * reload(), which resets it.
     */
    private volatile boolean dataReady = false;

    private final Object lock = new Object();
    private ExecutorService executor;

    private View adView;
    private boolean disabled = false;

    private boolean useTrackUrl = true;
    /**
     * Guarded by lock together with loadAdInBackground, so shutting down the executor cannot
     * interleave with a submission. The next load creates a new executor.
     */
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                    executor = null;
                }
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With neither a package nor a URL, the click is ignored and no statistics are sent.
            if (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(clickUrl)) {
                // no need to handle click
            } else {
                if (!TextUtils.isEmpty(pkgName) && AdHelper.isAppInstalled(context, pkgName)) {
                    // 打开已安装的app
                    Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                    if (appIntent != null) {
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(appIntent);
                    }
                } else {
                    // Without a package name, the click URL is opened directly in a view intent.
                    if (TextUtils.isEmpty(pkgName)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // Stores the click time and the content id under the package name before
                        // leaving the app.
                        AdHelper.getPrefs(context).edit()
                                .putLong(pkgName, System.currentTimeMillis())
                                .putString(pkgName + "_id", contentId)
                                .apply();

                        if (useTrackUrl) {
                            AdHelper.openUrl(context, clickUrl);
                        } else {
                            // 没有app的情况下，进入到google play商店
                            AdHelper.openPlayStore(context, pkgName);
                        }
                    }
                }
                reportClick(HomeAppAd.this);
                Map<String, String> map = new HashMap<>();
                map.put("placement", getPlacement());
                map.put("content_id", contentId);
                map.put("stat", getPlacement() + "/" + contentId);
                // For example, meta-data "home_app_type" of "abc" turns the event name into
                // "sdkabc_home_app_click".
                if (HomeAppAd.this instanceof HomeInterstitialAd && layoutType != -1) {
                    map.put("layout_type", String.valueOf(layoutType));
                }
                String type = AdHelper.getMetaData(context, "home_app_type");
                String eventName;
                if (!TextUtils.isEmpty(type)) {
                    eventName = "sdk1011_home_app_click".replace("1011", type);
                } else {
                    eventName = "sdk1011_home_app_click";
                }
                StatAgent.onEvent(context, eventName, map);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        }
    };

    public HomeAppAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        handler = new Handler();
        resetState();
    }

    @Override
    public void bindView(View adView) {
        // The root gets the click listener directly; descendants are wired through touch
        // listeners, then one show is recorded.
        this.adView = adView;
        this.adView.setOnClickListener(clickListener);
        attachTouchListeners(this.adView);
        reportShown();
    }

    private void reportShown() {
        reportImpression(this);
        Map<String, String> map = new HashMap<>();
        map.put("placement", getPlacement());
        map.put("content_id", contentId);
        map.put("stat", getPlacement() + "/" + contentId);
        if (this instanceof HomeInterstitialAd && layoutType != -1) {
            map.put("layout_type", String.valueOf(layoutType));
        }
        String eventName;
        String type = AdHelper.getMetaData(context, "home_app_type");
        if (!TextUtils.isEmpty(type)) {
            eventName = "sdk1011_home_app_show".replace("1011", type);
        } else {
            eventName = "sdk1011_home_app_show";
        }
        StatAgent.onEvent(context, eventName, map);

        // Without a content id the show is logged but not counted against any cap.
        if (TextUtils.isEmpty(contentId)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
        long lastShowTime = prefs.getLong("pref_home_ad_show_time", 0L);
        // If content "a" has been shown once, showCount becomes 2. When the daily stamp is older
        // than 24 hours it is renewed with the count; otherwise only the count is written. Counts
        // are reset by the prefs clear in the next load, not here.
        int showCount = prefs.getInt(contentId, 0) + 1;
        if (System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000L) {
            prefs.edit().putLong("pref_home_ad_show_time", System.currentTimeMillis()).putInt(contentId, showCount).apply();
        } else {
            prefs.edit().putInt(contentId, showCount).apply();
        }
    }

    /**
     * contentId is deliberately kept, so the next draw can skip the ad that was just shown.
     */
    private void resetState() {
        pkgName = null;
        iconName = null;
        imageName = null;
        description = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        ctaText = null;
        clickUrl = null;
        loading = false;
        dataReady = false;
        title = null;
        iconListener = null;
        imageListener = null;
        imageLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        if (this instanceof HomeInterstitialAd) {
            listener = null;    // a full screen ad's listener is for one show; a native ad's caller keeps its own
        }
        showTimes = 2;
        useTrackUrl = true;
    }

    /**
     * Recurses through the whole view tree. The root is skipped because bindView already set its
     * click listener. Each descendant gets the ad click listener on its first touch-down, and
     * returning false lets the view handle the touch normally.
     */
    private void attachTouchListeners(View componentView) {
        if (componentView instanceof ViewGroup) {
            int count = ((ViewGroup) componentView).getChildCount();
            for (int i = 0; i < count; i++) {
                attachTouchListeners(((ViewGroup) componentView).getChildAt(i));
            }
        }

        if (componentView != adView) {
            componentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // when a component is touched, route its clicks to the ad click listener
                            v.setOnClickListener(clickListener);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Undoes attachTouchListeners: each descendant gets a no-op touch listener and loses its click
     * listener.
     */
    private void detachTouchListeners(View componentView) {
        if (componentView instanceof ViewGroup) {
            int count = ((ViewGroup) componentView).getChildCount();
            for (int i = 0; i < count; i++) {
                detachTouchListeners(((ViewGroup) componentView).getChildAt(i));
            }
        }

        if (componentView != adView) {
            componentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            componentView.setOnClickListener(null);
        }
    }

    @Override
    public void unbindView() {
        if (adView != null) {
            adView.setOnClickListener(null);
            detachTouchListeners(adView);
            adView = null;
        }
    }

    @Override
    public void reload() {
        if (!disabled) {
            resetState();
            load();
        }
    }

    public void setOpened(boolean opened) {
        AdManager.initialized = opened;
    }

    /**
     * Only unbinds the view; the executor is left for cleanupTask to shut down.
     */
    public void destroy() {
        unbindView();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        AdManager.initialized = disabled;
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        // An ad already drawn, or a disabled one, returns without logging a load.
        if (disabled || dataReady) {
            return;
        }
        // Set before the task is queued and cleared by the background task once the draw ends.
        loading = true;
        loadAdInBackground();
        AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
        Map<String, String> map = new HashMap<>();
        map.put("country", AdHelper.getCountryCode(context));
        StatAgent.onEvent(context, "sdk100_ad_user", map);
        AdHelper.recordDailyAdLoad(context);
    }

    private void loadAdInBackground() {
        synchronized (lock) {
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancels a shutdown still pending from an earlier load, so the executor stays
                    // alive for this task.
                    handler.removeCallbacks(cleanupTask);

                    SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long frequentTime = prefs.getLong("pref_home_ad_show_time", 0L);
                    // A missing stamp reads as 0, so the first load also clears the file, wiping
                    // every show count together with the stamp.
                    if (System.currentTimeMillis() - frequentTime > 24 * 60 * 60 * 1000L) {
                        prefs.edit().clear().apply();
                    }

                    JSONObject jsonObject = RemoteConfigManager.getFirebaseConfig("home_ad_config");
                    if (jsonObject != null) {
                        try {
                            // Stale cached pictures are pruned before the draw.
                            cleanCachedImages(jsonObject);

                            JSONArray array;
                            String key = getPlacement();
                            // A placement-specific array is preferred; otherwise "home_ad" is
                            // used. A missing array makes getJSONArray throw, which ends the load
                            // in the catch.
                            if (!TextUtils.isEmpty(key) && jsonObject.has(key)) {
                                array = jsonObject.getJSONArray(key);
                            } else {
                                array = jsonObject.getJSONArray("home_ad");
                            }

                            JSONArray usefulAdArray = new JSONArray();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject adJson = array.getJSONObject(i);
                                String pkg = adJson.optString("app_pkg_name");
                                if (!TextUtils.isEmpty(pkg) && AdHelper.isAppInstalled(context, pkg)) {
                                    continue;
                                }

                                String id = adJson.optString("content_id");
                                showTimes = adJson.optInt("show_times", 2);
                                // Entries with no content id are always eligible. With show_times
                                // 3, a count of 2 keeps the entry and a count of 3 drops it.
                                if (TextUtils.isEmpty(id) || prefs.getInt(id, 0) < showTimes) {
                                    usefulAdArray.put(adJson);
                                }
                            }
                            // Nothing eligible: loading is cleared and cleanup is scheduled, but
                            // the listener is not told.
                            if (usefulAdArray.length() == 0) {
                                loading = false;
                                handler.postDelayed(cleanupTask, 10 * 1000);
                                return;
                            }

                            int totalRatio = 0;
                            JSONArray calculateArray = new JSONArray();
                            // the ad currently held is left out of the draw
                            for (int i = 0; i < usefulAdArray.length(); i++) {
                                JSONObject json = usefulAdArray.getJSONObject(i);
                                // If the current ad is the only eligible entry, nothing is drawn
                                // and dataReady stays false.
                                if (TextUtils.equals(contentId, json.optString("content_id"))) {
                                    continue;
                                }

                                totalRatio += json.optInt("ratio", 100);
                                calculateArray.put(json);
                            }

                            Random random = new Random(System.currentTimeMillis());
                            int currentRatio = 0;
                            // Weighted pick: ratios 100 and 300 give a total of 400, so draws 0 to
                            // 99 select the first entry and 100 to 399 the second. Entries with
                            // ratio 0 are never chosen, and when every ratio is 0 nothing is
                            // picked.
                            int randomRatio = totalRatio <= 0 ? 0 : random.nextInt(totalRatio);
                            for (int i = 0; i < calculateArray.length(); i++) {
                                JSONObject adJson = calculateArray.getJSONObject(i);
                                int ratio = adJson.optInt("ratio", 100);
                                currentRatio += ratio;
                                if (randomRatio < currentRatio) {
                                    parseAd(adJson);
                                    // Set before the picture loads are posted. The cast needs an
                                    // Activity context; any other context throws, and the catch
                                    // sets dataReady back to false.
                                    dataReady = true;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadHomeIcon();
                                            loadBigImage();
                                        }
                                    });
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // the load ends without an ad, and a later load may draw again
                            dataReady = false;
                        }
                    }
                    // Cleared once the draw ends, possibly before the pictures arrive; isLoaded
                    // waits for them separately.
                    loading = false;
                    handler.postDelayed(cleanupTask, 10 * 1000);
                }
            });
        }
    }

    /**
     * optString yields "" for absent keys, so every field from the previous ad is overwritten.
     */
    private void parseAd(JSONObject adJson) {
        pkgName = adJson.optString("app_pkg_name");
        iconName = adJson.optString("icon_name");
        imageName = adJson.optString("image_name");
        title = adJson.optString("ad_name");
        description = adJson.optString("ad_desc");
        iconUrl = adJson.optString("icon_url");
        imageUrl = adJson.optString("image_url");
        ctaText = adJson.optString("action");
        clickUrl = adJson.optString("ad_click");
        contentId = adJson.optString("content_id");
        layoutType = adJson.optInt("layout_type", -1);
        useTrackUrl = adJson.optBoolean("use_track_url", true);
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        boolean isLoaded;
        // Disabled counts as loaded. A non-interstitial ad with only an image narrower than 0.85
        // of its height, for example 600x800 giving 0.75, is rejected. Otherwise the ad is loaded
        // when it has been drawn and every picture that has a URL has finished loading. Each call
        // that finds it ready logs an event unless the stored "last_home_ad_loaded" time is today.
        if (disabled) {
            isLoaded = true;
        } else if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            isLoaded = false;
        } else if (!(this instanceof HomeInterstitialAd)
                && TextUtils.isEmpty(iconUrl) && imageLoaded && imageBitmap != null
                && (float) imageBitmap.getWidth() / (float) imageBitmap.getHeight() < 0.85f) {
            isLoaded = false;
        } else {
            isLoaded = dataReady
                    && (TextUtils.isEmpty(imageUrl) || imageLoaded)
                    && (TextUtils.isEmpty(iconUrl) || iconLoaded);

            if (isLoaded) {
                if (!DateUtils.isToday(AdHelper.getPrefs(context).getLong("last_home_ad_loaded", 0L))) {
                    StatAgent.onEvent(context, "sdk101_home_app_ready_to_show");
                }
            }
        }
        return isLoaded;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void loadHomeIcon() {
        // Both a file name and a URL are needed. A cached file under cacheDir/pic/ is decoded
        // directly; otherwise the picture is downloaded to that path.
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String dir = context.getCacheDir().getPath() + "/pic/";
        String path = dir + iconName;
        File file = new File(path);
        if (file.exists()) {
            iconLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(path);
        } else {
            new File(dir).mkdirs();
            loadIcon(path);
            // Registered after the download starts, so a failure without an external listener
            // still resets the state.
            ensureCallback();
        }
    }

    /**
     * A failed icon or image ends the load: the state is reset for the next load, and the listener is told once.
     */
    void onPictureLoadFailed() {
        // Captured first, because resetState clears the listener of a HomeInterstitialAd.
        AdEventListener failedListener = listener;
        if (dataReady) {
            resetState();
            if (failedListener != null) {
                failedListener.onAdLoadFailed();
            }
        }
    }

    private synchronized void ensureCallback() {
        // without an external listener, a failed load still resets the state
        if (listener == null) {
            listener = new AdListener() {
                @Override
                public void onAdLoadFailed() {
                    super.onAdLoadFailed();
                    resetState();
                }
            };
        }
    }

    private void loadBigImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String dir = context.getCacheDir().getPath() + "/pic/";
        String path = dir + imageName;
        File file = new File(path);
        // Decoding a large cached image can run out of memory; that case leaves imageLoaded false
        // and logs the file name.
        if (file.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(path);
                imageLoaded = true;
            } catch (OutOfMemoryError e) {
                imageLoaded = false;
                StatAgent.onEvent(context, "load_big_image_file_exception", imageName);
            }
        } else {
            new File(dir).mkdirs();
            loadImage(path);
            ensureCallback();
        }
    }

    /**
     * Collects the entries from every array in the config, keeps the picture names of entries
     * whose app is not installed, and deletes each file in the pic directory whose name contains
     * none of them. Matching is by substring, so a kept "icon1.png" also keeps "oldicon1.png".
     * When nothing is kept, every cached file is removed.
     */
    private void cleanCachedImages(JSONObject jsonObject) {
        JSONArray all = new JSONArray();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            JSONArray array = jsonObject.optJSONArray(iterator.next());
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        all.put(array.get(i));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }
        }
        // A missing or empty directory leaves nothing to prune.
        File[] files = new File(context.getCacheDir().getPath() + "/pic/").listFiles();
        List<String> pics = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (int i = 0; i < all.length(); i++) {
                try {
                    JSONObject adJson = all.getJSONObject(i);
                    String pkg = adJson.optString("app_pkg_name");
                    if (TextUtils.isEmpty(pkg) || !AdHelper.isAppInstalled(context, pkg)) {
                        String iconName = adJson.optString("icon_name");
                        String imageName = adJson.optString("image_name");
                        if (!TextUtils.isEmpty(iconName) && pics.indexOf(iconName) == -1) {
                            pics.add(iconName);
                        }
                        if (!TextUtils.isEmpty(imageName) && pics.indexOf(imageName) == -1) {
                            pics.add(imageName);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            for (File file : files) {
                boolean isValid = false;
                String name = file.getName();
                for (String pic : pics) {
                    if (name.contains(pic)) {
                        isValid = true;
                        break;
                    }
                }
                if (!isValid) {
                    file.delete();
                }
            }
        }
    }
}
