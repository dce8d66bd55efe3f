/*
 * Callbacks an ad fires as it loads, shows, is clicked, closes, reloads or fails.
 */
package co.mellevel.lib.ad.base;

public interface AdEventListener {
    void onAdLoaded();

    void onAdReloading(BaseAd ad);
    void onAdClosed();
    void onAdClicked();
    void onAdShown();
    void onAdLoadFailed();
}
