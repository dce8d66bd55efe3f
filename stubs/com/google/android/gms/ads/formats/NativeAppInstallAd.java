// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): a native ad for an app.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.List;

public class NativeAppInstallAd extends NativeAd {
    private final Image icon;

    public NativeAppInstallAd(AdListener listener, CharSequence headline, CharSequence body,
                              CharSequence callToAction, Image icon, List<Image> images) {
        super(listener, headline, body, callToAction, images);
        this.icon = icon;
    }

    public Image getIcon() {
        return icon;
    }

    /** The test hook hands no rating, so there is none. */
    public Double getStarRating() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
