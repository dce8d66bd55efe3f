// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): a banner view, a plain view
// that layouts can hold (no project code requests banners).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
