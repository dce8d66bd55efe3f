// Stand-in for the CT ad SDK core (not served): the view a CT ad request fills.
package com.pridefen.ads.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;

public class CTNative extends FrameLayout {
    private InterstitialAd adMobInterstitialAd;

    public CTNative(Context context) {
        super(context);
    }

    public void setAdMobInterstitialAd(InterstitialAd adMobInterstitialAd) {
        this.adMobInterstitialAd = adMobInterstitialAd;
    }

    public View getInteractionView() {
        return this;
    }
}
