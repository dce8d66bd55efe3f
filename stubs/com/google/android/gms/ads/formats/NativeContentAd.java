// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): a native ad for content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.List;

public class NativeContentAd extends NativeAd {
    private final Image logo;

    public NativeContentAd(AdListener listener, CharSequence headline, CharSequence body,
                           CharSequence callToAction, Image logo, List<Image> images) {
        super(listener, headline, body, callToAction, images);
        this.logo = logo;
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
