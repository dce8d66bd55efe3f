/*
 * Wraps an Audience Network native ad for one placement. Loading is attempted only when AdHelper
 * reported Facebook as installed at construction; otherwise reload hands off straight to
 * loadNextSerial. Every load() goes through reload(), which discards the previous NativeAd and
 * builds a new one. Network errors are retried once when retryOnError is set. Any other error code
 * stores its time in prefs under "<placementId>/<code>", and isLoadLocked compares those times
 * with remotely configured lock durations to refuse loads for a while.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookNativeAd extends NativeAdBase {
    private boolean enabled;
    private String placementId;

    private NativeAd nativeAd;

    private volatile boolean loading = false;

    /**
     * Counts network-error retries. It is reset only in onAdLoaded, so after one retry every
     * further network error fails at once until an ad loads.
     */
    private int errorRetryCount = 0;
    private boolean retryOnError = true;
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            reportLoadFailed(FacebookNativeAd.this, error.getErrorCode());

            // A retried network error returns early, without clearing loading or telling the
            // listener, so the caller sees a single failure only after the retry also fails.
            if (error.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (errorRetryCount < 1 && retryOnError) {
                    errorRetryCount++;
                    load();
                    return;
                }
            } else {
                // Only non-network errors are stamped. For example, placement "123_456" with code
                // 1001 writes the current time under "123_456/1001".
                AdHelper.getPrefs(context).edit().putLong(getAdId() + "/" + error.getErrorCode(), System.currentTimeMillis()).apply();
            }

            loading = false;
            if (listener != null) {
                listener.onAdLoadFailed();
            }
            loadNextSerial();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // A successful load re-arms the single network retry.
            errorRetryCount = 0;
            loadedTime = System.currentTimeMillis();
            reportLoaded(FacebookNativeAd.this, loadedTime - loadStartTime);
            loading = false;
            iconBitmap = null;
            imageBitmap = null;
            bindAdInfo();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookNativeAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        // Impressions come from the SDK's own logging callback, not from bindView.
        @Override
        public void onLoggingImpression(Ad ad) {
            reportImpression(FacebookNativeAd.this);
        }
    };

    public FacebookNativeAd(Context context, String placementId, boolean retryOnError) {
        this.context = context;
        this.placementId = placementId;
        // Checked once here; a later install or removal is not seen by this instance.
        this.enabled = AdHelper.isFacebookInstalled(context);
        this.retryOnError = retryOnError;
    }

    /**
     * Resets the per-ad state and timing. Detaching the previous ad is left to reload, which does
     * it before calling here.
     */
    private void createAd() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
        loadedTime = 0;
        loadStartTime = 0;
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public void load() {
        // Every load starts a fresh request through reload, even if an ad is already loaded.
        reload();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void bindView(View adView) {
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public void unbindView() {
        nativeAd.unregisterView();
    }

    @Override
    public void reload() {
        try {
            // Set before the enabled check; the disabled branch clears it again before handing off
            // to loadNextSerial.
            loading = true;
            if (enabled) {
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                    nativeAd.setAdListener(null);
                }

                createAd();
                nativeAd.loadAd();
                AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
                Map<String, String> map = new HashMap<>();
                map.put("country", AdHelper.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                AdHelper.recordDailyAdLoad(context);
                // onAdLoaded measures load duration from this time.
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0;
            } else {
                loading = false;
                loadNextSerial();
            }
        } catch (Exception e) {
            // A throwing request clears loading but does not notify the listener or call
            // loadNextSerial.
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
        }
    }

    private void bindAdInfo() {
        title = nativeAd.getAdTitle();
        description = nativeAd.getAdBody();
        ctaText = nativeAd.getAdCallToAction();
        iconUrl = nativeAd.getAdIcon().getUrl();
        imageUrl = nativeAd.getAdCoverImage().getUrl();
        // The rating is fixed at 5, because no rating is read from the SDK ad.
        rating = 5f;

        loadIcon();
        loadImage();
    }

    @Override
    public boolean isLoadLocked() {
        JSONObject errorLimits = RemoteConfigManager.getFirebaseConfig("ad_load_error_limits");
        if (errorLimits != null) {
            JSONObject limitsFacebook = errorLimits.optJSONObject("facebook");
            if (limitsFacebook != null) {
                long lastTime = AdHelper.getPrefs(context).getLong(getAdId() + "/1002", 0L);
                int secs = limitsFacebook.optInt("lock_secs_frequent_load", 0);
                long seconds = (System.currentTimeMillis() - lastTime) / 1000L;
                if (seconds < secs) {
                    return true;
                }

                secs = limitsFacebook.optInt("lock_secs_server_error", 0);
                lastTime = AdHelper.getPrefs(context).getLong(getAdId() + "/2000", 0L);
                seconds = (System.currentTimeMillis() - lastTime) / 1000L;
                if (seconds < secs) {
                    return true;
                }

                secs = limitsFacebook.optInt("lock_secs_no_fill", 0);
                lastTime = AdHelper.getPrefs(context).getLong(getAdId() + "/1001", 0L);
                seconds = (System.currentTimeMillis() - lastTime) / 1000L;
                if (seconds < secs) {
                    return true;
                }

                secs = limitsFacebook.optInt("lock_secs_internal_error", 0);
                lastTime = AdHelper.getPrefs(context).getLong(getAdId() + "/2001", 0L);
                seconds = (System.currentTimeMillis() - lastTime) / 1000L;
                if (seconds < secs) {
                    return true;
                }
            }
        }
        return false;
    }
}
