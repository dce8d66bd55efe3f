// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): a full screen ad. No ads are
// served here: a load reports no fill unless a test handed it an ad with fillNextLoad() (or an error code with
// failNextLoad()).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static boolean nextFill;
    private static Integer nextError;
    private static InterstitialAd shown;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** Test hook: the next load of any interstitial succeeds. */
    public static synchronized void fillNextLoad() {
        nextFill = true;
    }

    /** Test hook: the next load of any interstitial fails with this AdRequest error code. */
    public static synchronized void failNextLoad(int errorCode) {
        nextError = errorCode;
    }

    /** Test hook: the user closes the interstitial on screen. Returns false when none is shown. */
    public static boolean closeShown() {
        InterstitialAd ad = shown;
        if (ad == null) {
            return false;
        }
        shown = null;
        if (ad.listener != null) {
            ad.listener.onAdClosed();
        }
        return true;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final int error;
        synchronized (InterstitialAd.class) {
            // A missing ad unit id fails the load with ERROR_CODE_INVALID_REQUEST here, while
            // AdMob throws IllegalStateException instead.
            if (adUnitId == null) {
                error = AdRequest.ERROR_CODE_INVALID_REQUEST;
            } else {
                error = nextError != null ? nextError : nextFill ? -1 : AdRequest.ERROR_CODE_NO_FILL;
                nextError = null;
                nextFill = false;
            }
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = error < 0;
                if (listener == null) {
                    return;
                }
                if (error < 0) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        });
    }
}
