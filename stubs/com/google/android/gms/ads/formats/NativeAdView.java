// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads.formats): the frame a native ad is
// shown in. The app names the views holding each part; once an ad is set, a click on any of them is the ad's click.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class NativeAdView extends FrameLayout {
    private final Map<String, View> assetViews = new HashMap<>();
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setAssetView(String asset, View view) {
        View old = assetViews.put(asset, view);
        if (old != null && old != view) {
            old.setOnClickListener(null);
        }
        if (view != null && nativeAd != null) {
            view.setOnClickListener(clickListener);
        }
    }

    View getAssetView(String asset) {
        return assetViews.get(asset);
    }

    public void setHeadlineView(View view) {
        setAssetView("headline", view);
    }

    public View getHeadlineView() {
        return getAssetView("headline");
    }

    public void setBodyView(View view) {
        setAssetView("body", view);
    }

    public void setCallToActionView(View view) {
        setAssetView("call_to_action", view);
    }

    public View getCallToActionView() {
        return getAssetView("call_to_action");
    }

    public void setImageView(View view) {
        setAssetView("image", view);
    }

    public View getImageView() {
        return getAssetView("image");
    }

    /** The test hook hands no video, so the media view only holds its place. */
    public void setMediaView(View view) {
        setAssetView("media", view);
    }

    /**
     * Here this only routes clicks on the asset views to the ad, while AdMob's setNativeAd also
     * registers the view for impression tracking.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View view : assetViews.values()) {
            if (view != null) {
                view.setOnClickListener(ad == null ? null : clickListener);
            }
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nativeAd != null) {
                nativeAd.click();
            }
        }
    };
}
