package com.pridefen.ads.loader;

import android.view.View;

import com.pridefen.ads.core.AdTemplateConfig;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.ContextHolder;
import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;

public final class AdMobNativeLoader extends AdListener implements AdViewBinder {

    private NativeAppInstallAdView installAdView;
    private NativeContentAdView contentAdView;
    public AdTemplateConfig.AdSourceType sourceType;
    public RequestHolder requestHolder;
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
}
