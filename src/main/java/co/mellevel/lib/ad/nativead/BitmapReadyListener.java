/*
 * Callback that receives a native ad together with its loaded bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface BitmapReadyListener {
    void onBitmapLoaded(NativeAdBase adBase, Bitmap bitmap);
}
