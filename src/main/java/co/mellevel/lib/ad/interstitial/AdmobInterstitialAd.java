/*
 * Wraps a Google Mobile Ads interstitial as a BaseAd. load() and reload() start requests and log
 * statistics. The inner AdmobListener receives SDK callbacks, updates the shared loading, opened,
 * loadedTime and failCount state, fires the AdEventListener, and on a final failure calls
 * loadNextSerial. Failures with codes other than invalid request or network error are stored by
 * timestamp, and isLoadLocked compares those timestamps against remote-config limits. load()
 * clears the listener, so a caller must set it after calling load().
 */
package co.mellevel.lib.ad.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdmobInterstitialAd extends BaseAd {
    private String adUnitId;  // 全屏广告 id
    /**
     * When true, onAdClosed starts a new load after the ad is dismissed.
     */
    private boolean reloadAfterClose;
    private InterstitialAd interstitialAd;
    private boolean loading = false;
    /**
     * Retries already used in the current load cycle; reset only by a successful load.
     */
    private int failCount = 0;
    /**
     * Set by the opened callback and cleared by the close callback; while set, load and reload
     * return at once and isLoaded reports true.
     */
    private boolean opened = false;

    public AdmobInterstitialAd(Context context, String adUnitId, boolean reloadAfterClose) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.reloadAfterClose = reloadAfterClose;
        createAd();
    }

    /**
     * Each call builds a new SDK interstitial with its own AdmobListener, dropping any ad loaded
     * into the previous object.
     */
    private void createAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdmobListener());

        loading = false;
        loadedTime = 0;
        loadStartTime = 0;
    }

    @Override
    public String getAdType() {
        return "full_admob";
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        // No request is made while the ad is on screen.
        if (opened) return;

        // An expired ad's SDK object is replaced before requesting, so the stale ad is not kept.
        if (isExpired()) {
            createAd();
        }

        try {
            loading = true;
            // Callbacks for this request reach only a listener set after load() returns.
            listener = null;
            interstitialAd.loadAd(new AdRequest.Builder().build());
            String str = getLoadInfo();
            if (TextUtils.isEmpty(str)) {
                AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
            } else {
                Map<String, String> map = new HashMap<>();
                // The VPN flag picks the suffix, e.g. load info "home" becomes "home_admob_vpn" or
                // "home_admob_normal".
                if (isVpn()) {
                    map.put("load_info", str + "_admob_vpn");
                } else {
                    map.put("load_info", str + "_admob_normal");
                }
                AdHelper.logAdEventWithExtras(context, "sdk100_load_", getPlacement(), getAdType(), map);
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("country", AdHelper.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", map);
            AdHelper.recordDailyAdLoad(context);
            loadStartTime = System.currentTimeMillis();
            // Zeroing loadedTime stops isExpired from judging the previous load until onAdLoaded
            // sets it again.
            loadedTime = 0;

        } catch (Exception e) {
            // On an exception the failure is reported only if it has a message, and the ad stops
            // loading without handing over to the next serial ad.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    @Override
    public boolean show() {
        boolean success = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            success = true;
        }
        return success;
    }

    @Override
    public boolean isLoaded() {
        // && binds tighter than ||, so this reads opened || (loaded && !expired); a showing ad
        // counts as loaded even past its window.
        return opened || (interstitialAd != null && interstitialAd.isLoaded()) && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        if (opened) return;

        // Unlike load(), this always starts from a new SDK object.
        createAd();
        load();
    }

    @Override
    public boolean isLoadLocked() {
        JSONObject config = RemoteConfigManager
                .getFirebaseConfig("ad_load_error_limits");
        // Without the remote config or its "admob" object, loading is not locked.
        if (config == null) return false;
        JSONObject adErrorLimit = config.optJSONObject("admob");
        if (adErrorLimit == null) return false;

        // A missing limit defaults to 0, which locks nothing unless the stored stamp lies in the
        // future.
        int lockTimeSecs1 = adErrorLimit
                .optInt("lock_secs_no_fill",0);
        long loadedTime1 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/3", 0L);
        long currentTime1 = System.currentTimeMillis();
        // Example: a 600 s limit and a stamp 120 s old give 120 < 600, so the ad is locked; a
        // missing stamp reads 0, making the elapsed seconds huge and the check false.
        if ((currentTime1 - loadedTime1) / 1000 < lockTimeSecs1) {
            return true;
        }

        int lockTimeSecs2 = adErrorLimit
                .optInt("lock_secs_internal_error", 0);
        long loadedTime2 = AdHelper.getPrefs(context)
                .getLong(getAdId() + "/0", 0L);
        long currentTime2 = System.currentTimeMillis();
        if ((currentTime2 - loadedTime2) / 1000 < lockTimeSecs2) {
            return true;
        }
        return false;
    }

    private class AdmobListener extends AdListener {

        @Override
        public void onAdClosed() {
            loadedTime = 0;
            opened = false;
            // AdManager.initialized is set true in onAdOpened and false here.
            AdManager.initialized = false;
            reportClose(AdmobInterstitialAd.this);
            if (listener != null) {
                listener.onAdClosed();
            }
            // onAdReloading reaches the current listener before load() clears it, so together with
            // onAdClosed these are the last events it gets from this ad.
            if (reloadAfterClose) {
                if (listener != null) {
                    listener.onAdReloading(AdmobInterstitialAd.this);
                }
                load();
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            reportLoadFailed(AdmobInterstitialAd.this, i);
            // Invalid-request and network errors get one immediate retry per load cycle; if the
            // retry also fails, the error falls through as final without a stored timestamp.
            if (i == AdRequest.ERROR_CODE_INVALID_REQUEST
                || i == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                if (failCount < 1) {
                    failCount++;
                    load();
                    return;
                }
            } else {
                // Other codes store the current time under "<adId>/<code>", which isLoadLocked
                // reads.
                AdHelper.getPrefs(context)
                        .edit()
                        .putLong(getAdId() + "/" + i, System.currentTimeMillis())
                        .apply();
            }
            loading = false;
            if (listener != null) listener.onAdLoadFailed();

            // Lets a serial-mode chain move on to the placement's next ad.
            loadNextSerial();
        }

        @Override
        public void onAdLeftApplication() {
            // The ad leaving the application is recorded as a click.
            reportClick(AdmobInterstitialAd.this);
            if (listener != null) listener.onAdClicked();
        }

        @Override
        public void onAdLoaded() {
            loadedTime = System.currentTimeMillis();
            // Example: a start at 1000 and a load at 3500 give 2500 ms, reported for US as "<=3s".
            reportLoaded(AdmobInterstitialAd.this, loadedTime - loadStartTime);
            failCount = 0;
            loading = false;
            if (listener != null) listener.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            opened = true;
            AdManager.initialized = true;
            String str = getLoadInfo();
            if (TextUtils.isEmpty(str)) {
                // Without load info the plain impression report is used; otherwise the show is
                // tagged the same way as the load event.
                reportImpression(AdmobInterstitialAd.this);
            } else {
                Map<String, String> map = new HashMap<>();
                if (isVpn()) {
                    map.put("load_info", str + "_admob_vpn");
                } else {
                    map.put("load_info", str + "_admob_normal");
                }
                reportShow(AdmobInterstitialAd.this, map);
            }
            if (listener != null) listener.onAdShown();
        }
    }

}
