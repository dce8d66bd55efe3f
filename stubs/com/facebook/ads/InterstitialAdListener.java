// Stand-in for Facebook Audience Network 4.x (com.facebook.ads): callbacks of a full screen ad.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
