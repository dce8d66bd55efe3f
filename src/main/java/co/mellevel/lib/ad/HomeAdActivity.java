/*
 * A full-screen activity that shows the loaded "full_home" ad of the placement named in the
 * ad_placement extra. It finishes at once when no such ad is ready, when its layout type is not
 * rendered here, or when native images are missing. Otherwise it picks one of two layouts, binds
 * the ad data and tells the ad's listener it was shown. Back, the close button and destruction all
 * close the ad through onBackPressed.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    private HomeInterstitialAd adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String placement = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(placement)) {
                BaseAd ad = AdDisplayer.getAdByPlacementAndId(placement, "full_home");
                if (ad != null && ad instanceof HomeInterstitialAd) {
                    adData = (HomeInterstitialAd) ad;
                    // Layout types 2, 4, 5 and 6 are not rendered here; type 3 uses the image-only
                    // layout and every other type uses the native layout.
                    if (adData.layoutType == 4 || adData.layoutType == 5 || adData.layoutType == 6 || adData.layoutType == 2) {
                        finish();
                        return;
                    }

                    if (adData.layoutType == 3) {
                        setContentView(R.layout.activity_home_ad3);
                        bindFullAdViews();
                    } else {
                        // The native layout needs both the icon and the main image.
                        if (adData.iconBitmap == null || adData.imageBitmap == null) {
                            finish();
                            return;
                        }
                        setContentView(R.layout.activity_home_ad1);
                        // An optional background drawable looked up by name; 0 means the app does
                        // not define it, so the layout's own background stays.
                        int resId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                        if (resId != 0) {
                            findViewById(R.id.homeAdContainer).setBackgroundResource(resId);
                        }
                        bindNativeAdViews();
                    }

                    if (adData.listener != null) {
                        adData.listener.onAdShown();
                    }
                    adData.setOpened(true);
                    // Returning here skips the finish below; any exception during setup ends in
                    // finish instead.
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        finish();
    }

    private void bindNativeAdViews() {
        ImageView iconImageView = (ImageView) findViewById(R.id.imageViewAdIcon);
        TextView appNameTextView = (TextView) findViewById(R.id.textViewAppName);
        TextView appDescTextView = (TextView) findViewById(R.id.textViewAppDesc);
        TextView actionTextView = (TextView) findViewById(R.id.textViewAction);
        findViewById(R.id.closeAdImageView).setOnClickListener(this);

        appNameTextView.setText(adData.title);
        appDescTextView.setText(adData.description);
        actionTextView.setText(adData.ctaText);
        iconImageView.setImageBitmap(adData.iconBitmap);
        adData.bindView(actionTextView);

        int resId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (resId != 0) {
            actionTextView.setBackgroundResource(resId);
        }

        // The same bitmap fills both the shadow image and the main image.
        ImageView imageJacket = (ImageView) findViewById(R.id.imageViewAdPicShadow);
        imageJacket.setImageBitmap(adData.imageBitmap);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewAdPic);
        imageView.setImageBitmap(adData.imageBitmap);
    }

    private void bindFullAdViews() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView imageView = (ImageView) findViewById(R.id.adImageView);
        imageView.setImageBitmap(adData.imageBitmap);
        adData.bindView(imageView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // a screen ended other than by the back key or the close button (not a rotation) closes the ad as they do
        if (adData != null && !isChangingConfigurations()) {
            onBackPressed();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clearing adData makes a later call, such as from onDestroy after a back press, skip this
        // block, so the close callback and the reload run only once.
        if (adData != null) {
            adData.destroy();
            if (adData.listener != null) {
                adData.listener.onAdClosed();
            }
            adData.setOpened(false);
            adData.reload();
            adData = null;
        }
        // Any exception from the default back handling is ignored, so the ad cleanup above still
        // stands.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }
}
