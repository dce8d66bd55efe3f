// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): the video part of an ad.
package com.google.android.gms.ads;

public class VideoController {
    private final boolean videoContent;

    public VideoController(boolean videoContent) {
        this.videoContent = videoContent;
    }

    public boolean hasVideoContent() {
        return videoContent;
    }
}
