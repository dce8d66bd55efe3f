// Stand-in for the DU ad SDK (com.duapps.ad), not served here: native ad callbacks,
// onError(ad, error) failed load, onAdLoaded(ad) loaded, onClick(ad) clicked.
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
