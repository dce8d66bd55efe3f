/*
 * Wraps a Facebook ads SDK interstitial as a BaseAd. load() starts a request and logs it. The
 * inner FacebookListener updates the loading, opened, loadedTime and failCount state and forwards
 * events to the AdEventListener. Final failures store the error time for isLoadLocked and hand
 * over to loadNextSerial. Requests are made only when enabledByConfig was true at construction;
 * otherwise load passes straight to the next serial ad. isExpired gives these ads a 30-minute
 * window when none is set, and destroy() releases the SDK object.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookInterstitialAd extends BaseAd {
    private String adUnitId;  // 全屏广告 id
    /**
     * Fixed at construction from AdHelper.isFacebookInstalled and not re-read afterwards.
     */
    private boolean enabledByConfig;
    /**
     * When true, dismissal starts a new load.
     */
    private boolean reloadAfterClose;
    private InterstitialAd interstitialAd;
    private boolean loading = false;
    /**
     * Retries used in the current load cycle; reset only by a successful load.
     */
    private int failCount = 0;
    /**
     * Set when the ad is displayed and cleared on dismissal; while set, load returns at once and
     * isLoaded reports true.
     */
    private boolean opened = false;

    public FacebookInterstitialAd(Context context, String adUnitId, boolean reloadAfterClose) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.enabledByConfig = AdHelper.isFacebookInstalled(context);
        this.reloadAfterClose = reloadAfterClose;
        createAd();
    }

    /**
     * Builds the SDK interstitial for the ad id with its own listener and resets load state; only
     * the constructor calls it, so the object is never rebuilt.
     */
    private void createAd() {
        interstitialAd = new InterstitialAd(context, adUnitId);
        interstitialAd.setAdListener(new FacebookListener());

        loading = false;
        loadedTime = 0;
        loadStartTime = 0;
    }

    @Override
    public String getAdType() {
        return "full_fb";
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public void load() {
        // No request is made while the ad is showing.
        if (opened) return;

        if (enabledByConfig) {
            try {
                loading = true;
                // A listener must be set after load() to receive this request's callbacks.
                listener = null;
                interstitialAd.loadAd();
                AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
                HashMap<String, String> map = new HashMap<>();
                map.put("country", AdHelper.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                AdHelper.recordDailyAdLoad(context);
                loadStartTime = System.currentTimeMillis();
                // Zeroing loadedTime keeps isExpired from judging the old load while this request
                // runs.
                loadedTime = 0;
            } catch (Exception e) {
                // An exception is reported only when it carries a message, and no serial handover
                // follows.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }
                loading = false;
            }
        } else {
            // A disabled ad never requests and immediately lets the serial chain try the next ad.
            loadNextSerial();
        }
    }

    private class FacebookListener implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // The impression statistic is not sent here; onLoggingImpression sends it.
            opened = true;
            // AdManager.initialized is true from display until dismissal.
            AdManager.initialized = true;
            if (listener != null) listener.onAdShown();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            loadedTime = 0;
            opened = false;
            AdManager.initialized = false;
            reportClose(FacebookInterstitialAd.this);
            if (listener != null) listener.onAdClosed();
            // onAdReloading reaches the current listener before load() clears it.
            if (reloadAfterClose) {
                if (listener != null) {
                    listener.onAdReloading(FacebookInterstitialAd.this);
                }
                load();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            reportLoadFailed(FacebookInterstitialAd.this, adError.getErrorCode());
            // Only the network error code gets one retry per load cycle; a failed retry falls
            // through as final without a stored timestamp.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (failCount < 1) {
                    failCount++;
                    load();
                    return;
                }
            } else {
                // Other codes store the current time under "<adId>/<code>", which isLoadLocked
                // checks for four specific codes.
                AdHelper.getPrefs(context)
                        .edit()
                        .putLong(getAdId() + "/" + adError.getErrorCode(), System.currentTimeMillis())
                        .apply();
            }
            loading = false;
            if (listener != null) listener.onAdLoadFailed();

            loadNextSerial();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loadedTime = System.currentTimeMillis();
            // Example: a start at 2000 and a load at 8000 give 6000 ms, reported for US as "<=6s".
            reportLoaded(FacebookInterstitialAd.this, loadedTime - loadStartTime);
            failCount = 0;
            loading = false;
            if (listener != null) listener.onAdLoaded();
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookInterstitialAd.this);
            if (listener != null) listener.onAdClicked();

        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The show statistic for this source comes from the SDK's impression-logging callback.
            reportImpression(FacebookInterstitialAd.this);
        }
    }

    @Override
    public boolean show() {
        boolean success = false;
        // isLoaded includes the expiry check, so an expired ad is not shown; an SDK exception is
        // reported and yields false.
        if (isLoaded()) {
            try {
                interstitialAd.show();
                success = true;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
            }
        }
        return success;
    }

    @Override
    public boolean isLoaded() {
        // && binds tighter than ||, so a showing ad counts as loaded even past its window.
        return opened || (interstitialAd != null && interstitialAd.isAdLoaded()) && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Same as load(): the existing SDK object is reused.
        load();
    }

    @Override
    public boolean isLoadLocked() {
        JSONObject config = RemoteConfigManager
                .getFirebaseConfig("ad_load_error_limits");
        // Missing config or a missing "facebook" object means the ad is not locked.
        if (config == null) return false;
        JSONObject adErrorLimit = config.optJSONObject("facebook");
        if (adErrorLimit == null) return false;

        // Each of the four checks pairs a limit with a stamp that onError stored under the ad id
        // plus a code suffix; the first window still open returns true.
        int lockTimeSecs1 = adErrorLimit
                .optInt("lock_secs_frequent_load", 0);
        long loadedTime1 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/1002", 0L);
        long currentTime1 = System.currentTimeMillis();
        // Example: a 300 s limit and a stamp 100 s old give 100 < 300, so the ad is locked; a
        // missing stamp reads 0 and does not lock.
        if ((currentTime1 - loadedTime1) / 1000 < lockTimeSecs1) {
            return true;
        }

        int lockTimeSecs2 = adErrorLimit
                .optInt("lock_secs_server_error", 0);
        long loadedTime2 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/2000", 0L);
        long currentTime2 = System.currentTimeMillis();
        if ((currentTime2 - loadedTime2) / 1000 < lockTimeSecs2) {
            return true;
        }

        int lockTimeSecs3 = adErrorLimit
                .optInt("lock_secs_no_fill",0);
        long loadedTime3 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/1001", 0L);
        long currentTime3 = System.currentTimeMillis();
        if ((currentTime3 - loadedTime3) / 1000 < lockTimeSecs3) {
            return true;
        }

        int lockTimeSecs4 = adErrorLimit
                .optInt("lock_secs_internal_error", 0);
        long loadedTime4 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/2001", 0L);
        long currentTime4 = System.currentTimeMillis();
        if ((currentTime4 - loadedTime4) / 1000 < lockTimeSecs4) {
            return true;
        }
        return false;
    }

    public void destroy() {
        if (interstitialAd != null) {
            // Releases the SDK interstitial's resources.
            interstitialAd.destroy();
        }
    }

}
