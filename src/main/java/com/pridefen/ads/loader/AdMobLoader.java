/*
 * Turns Google Mobile Ads callbacks for banner, native express and interstitial requests into
 * messages on a shared RequestHolder. The outer listener serves banner and native express views.
 * The nested InterstitialAdListener serves interstitials and reuses the outer instance's
 * requestHolder and reportLoaded. On a successful load, the ready view or interstitial is handed
 * over before success is reported, and an impression URL is fired when the template config
 * supplies one.
 */
package com.pridefen.ads.loader;

import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.HashMap;

public final class AdMobLoader extends AdListener{

    /**
     * Picks which view field onAdLoaded hands to the holder. A value other than BANNER or NATIVE
     * means a load reports nothing.
     */
    public com.pridefen.ads.enums.AdType adType;
    /**
     * Must be set before any callback fires, because every callback except onAdLeftApplication
     * dereferences it.
     */
    public RequestHolder requestHolder;
    public AdView bannerView;
    public NativeExpressAdView expressView;

    @Override
    public void onAdLoaded() {
        //分为banner和native两种
        YeLog.d("AdMobLoader:::onAdLoaded");
        // The view is stored on the holder before reportLoaded, so whoever handles the success
        // message can already fetch it.
        if (adType == com.pridefen.ads.enums.AdType.BANNER) {
            requestHolder.setAdView(bannerView);
            reportLoaded();
        }
        if (adType == com.pridefen.ads.enums.AdType.NATIVE) {
            requestHolder.setAdView(expressView);
            reportLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        YeLog.d("AdMobLoader:::onAdFailedToLoad::ERRORCODE="+errorCode);
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID,"Admob Error:::ERRCODE="+errorCode);
    }



    @Override
    public void onAdOpened() {
        super.onAdOpened();
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_PAGE_SHOW);
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_PAGE_CLOSED);
    }

    /**
     * Shared by both listeners. The success message carries the holder's own source type. The
     * impression is sent only when admob_imp is non-empty, with the admob_unit_id placeholder
     * mapped to the holder's unit id.
     */
    void reportLoaded(){
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESSFUL,
                requestHolder.getAdSourceType());

        //Report impression
        String impressionUrl = requestHolder.getAdTemplateConfig().admob_imp;
        if (Utils.isNotEmpty(impressionUrl)) {
            String adMobUnitId = requestHolder.getAdMobUnitId();
            HashMap<String, String> replaceValueMap = new HashMap<String, String>();
            replaceValueMap.put("admob_unit_id", adMobUnitId);
            ImpressionTracker.track(impressionUrl, replaceValueMap, requestHolder);
        }
    }

    public static final class InterstitialAdListener extends AdListener {
        final AdMobLoader loader;
        final InterstitialAd interstitialAd;

        public InterstitialAdListener(AdMobLoader loader, InterstitialAd interstitialAd) {
            this.loader = loader;
            this.interstitialAd = interstitialAd;
        }

        @Override
        public final void onAdLoaded() {
            YeLog.d("AdMobLoader:::onAdLoaded");
            // The interstitial is stored on the native object before success is reported, so it is
            // available when the message is handled.
            this.loader.requestHolder.getCTNative().setAdMobInterstitialAd(this.interstitialAd);
            this.loader.reportLoaded();
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            YeLog.d("AdMobLoader:::onAdFailedToLoad::ERRORCODE=" + errorCode);
            this.loader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Admob Error:::ERRCODE=" + errorCode);
        }

        @Override
        public final void onAdClosed() {
            // An interstitial close is reported as a click-closed message, while the outer
            // listener reports closes as landing-page-closed.
            this.loader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICK_CLOSED);
        }

        @Override
        public final void onAdOpened() {
            this.loader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_INTERSTITIAL_AD_ON_OPEN);
        }

        @Override
        public final void onAdLeftApplication() {
            super.onAdLeftApplication();
        }
    }
}
