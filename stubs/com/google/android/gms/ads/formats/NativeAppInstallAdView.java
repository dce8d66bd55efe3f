// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): the frame an app install
// ad is shown in, with its icon and star rating views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        setAssetView("icon", view);
    }

    public View getIconView() {
        return getAssetView("icon");
    }

    public void setStarRatingView(View view) {
        setAssetView("star_rating", view);
    }

    public View getStarRatingView() {
        return getAssetView("star_rating");
    }
}
