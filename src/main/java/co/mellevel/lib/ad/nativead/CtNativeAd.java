/*
 * Wraps the CTService advanced native SDK for one placement. load() requests an ad; on success the
 * callback marks it loaded, copies its title, description, CTA text, URLs and rating into
 * inherited fields, and starts the icon and image downloads. Failures notify the listener and hand
 * over to loadNextSerial. bindView adds the SDK's ad layout to a caller's container, and
 * unbindView strips touch and click handling from that container's view tree. resetState clears
 * the flags and the SDK object, so reload and expiry start again from empty.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.vo.AdsNativeVO;

import java.util.HashMap;
import java.util.List;

public class CtNativeAd extends NativeAdBase {
    /**
     * Set from the SDK's return value in load() and replaced by the delivered ad in the success
     * callback; resetState nulls it.
     */
    private CTAdvanceNative advanceNative;
    private View adContainer;
    /**
     * Written by SDK callbacks and read by isLoaded and isLoading; volatile makes writes from
     * another thread visible to readers.
     */
    private volatile boolean adLoaded = false;
    private volatile boolean loading = false;
    private String placementId;

    public CtNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        // Starts with both flags false and no SDK object.
        resetState();
    }

    private void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        adLoaded = false;
        loading = false;
        advanceNative = null;
        iconListener = null;
        imageListener = null;
        loadedTime = 0;
        loadStartTime = 0;
    }

    @Override
    public void bindView(View adContainer) {
        // Nothing is attached before an ad arrives; once one is held, an impression is reported on
        // every bind.
        if (advanceNative != null) {
            // record impression event
            reportImpression(this);
            // The SDK places its own ad layout into the container; the container is remembered so
            // unbindView can clean it.
            advanceNative.addADLayoutToADContainer(adContainer);
            this.adContainer = adContainer;
        }
    }

    public CTAdvanceNative getAdvanceNative() {
        return advanceNative;
    }

    @Override
    public void unbindView() {
        // Safe to call repeatedly; after the first call the container is forgotten and later calls
        // do nothing.
        if (adContainer != null) {
            clearTouchListeners(adContainer, null);
            adContainer = null;
        }
    }

    /**
     * Walks the tree depth-first. A view listed in exceptViews is skipped along with its whole
     * subtree. Every other view gets a touch listener that never consumes events, and its click
     * listener removed. With null, the whole tree is cleared.
     */
    private void clearTouchListeners(View view, List<View> exceptViews) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = vg.getChildAt(i);
                if (exceptViews == null || exceptViews.indexOf(child) == -1) {
                    clearTouchListeners(child, exceptViews);
                }
            }
        }
        if (exceptViews == null || exceptViews.indexOf(view) == -1) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void reload() {
        // Clearing adLoaded first makes load() issue a new request instead of returning early.
        resetState();
        load();
    }

    @Override
    public String getAdType() {
        return "native_ct";
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public void load() {
        // An expired ad is discarded so the adLoaded check below lets a new request through.
        if (isExpired()) {
            resetState();
        }
        // Only a held ad stops the request; the loading flag is not consulted.
        if (adLoaded) {
            return;
        }

        loading = true;

        // Requests creatives with a 19:10 image ratio; the returned object is replaced by the one
        // delivered in the success callback.
        advanceNative = CTService.getAdvanceNative(placementId, context, CTImageRatioType.RATIO_19_TO_10,
                new CTAdEventListener() {
                    @Override
                    public void onAdviewGotAdSucceed(CTNative ctNative) {
                        loadedTime = System.currentTimeMillis();
                        reportLoaded(CtNativeAd.this, -1L);
                        loading = false;
                        // A success callback with a null ad still sets loadedTime and reports a
                        // load, but leaves adLoaded false and does not notify the listener.
                        if (ctNative == null) {
                            adLoaded = false;
                        } else {
                            adLoaded = true;
                            advanceNative = (CTAdvanceNative) ctNative;
                            // Copies the assets before notifying the listener, so the listener can
                            // read the text fields right away.
                            bindAdData();
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }

                    @Override
                    public void onInterstitialLoadSucceed(CTNative ctNative) {

                    }

                    @Override
                    public void onAdsVoGotAdSucceed(AdsNativeVO adsNativeVO) {

                    }

                    @Override
                    public void onAdviewGotAdFail(CTNative ctNative) {
                        // A failure is reported only when the SDK passes an ad object; the
                        // listener and loadNextSerial are called in every case.
                        if (ctNative != null) {
                            reportLoadFailed(CtNativeAd.this, -1);
                        }
                        loading = false;
                        adLoaded = false;
                        if (listener != null) {
                            listener.onAdLoadFailed();
                        }
                        loadNextSerial();
                    }

                    @Override
                    public void onAdviewIntoLandpage(CTNative ctNative) {

                    }

                    @Override
                    public void onStartLandingPageFail(CTNative ctNative) {

                    }

                    @Override
                    public void onAdviewDismissedLandpage(CTNative ctNative) {

                    }

                    @Override
                    public void onAdviewClicked(CTNative ctNative) {
                        // Clicks are reported from the SDK's own callback.
                        reportClick(CtNativeAd.this);
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdviewClosed(CTNative ctNative) {

                    }

                    @Override
                    public void onAdviewDestroyed(CTNative ctNative) {

                    }
                });

        // 日志打点
        AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
        HashMap<String, String> params = new HashMap<>();
        params.put("country", AdHelper.getCountryCode(context));
        StatAgent.onEvent(context, "sdk100_ad_user", params);
        // 记录每天的广告加载次数
        AdHelper.recordDailyAdLoad(context);

        // loadedTime is zeroed at request time; the success callback sets it.
        loadStartTime = System.currentTimeMillis();
        loadedTime = 0;
    }

    @Override
    public boolean show() {
        // Nothing is shown here; rendering goes through bindView.
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Requires both a delivered ad and an unexpired lifetime.
        return adLoaded && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void bindAdData() {
        // 设置各资源
        title = advanceNative.getTitle();
        description = advanceNative.getDesc();
        ctaText = advanceNative.getButtonStr();
        iconUrl = advanceNative.getIconUrl();
        imageUrl = advanceNative.getImageUrl();
        try {
            // A rate that cannot be parsed falls back to 5.0: "4.3" gives 4.3f, while null or
            // "n/a" throws and is caught, giving 5.0f.
            rating = Float.parseFloat(advanceNative.getRate());
        } catch (Exception e) {
            rating = 5.0f;
        }
        // asynchronously
        loadIcon();
        loadImage();
    }

}
