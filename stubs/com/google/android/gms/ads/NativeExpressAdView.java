// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): a native express view, a plain view
// that layouts can hold (no project code requests express ads).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
