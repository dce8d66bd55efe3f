package com.pridefen.ads.loader;

import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public final class AdMobLoader$1 extends AdListener {
   final AdMobLoader loader;
   final InterstitialAd interstitialAd;

   public AdMobLoader$1(AdMobLoader loader, InterstitialAd interstitialAd) {
      this.loader = loader;
      this.interstitialAd = interstitialAd;
   }

   @Override
   public final void onAdLoaded() {
      YeLog.d("AdMobLoader:::onAdLoaded");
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
