/*
 * Fetches an image URL as a Bitmap through Glide and hands the result to an ImageListener. The
 * public overload obtains a request manager from the context, and the private one issues the
 * request into a SimpleTarget that forwards success or failure.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageLoader {

    public static void load(Context context, String url, final ImageListener listener) {
        // Glide.with(context) ties the request to that context's lifecycle.
        load(Glide.with(context), url, listener);
    }

    private static void load(RequestManager requestManager, String url, final ImageListener listener) {
        requestManager.load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // A null listener is allowed; the bitmap is then dropped.
                        if (listener != null) {
                            listener.onBitmapLoaded(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // The superclass handling runs before the listener is told.
                        super.onLoadFailed(e, errorDrawable);
                        if (listener != null) {
                            listener.onLoadFailed(e);
                        }
                    }
                });
    }

}
