// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): options of a native load.
// They only shape what an ad server sends, and none is reached here.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private NativeAdOptions() {
    }

    public static class Builder {
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
