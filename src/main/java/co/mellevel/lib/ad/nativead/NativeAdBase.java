/*
 * Holds shared native ad assets and the image loading used by subclasses. Public fields carry the
 * text, rating, URLs and bitmaps that subclasses fill. loadIcon and loadImage download iconUrl and
 * imageUrl through ImageLoader, store the bitmaps, and notify the matching single listener. For
 * HomeAppAd instances the downloads also log success, can save the bitmap to a file, and call
 * listener.onAdLoaded once both pictures have arrived; on failure they call onPictureLoadFailed.
 * Other ads fall back to bundled placeholder drawables when a download fails.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.image.ImageListener;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;

public abstract class NativeAdBase extends BaseAd {
    public String title;
    public String description;
    /**
     * Stays 0 until a subclass parses a rating.
     */
    public float rating = 0.0f;
    public String ctaText;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public String iconUrl;
    public String imageUrl;
    /**
     * One listener per asset; each setter replaces the previous one rather than adding to it.
     */
    BitmapLoadListener iconListener;
    BitmapReadyListener imageListener;
    /**
     * Together these flags let a HomeAppAd report ready only after both pictures are in; volatile
     * because the download callbacks write them.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    /***
     * 用于返回icon的图片资源
     *
     * @param listener Icon图片加载完成监听器
     */
    public void setIconListener(BitmapLoadListener listener) {
        iconListener = listener;
    }

    /***
     * 用于返回大图的图片资源
     *
     * @param listener                  图片加载监听器
     */
    public void setImageListener(BitmapReadyListener listener) {
        imageListener = listener;
    }


    /**
     * 绑定物料数据到传入的View当中
     *
     * @param view 加载link相关物料数据的View
     */
    public abstract void bindView(View view);

    /**
     * 解绑View上的相关数据，释放资源
     */
    public abstract void unbindView();

    void loadIcon() {
        loadIcon(null);
    }

    void loadIcon(final String filePath) {
        // A null or empty URL starts nothing, and neither the listener nor the failure path runs.
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.load(context.getApplicationContext(), iconUrl, new ImageListener() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    // The field is set before the listener runs, so listeners that read iconBitmap
                    // instead of the argument see the new bitmap.
                    iconBitmap = bitmap;
                    iconLoaded = true;
                    if (iconListener != null) {
                        iconListener.onBitmapLoaded(NativeAdBase.this, bitmap);
                    }

                    if (NativeAdBase.this instanceof HomeAppAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(filePath)) {
                            try {
                                // The format follows the path ending, at quality 100: "png" gives
                                // PNG, "webp" gives WEBP, and anything else gives JPEG. Write
                                // errors are swallowed, so a failed save does not stop the ready
                                // check below.
                                FileOutputStream os = new FileOutputStream(filePath);
                                if (filePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                } else if (filePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, os);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                }
                                os.flush();
                                os.close();
                            } catch (Exception ignored) {
                            }
                        }

                        // Whichever picture finishes second fires onAdLoaded. For example, if the
                        // image arrives first and sets imageLoaded, the later icon success sees it
                        // and notifies.
                        if (imageLoaded) {
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }

                }

                @Override
                public void onLoadFailed(Exception e) {
                    // Clears the flag so the ready check in loadImage cannot fire after a failed
                    // icon.
                    iconLoaded = false;
                    if (NativeAdBase.this instanceof HomeAppAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        ((HomeAppAd) NativeAdBase.this).onPictureLoadFailed();
                    } else {
                        // Non-home ads get the bundled placeholder icon and still notify the
                        // listener, so bound views are filled anyway.
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                        if (iconListener != null) {
                            iconListener.onBitmapLoaded(NativeAdBase.this, iconBitmap);
                        }
                    }

                }
            });
        }
    }

    void loadImage() {
        loadImage(null);
    }

    void loadImage(final String filePath) {
        // Mirrors loadIcon for the large image, using imageUrl, imageLoaded and imageListener.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(context.getApplicationContext(), imageUrl, new ImageListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Set before the listener call so bound views read the new image from the
                    // field.
                    imageBitmap = bitmap;
                    imageLoaded = true;
                    if (imageListener != null) {
                        imageListener.onBitmapLoaded(NativeAdBase.this, bitmap);
                    }

                    if (NativeAdBase.this instanceof HomeAppAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(filePath)) {
                            try {
                                // Same extension-based format choice and silent write failure as
                                // in loadIcon.
                                FileOutputStream os = new FileOutputStream(filePath);
                                if (filePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                } else if (filePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, os);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                }
                                os.flush();
                                os.close();
                            } catch (Exception ignored) {
                            }
                        }

                        // The second of the two pictures to succeed triggers onAdLoaded.
                        if (iconLoaded) {
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }

                }

                @Override
                public void onLoadFailed(Exception e) {
                    imageLoaded = false;
                    if (NativeAdBase.this instanceof HomeAppAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        ((HomeAppAd) NativeAdBase.this).onPictureLoadFailed();
                    } else {
                        try {
                            // An OutOfMemoryError while decoding the default image is swallowed,
                            // leaving imageBitmap unchanged and the listener uncalled.
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                            if (imageListener != null) {
                                imageListener.onBitmapLoaded(NativeAdBase.this, imageBitmap);
                            }
                        } catch (OutOfMemoryError error) {
                        }
                    }
                }
            });
        }
    }

}
