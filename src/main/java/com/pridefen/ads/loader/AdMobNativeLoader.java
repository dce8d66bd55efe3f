/*
 * Loads Google native content and app-install ads, copies their text and image URLs into the
 * request's CTAdvanceNative, and wraps and binds the caller's views for click tracking. The nested
 * listeners receive the loaded ad, store it on the shared loader, register the loader as the
 * native object's external binder, and then call reportLoaded. sourceType selects the path: ad_c
 * uses the content ad with NativeContentAdView, and ad_d uses the install ad with
 * NativeAppInstallAdView. Failure, open and close events are sent to the same RequestHolder as
 * messages.
 */
package com.pridefen.ads.loader;

import android.view.View;

import com.pridefen.ads.core.AdTemplateConfig;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.ContextHolder;
import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;
import java.util.List;

public final class AdMobNativeLoader extends AdListener implements AdViewBinder {

    /**
     * Containers are created by wrapView and reused by bindView. Only the one that matches
     * sourceType is touched.
     */
    private NativeAppInstallAdView installAdView;
    private NativeContentAdView contentAdView;
    /**
     * Must be set before loading. It selects the container type in wrapView and bindView, and it
     * is sent as the success payload.
     */
    public AdTemplateConfig.AdSourceType sourceType;
    public RequestHolder requestHolder;
    /**
     * Set by the matching nested listener when its ad arrives. bindView passes it to the
     * container, so it is meaningful only after the load has finished.
     */
    NativeAppInstallAd installAd;
    NativeContentAd contentAd;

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
    public void onAdClosed() {
        super.onAdClosed();
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_PAGE_CLOSED);
    }

    /**
     * Unlike the banner loader, the success message carries this loader's sourceType. The
     * impression URL is tracked only when admob_imp is non-empty, with admob_unit_id replaced by
     * the holder's unit id.
     */
    void reportLoaded(){
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESSFUL,sourceType);

        //Report impression
        String impressionUrl = requestHolder.getAdTemplateConfig().admob_imp;
        if (Utils.isNotEmpty(impressionUrl)) {
            String adMobUnitId = requestHolder.getAdMobUnitId();
            HashMap<String, String> replaceValueMap = new HashMap<String, String>();
            replaceValueMap.put("admob_unit_id", adMobUnitId);
            ImpressionTracker.track(impressionUrl, replaceValueMap, requestHolder);
        }
    }

    @Override
    public void bindView(View v){
        //注册点击事件
        if(sourceType==AdTemplateConfig.AdSourceType.ad_c){
            // Reuses the container from wrapView, so the registered call-to-action view is the one
            // on screen. If wrapView has not run, a new container is made here, and this class
            // never adds it to a layout.
            if(contentAdView==null){
                contentAdView = new NativeContentAdView(ContextHolder.getGlobalAppContext());
            }
            contentAdView.setCallToActionView(v);
            contentAdView.setNativeAd(contentAd);
        }
        if(sourceType==AdTemplateConfig.AdSourceType.ad_d){
            if(installAdView==null){
                installAdView = new NativeAppInstallAdView(ContextHolder.getGlobalAppContext());
            }
            installAdView.setCallToActionView(v);
            installAdView.setNativeAd(installAd);
        }
    }

    /**
     * Each call builds a new container around originView and replaces the stored one, so bindView
     * should follow the latest wrapView. Any other sourceType returns originView unwrapped.
     */
    @Override
    public View wrapView(View originView){
        if(sourceType==AdTemplateConfig.AdSourceType.ad_c) {
            contentAdView = new NativeContentAdView(ContextHolder.getGlobalAppContext());
            //添加
            contentAdView.addView(originView);
            return contentAdView;
        }
        if(sourceType==AdTemplateConfig.AdSourceType.ad_d) {
            installAdView = new NativeAppInstallAdView(ContextHolder.getGlobalAppContext());
            installAdView.addView(originView);
            return installAdView;
        }

        return originView;
    }

    public static final class AppInstallAdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
        final AdMobNativeLoader loader;

        public AppInstallAdListener(AdMobNativeLoader loader) {
            this.loader = loader;
        }

        @Override
        public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            YeLog.d("AdMobLoader:::onAppInstallAdLoaded");
            this.loader.installAd = ad;
            // The cast requires the holder's native object to be a CTAdvanceNative.
            CTAdvanceNative ctNative = (CTAdvanceNative)this.loader.requestHolder.getCTNative();
            ctNative.setNativeAdSourceType(this.loader.sourceType);
            // Registering the loader lets the native object route later wrapView and bindView
            // calls here.
            ctNative.setExternalAdLoader(this.loader);
            // The icon URL is set only when both the icon and its URI exist. Otherwise it is left
            // as it was.
            if(this.loader.installAd.getIcon() != null && this.loader.installAd.getIcon().getUri() != null) {
                ctNative.setIconUrl(this.loader.installAd.getIcon().getUri().toString());
            }

            List<NativeAd.Image> images;
            // Only the first image is used. An empty list leaves the image URL unchanged.
            if((images = this.loader.installAd.getImages()).size() > 0) {
                ctNative.setImageUrl(images.get(0).getUri().toString());
            }

            ctNative.setButtonStr(this.loader.installAd.getCallToAction().toString());
            ctNative.setDesc(this.loader.installAd.getBody().toString());
            ctNative.setTitle(this.loader.installAd.getHeadline().toString());
            // reportLoaded runs last, so every field above is filled before the success message
            // goes out.
            this.loader.reportLoaded();
        }
    }

    public static final class ContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
        final AdMobNativeLoader loader;

        public ContentAdListener(AdMobNativeLoader loader) {
            this.loader = loader;
        }

        @Override
        public final void onContentAdLoaded(NativeContentAd ad) {
            YeLog.d("AdMobLoader:::onContentAdLoaded");
            this.loader.contentAd = ad;
            CTAdvanceNative ctNative = (CTAdvanceNative)this.loader.requestHolder.getCTNative();
            ctNative.setNativeAdSourceType(this.loader.sourceType);
            ctNative.setExternalAdLoader(this.loader);
            // Content ads use their logo as the icon URL.
            if(this.loader.contentAd.getLogo() != null && this.loader.contentAd.getLogo().getUri() != null) {
                ctNative.setIconUrl(this.loader.contentAd.getLogo().getUri().toString());
            }

            List<NativeAd.Image> images;
            if((images = this.loader.contentAd.getImages()).size() > 0) {
                ctNative.setImageUrl(images.get(0).getUri().toString());
            }

            ctNative.setButtonStr(this.loader.contentAd.getCallToAction().toString());
            ctNative.setDesc(this.loader.contentAd.getBody().toString());
            ctNative.setTitle(this.loader.contentAd.getHeadline().toString());
            this.loader.reportLoaded();
        }
    }
}
