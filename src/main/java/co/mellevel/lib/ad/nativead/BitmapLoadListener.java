/*
 * Callback that receives a native ad together with its loaded bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * 图片加载完毕
 */

public interface BitmapLoadListener {
    void onBitmapLoaded(NativeAdBase adBase, Bitmap bitmap);
}
