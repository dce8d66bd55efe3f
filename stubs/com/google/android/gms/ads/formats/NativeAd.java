// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): the parts both native
// formats share. A click on a view of a NativeAdView showing the ad reports onAdOpened and onAdLeftApplication.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class NativeAd {
    private AdListener listener;
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final List<Image> images;

    NativeAd(AdListener listener, CharSequence headline, CharSequence body, CharSequence callToAction,
             List<Image> images) {
        this.listener = listener;
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.images = images;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    /** The test hook hands no video, so no ad here has one. */
    public VideoController getVideoController() {
        return new VideoController(false);
    }

    public void destroy() {
        listener = null;
    }

    void click() {
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdLeftApplication();
        }
    }

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
