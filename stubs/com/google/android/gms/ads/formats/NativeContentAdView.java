// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): the frame a content ad is
// shown in, with its logo view.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLogoView(View view) {
        setAssetView("logo", view);
    }

    public View getLogoView() {
        return getAssetView("logo");
    }
}
