/*
 * Implements the ad event callbacks with empty bodies, so a subclass overrides only the ones it
 * needs.
 */
package co.mellevel.lib.ad.base;

/**
 * 空实现的广告事件监听器，按需覆盖其中的回调。
 */
public class AdListener implements AdEventListener {
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdReloading(BaseAd ad) {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdLoadFailed() {
    }
}
