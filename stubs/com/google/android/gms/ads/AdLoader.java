// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): loads a native ad in the formats
// the builder asks for. No ads are served here: a load reports no fill unless a test handed it an ad with
// fillNextLoad() (or an error code with failNextLoad()); the ad then comes as an app install ad when one is asked
// for, else as a content ad (the icon becomes its logo).
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {
    private static String[] nextFill;
    private static Integer nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdListener adListener;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;

    private AdLoader(Builder builder) {
        adListener = builder.adListener != null ? builder.adListener : new AdListener() {
        };
        installListener = builder.installListener;
        contentListener = builder.contentListener;
    }

    /** Test hook: the next native load succeeds with these parts (null leaves a part out). */
    public static synchronized void fillNextLoad(String headline, String body, String callToAction,
                                                 String iconUri, String imageUri) {
        nextFill = new String[]{headline, body, callToAction, iconUri, imageUri};
    }

    /** Test hook: the next native load fails with this AdRequest error code. */
    public static synchronized void failNextLoad(int errorCode) {
        nextError = errorCode;
    }

    public void loadAd(AdRequest request) {
        final String[] fill;
        final int error;
        synchronized (AdLoader.class) {
            if (installListener == null && contentListener == null) {
                fill = null;
                error = AdRequest.ERROR_CODE_INVALID_REQUEST;
            } else {
                fill = nextError == null ? nextFill : null;
                error = nextError != null ? nextError : AdRequest.ERROR_CODE_NO_FILL;
                nextFill = null;
                nextError = null;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fill == null) {
                    adListener.onAdFailedToLoad(error);
                    return;
                }
                NativeAd.Image icon = fill[3] == null ? null : new NativeAd.Image(Uri.parse(fill[3]));
                List<NativeAd.Image> images = new ArrayList<>();
                if (fill[4] != null) {
                    images.add(new NativeAd.Image(Uri.parse(fill[4])));
                }
                if (installListener != null) {
                    installListener.onAppInstallAdLoaded(
                            new NativeAppInstallAd(adListener, fill[0], fill[1], fill[2], icon, images));
                } else {
                    contentListener.onContentAdLoaded(
                            new NativeContentAd(adListener, fill[0], fill[1], fill[2], icon, images));
                }
                adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private AdListener adListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** Image orientation and AdChoices place only shape what a server sends; none is reached here. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
