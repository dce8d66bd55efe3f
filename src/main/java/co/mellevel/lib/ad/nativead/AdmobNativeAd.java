/*
 * Loads one Google Mobile Ads native advanced ad for a placement, in either app-install or content
 * format, and renders it into a caller's container. load() builds an AdLoader. Its general
 * listener tracks the loading flag and reports loads, failures and clicks. The format callback
 * stores the ad in nativeAd and starts the icon and image downloads inherited from NativeAdBase.
 * showAd() then inflates or reuses adView and binds the assets; images that have not arrived yet
 * are set later by bitmap listeners. reload() and destroyAd() release the held ad and clear cached
 * bitmaps and URLs.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AdmobNativeAd extends NativeAdBase {
    /**
     * Set only by the format-specific load callback and cleared by destroyAd; non-null means an ad
     * is held and can be shown.
     */
    private NativeAd nativeAd;
    /**
     * Last view inflated by showAd; read by the click callback and the bitmap listeners, and kept
     * across destroyAd(false) so a later showAd can rebind into it.
     */
    private NativeAdView adView;
    /**
     * True from the moment a request is issued until onAdLoaded or onAdFailedToLoad fires; load()
     * uses it to avoid sending a second request.
     */
    private boolean loading = false;
    private String placementId;

    public AdmobNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        // Starts with no cached URLs, bitmaps or timestamps.
        resetState();
    }

    /**
     * Clears only the inherited asset, listener and timestamp state; nativeAd, adView and loading
     * are left for the callers to manage.
     */
    private void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
        loadStartTime = 0;
        loadedTime = 0;
    }

    @Override
    public String getAdType() {
        return "native_advanced_admob";
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public void load() {
        // An expired ad is not reused: reload clears the state, destroys the held ad and re-enters
        // load for a fresh request.
        if (isExpired()) {
            reload();
            return;
        }
        // Repeated calls are no-ops while a request is in flight or a valid ad is held.
        if (loading || isLoaded()) {
            return;
        }

        boolean isRtoL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
        // The AdChoices icon goes to the top-left corner when the right-to-left resource flag is
        // set, and to the top-right corner otherwise.
        int adPosition = isRtoL ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT;
        // With image URLs returned instead of downloaded images, the format callbacks read
        // getUri() and fetch the bitmaps themselves through loadIcon and loadImage.
        final NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                .setAdChoicesPlacement(adPosition)
                .setReturnUrlsForImageAssets(true)
                .build();
        AdLoader.Builder builder = new AdLoader.Builder(context, placementId)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Clearing loading lets a later load() call send a new request; the
                        // failure is reported and passed to the listener before control moves to
                        // loadNextSerial.
                        loading = false;
                        reportLoadFailed(AdmobNativeAd.this, errorCode);
                        if (listener != null) {
                            listener.onAdLoadFailed();
                        }
                        loadNextSerial();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        // Leaving the app is counted as the click.
                        reportClick(AdmobNativeAd.this);
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                        if (adView != null) {
                            // While forwarding, the progress view is shown. The CTA button is
                            // collapsed when its tag is null and kept as empty space when its tag
                            // is "0"; any other tag leaves it visible. The bind methods make it
                            // visible again on the next showAd.
                            adView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                            TextView ctaBtn = (TextView) adView.findViewById(R.id.ad_call_to_action);
                            if (ctaBtn.getTag() == null) {
                                ctaBtn.setVisibility(View.GONE);
                            } else if (ctaBtn.getTag().toString().equals("0")) {
                                ctaBtn.setVisibility(View.INVISIBLE);
                            }
                        }

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        loading = false;
                        // loadedTime marks the start of this ad's lifetime for the inherited
                        // expiry checks; -1L is passed as the second report argument.
                        loadedTime = System.currentTimeMillis();
                        reportLoaded(AdmobNativeAd.this, -1L);
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }
                })
                .withNativeAdOptions(adOptions);
        // The format is chosen once per request, so a held ad is either an install ad or a content
        // ad, never both.
        if (shouldUseInstallAd()) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                    // The icon and only the first image are downloaded; either may be missing, and
                    // then its URL stays null and no download starts.
                    nativeAd = nativeAppInstallAd;
                    if (nativeAppInstallAd.getIcon() != null) {
                        iconUrl = nativeAppInstallAd.getIcon().getUri().toString();
                        loadIcon();
                    }
                    List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                    if (images != null && !images.isEmpty()) {
                        imageUrl = images.get(0).getUri().toString();
                        loadImage();
                    }
                }
            });
        } else {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    nativeAd = nativeContentAd;
                    // Content ads have no app icon, so their logo fills the icon slot.
                    if (nativeContentAd.getLogo() != null) {
                        iconUrl = nativeContentAd.getLogo().getUri().toString();
                        loadIcon();
                    }
                    List<NativeAd.Image> images = nativeContentAd.getImages();
                    if (images != null && !images.isEmpty()) {
                        imageUrl = images.get(0).getUri().toString();
                        loadImage();
                    }
                }
            });
        }
        AdLoader adLoader = builder.build();
        // The request is sent before the loading flag is set below.
        adLoader.loadAd(new AdRequest.Builder()
                .addTestDevice("DF9B06494A4991B3B66C432204556525")
                .build());

        // 日志打点
        AdHelper.logAdEvent(context, "sdk100_load_", getPlacement(), getAdType());
        HashMap<String, String> params = new HashMap<>();
        params.put("country", AdHelper.getCountryCode(context));
        StatAgent.onEvent(context, "sdk100_ad_user", params);
        // 记录每天的广告加载次数
        AdHelper.recordDailyAdLoad(context);

        // Marks the request as in flight; loadedTime is zeroed so a timestamp from an earlier ad
        // does not carry over to this request.
        loading = true;
        loadStartTime = System.currentTimeMillis();
        loadedTime = 0;
    }

    /**
     * 有五成的概率使用 app install ad, 远程配置会重写上述的概率
     */
    private boolean shouldUseInstallAd() {
        JSONObject config = RemoteConfigManager.getFirebaseConfig("admob_advanced_ad_config");
        if (config != null) {
            // Worked cases: config present without ad_type defaults to "app_install_ad" and
            // returns true; "Content_Ad" matches ignoring case and returns false; any other value,
            // or a null config, falls through to the coin flip below.
            String type = config.optString("ad_type", "app_install_ad");
            if ("app_install_ad".equalsIgnoreCase(type)) {
                return true;
            } else if ("content_ad".equalsIgnoreCase(type)) {
                return false;
            }
        }
        // Seeded from the current time, so each call gives an independent true or false.
        Random random = new Random(System.currentTimeMillis());
        return random.nextBoolean();
    }


    @Override
    public boolean show() {
        // Nothing is shown by this method; rendering goes through showAd.
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Holding an ad is not enough; it must also not have expired.
        return nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Order matters: loading is cleared so load() does not return early, and destroyAd(false)
        // frees the old ad but keeps adView so the next showAd can reuse it.
        resetState();
        loading = false;
        destroyAd(false);
        load();
    }

    @Override
    public void bindView(View view) {
    }

    @Override
    public void unbindView() {
    }

    /**
     * 将广告填充到一个容器当中
     *
     * @param adContainer       广告容器
     * @param appInstallAdLayId 加载AppInstallAdView的资源文件id
     * @param contentAdLayId    加载ContentAdView的资源文件id
     */
    public void showAd(ViewGroup adContainer, @LayoutRes int appInstallAdLayId, @LayoutRes int contentAdLayId) {
        // Passing null params makes the container be emptied before the ad view is added.
        showAd(adContainer, appInstallAdLayId, contentAdLayId, null);
    }

    public void showAd(ViewGroup adContainer, @LayoutRes int appInstallAdLayId, @LayoutRes int contentAdLayId, ViewGroup.LayoutParams params) {
        // A layout id of 0 selects the library's default layout for that format.
        if (appInstallAdLayId == 0) {
            appInstallAdLayId = R.layout.admob_advanced_install;
        }
        if (contentAdLayId == 0) {
            contentAdLayId = R.layout.admob_advanced_content;
        }
        // Without a loaded ad nothing is drawn and no impression is reported; an impression is
        // reported on every call that has an ad, including rebinds into an existing view.
        if (nativeAd == null) {
            return;
        }

        // record impression event
        reportImpression(this);

        if (nativeAd instanceof NativeAppInstallAd) {
            // A new view is inflated when none exists, when it is no longer a child of this
            // container, or when it was built for the other format; otherwise the assets are
            // rebound into the current view.
            if (adView == null || adContainer.indexOfChild(adView) == -1 || !(adView instanceof NativeAppInstallAdView)) {
                // Inflated without a parent, so its layout params come from the params argument or
                // from the container's defaults when it is added.
                NativeAppInstallAdView installAdView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(appInstallAdLayId, null);
                adView = installAdView;
                bindInstallAd(installAdView, (NativeAppInstallAd) nativeAd);

                // 将AdView填充进传入的容器中
                if (params != null) {
                    // With explicit params the view is appended next to whatever the container
                    // already holds.
                    adContainer.addView(installAdView, params);
                } else {
                    // Without params the container is emptied first, so it ends up holding only
                    // the ad.
                    adContainer.removeAllViews();
                    adContainer.addView(installAdView);
                }
            } else {
                bindInstallAd((NativeAppInstallAdView) adView, (NativeAppInstallAd) nativeAd);
            }
        } else if (nativeAd instanceof NativeContentAd) {
            // Same reuse rule as the install branch, applied to content ad views.
            if (adView == null || adContainer.indexOfChild(adView) == -1 || !(adView instanceof NativeContentAdView)) {
                NativeContentAdView contentView = (NativeContentAdView) LayoutInflater.from(context).inflate(contentAdLayId, null);
                adView = contentView;
                bindContentAd(contentView, (NativeContentAd) nativeAd);

                // 将AdView填充进传入的容器中
                if (params != null) {
                    adContainer.addView(contentView, params);
                } else {
                    adContainer.removeAllViews();
                    adContainer.addView(contentView);
                }
            } else {
                bindContentAd((NativeContentAdView) adView, (NativeContentAd) nativeAd);
            }
        }
    }

    /**
     * Registers each asset view with the SDK view, fills text, images and rating, and calls
     * setNativeAd last so the SDK sees the finished view.
     */
    private void bindInstallAd(final NativeAppInstallAdView adView, NativeAppInstallAd adData) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // An optional host-app drawable named native_ad_btn replaces the CTA background; 0 means
        // it is absent and the layout's own background stays.
        int resId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (resId != 0) {
            adView.findViewById(R.id.ad_call_to_action).setBackgroundResource(resId);
        }
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setBodyView(adView.findViewById(R.id.ad_body));

        // headline
        ((TextView) adView.getHeadlineView()).setText(adData.getHeadline());
        // body
        TextView descTV = (TextView) adView.findViewById(R.id.ad_body);
        descTV.setText(adData.getBody());
        // CTA button
        ((TextView) adView.getCallToActionView()).setText(adData.getCallToAction());
        // Forced visible to undo any hiding done by the click callback.
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        // The progress view is hidden until a click: it is collapsed when its tag is null and
        // keeps its space when any tag is set.
        if (adView.findViewById(R.id.progressForwarding).getTag() == null) {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }


        // The badge view is optional in custom layouts; a missing view is skipped.
        ImageView adBadgeIv = (ImageView) adView.findViewById(R.id.adBadgeImgView);
        if (adBadgeIv != null) {
            boolean isRtoL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRtoL) {
                adBadgeIv.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeIv.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        // image
        List<NativeAd.Image> images = adData.getImages();
        if (images != null && !images.isEmpty()) {
            // If the image has already been downloaded it is set now; otherwise a listener sets it
            // on arrival. The listener replaces any earlier one, so only the view bound most
            // recently is updated.
            if (imageBitmap != null) {
                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                setImageListener(new BitmapReadyListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                        // loadImage stores imageBitmap before calling the listener, so the field
                        // equals the bitmap argument here; nothing is drawn once the ad is
                        // destroyed or no view is held.
                        if (nativeAd != null && AdmobNativeAd.this.adView != null) {
                            ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                        }
                    }
                });
            }
        }

        // icon
        if (adData.getIcon() == null) {
            // An ad with no icon shows the bundled placeholder drawable.
            adView.getIconView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getIconView()).setImageResource(R.drawable.ad_load_icon);
        } else {
            adView.getIconView().setVisibility(View.VISIBLE);
            if (iconBitmap != null) {
                ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
            } else {
                // Same deferred pattern as the image: the cached icon is set now, or a replacing
                // listener sets it later.
                setIconListener(new BitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                        if (nativeAd != null && AdmobNativeAd.this.adView != null) {
                            ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        // Stars appear only when a rating exists and the body is empty. For example, rating 4.5
        // with body "" shows the stars and collapses the body; any non-empty body hides the stars
        // even when a rating is present.
        if (adData.getStarRating() != null && TextUtils.isEmpty(adData.getBody())) {
            ((RatingBar) adView.getStarRatingView()).setRating(adData.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            descTV.setVisibility(View.GONE);
        } else {
            adView.getStarRatingView().setVisibility(View.GONE);
            descTV.setVisibility(View.VISIBLE);
        }

        // Called after all asset views are registered and filled.
        adView.setNativeAd(adData);
    }

    /**
     * Same flow as bindInstallAd, with the logo in the icon slot and no star rating.
     */
    private void bindContentAd(final NativeContentAdView adView, NativeContentAd adData) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));

        adView.setImageView(adView.findViewById(R.id.ad_image));
        // Same optional host-app CTA background lookup as for install ads.
        int resId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (resId != 0) {
            adView.findViewById(R.id.ad_call_to_action).setBackgroundResource(resId);
        }
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
        adView.setBodyView(adView.findViewById(R.id.ad_body));

        // headline
        ((TextView) adView.getHeadlineView()).setText(adData.getHeadline());
        // body
        ((TextView) adView.findViewById(R.id.ad_body)).setText(adData.getBody());
        // CTA button
        ((TextView) adView.getCallToActionView()).setText(adData.getCallToAction());
        // Restores the CTA button if a previous click hid it.
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        // Same tag rule for the progress view as in bindInstallAd.
        if (adView.findViewById(R.id.progressForwarding).getTag() == null) {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }

        ImageView adBadgeIv = (ImageView) adView.findViewById(R.id.adBadgeImgView);
        if (adBadgeIv != null) {
            boolean isRtoL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRtoL) {
                adBadgeIv.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeIv.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        // image
        List<NativeAd.Image> images = adData.getImages();
        if (images != null && !images.isEmpty()) {
            if (imageBitmap != null) {
                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                // The cached image is set now, or a replacing listener sets it when the download
                // finishes.
                setImageListener(new BitmapReadyListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                        if (nativeAd != null && AdmobNativeAd.this.adView != null) {
                            ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                        }
                    }
                });
            }
        }

        // icon
        if (adData.getLogo() == null) {
            // A content ad without a logo shows the bundled placeholder drawable.
            adView.getLogoView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getLogoView()).setImageResource(R.drawable.ad_load_icon);
        } else {
            adView.getLogoView().setVisibility(View.VISIBLE);
            if (iconBitmap != null) {
                ((ImageView) adView.getLogoView()).setImageBitmap(iconBitmap);
            } else {
                setIconListener(new BitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                        if (nativeAd != null && AdmobNativeAd.this.adView != null) {
                            ((ImageView) adView.getLogoView()).setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        // Hands the filled view to the SDK only after every asset view is set.
        adView.setNativeAd(adData);

    }

    /**
     * Frees the held ad and clears its cached assets; isTotal also drops adView. The loading flag
     * is not changed here.
     */
    public void destroyAd(boolean isTotal) {
        if (nativeAd != null) {
            if (nativeAd instanceof NativeAppInstallAd) {
                // For ads with video content, the media view is detached and the ad is set on
                // adView again before the ad is destroyed.
                if (((NativeAppInstallAd) nativeAd).getVideoController().hasVideoContent() && adView != null) {
                    if (adView instanceof NativeAppInstallAdView) {
                        ((NativeAppInstallAdView) adView).setMediaView(null);
                    }
                    adView.setNativeAd(nativeAd);
                }
                ((NativeAppInstallAd) nativeAd).destroy();
            } else if (nativeAd instanceof NativeContentAd) {
                // Same video handling for content ad views.
                if (((NativeContentAd) nativeAd).getVideoController().hasVideoContent() && adView != null) {
                    if (adView instanceof NativeContentAdView) {
                        ((NativeContentAdView) adView).setMediaView(null);
                    }
                    adView.setNativeAd(nativeAd);
                }
                ((NativeContentAd) nativeAd).destroy();
            }
            // With nativeAd null, isLoaded returns false and showAd draws nothing until the next
            // ad arrives.
            nativeAd = null;
            resetState();
        }
        // With false, adView survives so showAd can rebind into it; with true, the next showAd
        // inflates a fresh view.
        if (isTotal) {
            adView = null;
        }
    }

}
