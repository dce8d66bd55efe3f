package com.pridefen.ads.loader;

import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.utils.YeLog;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

public final class AdMobNativeLoader$2 implements NativeContentAd.OnContentAdLoadedListener {
   final AdMobNativeLoader loader;

   public AdMobNativeLoader$2(AdMobNativeLoader loader) {
      this.loader = loader;
   }

   @Override
   public final void onContentAdLoaded(NativeContentAd ad) {
      YeLog.d("AdMobLoader:::onContentAdLoaded");
      this.loader.contentAd = ad;
      CTAdvanceNative ctNative = (CTAdvanceNative)this.loader.requestHolder.getCTNative();
      ctNative.setNativeAdSourceType(this.loader.sourceType);
      ctNative.setExternalAdLoader(this.loader);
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
