/*
 * Callback receiving either the decoded bitmap or the failure's exception.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface ImageListener {
    void onBitmapLoaded(Bitmap bitmap);
    void onLoadFailed(Exception e);
}
