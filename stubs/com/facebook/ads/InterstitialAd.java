// Stand-in for Facebook Audience Network 4.x (com.facebook.ads): a full screen ad. No ads are served here: a load
// reports no fill unless a test handed it an ad with fillNextLoad() (or an error with failNextLoad()).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private static boolean nextFill;
    private static AdError nextError;
    private static InterstitialAd shown;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        // Nothing is fetched for a placement here: loads are filled only by the test hooks.
    }

    /** Test hook: the next load of any interstitial succeeds. */
    public static synchronized void fillNextLoad() {
        nextFill = true;
    }

    /** Test hook: the next load of any interstitial fails with this error. */
    public static synchronized void failNextLoad(AdError error) {
        nextError = error;
    }

    /** Test hook: the user closes the interstitial on screen. Returns false when none is shown. */
    public static boolean closeShown() {
        final InterstitialAd ad = shown;
        if (ad == null) {
            return false;
        }
        shown = null;
        if (ad.listener != null) {
            ad.listener.onInterstitialDismissed(ad);
        }
        return true;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error;
        synchronized (InterstitialAd.class) {
            error = nextError != null ? nextError
                    : nextFill ? null : new AdError(AdError.NO_FILL_ERROR_CODE, "No fill");
            nextError = null;
            nextFill = false;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = error == null;
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, error);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        shown = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onLoggingImpression(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (shown == this) {
            shown = null;
        }
    }
}
