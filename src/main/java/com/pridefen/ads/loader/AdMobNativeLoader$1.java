package com.pridefen.ads.loader;

import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.List;

public final class AdMobNativeLoader$1 implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
   final AdMobNativeLoader loader;

   public AdMobNativeLoader$1(AdMobNativeLoader loader) {
      this.loader = loader;
   }

   @Override
   public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
      YeLog.d("AdMobLoader:::onAppInstallAdLoaded");
      this.loader.installAd = ad;
      CTAdvanceNative ctNative = (CTAdvanceNative)this.loader.requestHolder.getCTNative();
      ctNative.setNativeAdSourceType(this.loader.sourceType);
      ctNative.setExternalAdLoader(this.loader);
      if(this.loader.installAd.getIcon() != null && this.loader.installAd.getIcon().getUri() != null) {
         ctNative.setIconUrl(this.loader.installAd.getIcon().getUri().toString());
      }

      List<NativeAd.Image> images;
      if((images = this.loader.installAd.getImages()).size() > 0) {
         ctNative.setImageUrl(images.get(0).getUri().toString());
      }

      ctNative.setButtonStr(this.loader.installAd.getCallToAction().toString());
      ctNative.setDesc(this.loader.installAd.getBody().toString());
      ctNative.setTitle(this.loader.installAd.getHeadline().toString());
      this.loader.reportLoaded();
   }
}
