// Stand-in for Facebook Audience Network 4.x (com.facebook.ads): the "AdChoices" mark shown beside a native ad,
// a plain view that layouts can hold.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {

    /**
     * The ad is ignored and nothing is drawn, while Audience Network's view shows the ad's
     * AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
