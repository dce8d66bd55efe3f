/*
 * Wraps one DU native ad slot. load() creates the SDK ad on first use or after expiry, starts the
 * request and logs load statistics. The SDK listener then reports back. On success it copies
 * title, description, call to action, icon and image URLs and rating into the inherited fields and
 * starts the picture loads. On failure it notifies the listener and then calls loadNextSerial.
 * show() always returns false, because the ad is displayed by binding a view.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;

import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;

import org.json.JSONArray;

public class DuNativeAd extends NativeAdBase {
    private com.duapps.ad.DuNativeAd nativeAd;
    private int slotId;
    private JSONArray adList;

    /**
     * Set only after nativeAd.load() returns without throwing. Cleared by either load callback or
     * by a load exception, so isLoading() reflects one request at a time.
     */
    private volatile boolean loading = false;
    private DuAdListener adListener = new DuAdListener() {
        @Override
        public void onError(com.duapps.ad.DuNativeAd duAd, AdError error) {
            reportLoadFailed(DuNativeAd.this, error.getErrorCode());
            // Cleared before the listener is told, so a listener that checks isLoading() sees
            // false.
            loading = false;
            if (listener != null) {
                listener.onAdLoadFailed();
            }
            loadNextSerial();
        }

        @Override
        public void onAdLoaded(com.duapps.ad.DuNativeAd duAd) {
            loadedTime = System.currentTimeMillis();
            reportLoaded(DuNativeAd.this, loadedTime - loadStartTime);
            loading = false;
            // Bitmaps from a previous ad are dropped before bindAdInfo starts fetching the new
            // ones.
            iconBitmap = null;
            imageBitmap = null;
            bindAdInfo();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onClick(com.duapps.ad.DuNativeAd duAd) {
            reportClick(DuNativeAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    };

    public DuNativeAd(Context context, int adId) {
        this.context = context;
        slotId = adId;
    }

    /**
     * The old SDK ad is detached from its view and listener first, so it can no longer deliver
     * callbacks into this wrapper. If the constructor throws, nativeAd keeps its previous value,
     * which may be null, and load() then skips the request.
     */
    private void createAd() {
        try {
            if (nativeAd != null) {
                nativeAd.unregisterView();
                nativeAd.setMobulaAdListener(null);
            }
            loadStartTime = 0;
            loadedTime = 0;
            iconBitmap = null;
            imageBitmap = null;
            iconListener = null;
            imageListener = null;
            nativeAd = new com.duapps.ad.DuNativeAd(context, slotId, 1);
            nativeAd.setMobulaAdListener(adListener);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    public void setAdList(JSONArray adList) {
        this.adList = adList;
    }

    public JSONArray getAdList() {
        return adList;
    }

    @Override
    public String getAdType() {
        return "native_du";
    }

    @Override
    public String getAdId() {
        return String.valueOf(slotId);
    }

    @Override
    public void load() {
        if (nativeAd == null) {
            createAd();
        }

        // An expired ad is replaced by a fresh SDK instance rather than reloaded in place.
        if (isExpired()) {
            createAd();
        }

        try {
            if (nativeAd != null) {
                nativeAd.load();
                // Set after the SDK call, so a call that throws leaves loading false through the
                // catch.
                loading = true;
                AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
                Map<String, String> map = new HashMap<>();
                map.put("country", AdHelper.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                AdHelper.recordDailyAdLoad(context);
                // onAdLoaded reports loadedTime minus this start time as the load duration.
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0;
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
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
        // Each bind reports one impression before the view is registered with the SDK.
        if (nativeAd != null) {
            reportImpression(this);
            nativeAd.registerViewForInteraction(adView);
        }
    }

    @Override
    public void unbindView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    /**
     * Always builds a new SDK instance, so any ad that is already loaded is discarded.
     */
    @Override
    public void reload() {
        createAd();
        load();
    }

    /**
     * Runs from onAdLoaded. The URL fields are filled before loadIcon and loadImage are called.
     */
    private void bindAdInfo() {
        title = nativeAd.getTitle();
        description = nativeAd.getShortDesc();
        ctaText = nativeAd.getCallToAction();
        iconUrl = nativeAd.getIconUrl();
        imageUrl = nativeAd.getImageUrl();
        rating = nativeAd.getRatings();

        loadIcon();
        loadImage();
    }

}
