/*
 * Shows one native ad inside a fragment, picking the ad placement by whether the VPN is running.
 * onStart takes a ready ad if there is one; otherwise it polls every 300 ms through
 * waitForAdRunnable, and after 3 seconds it gives up, asks the host activity to show its trial
 * offer and marks the fragment timed out so later starts skip loading. A found ad gets the shared
 * listener, is drawn as a big image layout or a compact icon layout, and is bound to the root
 * view. A click reloads the ad, records the click and, 5 seconds later, checks the foreground
 * package to decide on an install tip overlay; onStop unbinds and drops the ad.
 */
package co.mellevel.lib.vip.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.BitmapLoadListener;
import co.mellevel.lib.ad.nativead.BitmapReadyListener;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.activity.VipMainActivity;
import co.mellevel.lib.vip.util.DeviceUtils;
import co.mellevel.lib.vip.view.InstallTipView;
import co.mellevel.lib.vip.receiver.DuappsAdReceiver;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

public class VipAdFragment extends Fragment {
    /**
     * Handler on the creating thread's looper that runs the polling and the delayed click check;
     * onDestroy clears all of its callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Views inside the two stubs are looked up lazily the first time each layout is drawn, then
     * reused.
     */
    private LinearLayout emptyAdLayout;
    private LinearLayout bigAdLayout;
    private ImageView emptyAdIconView;
    private TextView emptyAdNameView;
    private TextView emptyAdDescView;
    private ImageView bigAdPicView;
    private ImageView adIconView;
    private TextView adNameView;
    private TextView adDescView;
    private ViewStub bigAdStub;
    private ViewStub emptyAdStub;
    private TextView installView;
    private ContentLoadingProgressBar progressBar;
    private View adView;
    private NativeAdBase currentAd;
    private View tryLayout;
    private FrameLayout adChoiceLayout;
    /**
     * Host captured in onCreate; waitForAdRunnable casts it to VipMainActivity, so the host must
     * be that type.
     */
    private Context activity;

    /**
     * Set once the ad wait passes 3 seconds; from then on onStart returns early, and nothing in
     * this class resets it.
     */
    private boolean timedOut;
    /**
     * Time the current wait began; each poll compares the clock against it.
     */
    private long startTime;
    /**
     * Shared listener attached to every ad this fragment shows; only close and click are acted on.
     */
    private AdEventListener adListener = new AdEventListener() {
        @Override
        public void onAdLoaded() {
            //ignore
        }

        @Override
        public void onAdLoadFailed() {
            //ignore
        }

        @Override
        public void onAdClosed() {
            // Closing re-renders the current ad in place.
            showAd();
        }

        @Override
        public void onAdReloading(BaseAd nextAd) {
            //ignore
        }

        @Override
        public void onAdClicked() {
            try {
                // Unbind and reload are wrapped so a failure there does not stop the click
                // handling below.
                currentAd.unbindView();
                currentAd.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Swaps the install label for a spinner while the ad reloads; showAd swaps them back.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                installView.setVisibility(View.INVISIBLE);
            }

            // The click is recorded under the same placement name that was used to fetch the ad.
            if (VpnManager.peekInstance().isVpnRunning()) {
                DuappsAdReceiver.setAdClicked("vpn_vip_connected", true);
            } else {
                DuappsAdReceiver.setAdClicked("vpn_vip_disconnected", true);
            }

            // After 5 seconds, checks whether the click brought the package named in the check to
            // the foreground.
            handler.postDelayed(checkPlayStoreRunnable, 5000);
        }

        @Override
        public void onAdShown() {
            //ignore
        }
    };

    private Runnable checkPlayStoreRunnable = new Runnable() {
        @Override
        public void run() {
            String pkg = DeviceUtils.getForegroundPackage(getContext());
            // Only a case-insensitive match on this package shows the tip; a null or empty result
            // does nothing.
            if (!TextUtils.isEmpty(pkg) && pkg.equalsIgnoreCase("com.android.vending")) {
                showInstallTip();
            }
        }
    };

    private Runnable waitForAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy so only one poll is pending at a time.
            handler.removeCallbacks(waitForAdRunnable);
            // Example: with startTime at t=0 and polls every 300 ms, the poll at about t=3000
            // gives up; earlier polls go on to the lookup.
            if (System.currentTimeMillis() - startTime >= 3000L) {
                ((VipMainActivity) activity).showTrialOffer();
                timedOut = true;
                return;
            }

            BaseAd ad;
            // Placement name follows VPN state, as in onStart.
            if (VpnManager.peekInstance().isVpnRunning()) {
                ad = AdDisplayer.getAdWithOptions(VipAdFragment.this.getContext(), "vpn_vip_connected", false, false);
            } else {
                ad = AdDisplayer.getAdWithOptions(VipAdFragment.this.getContext(), "vpn_vip_disconnected", false, false);
            }

            // Only native ads that are not HomeInterstitialAd are shown; null or any other ad type
            // leads to another poll 300 ms later.
            if (ad != null && ad instanceof NativeAdBase && !(ad instanceof HomeInterstitialAd)) {
                currentAd = (NativeAdBase) ad;
                currentAd.setListener(adListener);
                showAd();
            } else {
                handler.postDelayed(waitForAdRunnable, 300);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here because later callbacks use it for the cast and for the application context.
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is kept for binding, animation and hiding.
        adView = inflater.inflate(R.layout.layout_vip_ad, null);
        tryLayout = adView.findViewById(R.id.vip_try_layout);
        installView = (TextView) adView.findViewById(R.id.install_tv);
        progressBar = (ContentLoadingProgressBar) adView.findViewById(R.id.progress_bar);
        bigAdStub = (ViewStub) adView.findViewById(R.id.stub_ad_big);
        emptyAdStub = (ViewStub) adView.findViewById(R.id.stub_ad_empty);
        return adView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips all loading while a NodeCache session is active or after an earlier wait timed
        // out.
        if (NodeCache.isSessionActive() || timedOut) return;
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            installView.setVisibility(View.VISIBLE);
        }
        // Hidden until showAd has an ad to display.
        tryLayout.setVisibility(View.GONE);

        BaseAd ad;
        if (VpnManager.peekInstance().isVpnRunning()) {
            ad = AdDisplayer.getReadyAd(getContext(), "vpn_vip_connected");
        } else {
            ad = AdDisplayer.getReadyAd(getContext(), "vpn_vip_disconnected");
        }

        if (ad != null && ad instanceof NativeAdBase && !(ad instanceof HomeInterstitialAd)) {
            currentAd = (NativeAdBase) ad;
            currentAd.setListener(adListener);
            showAd();
        }

        // Polling starts only when no ready ad was found, and startTime opens a new 3 second
        // window.
        if (null == currentAd) {
            startTime = System.currentTimeMillis();
            handler.post(waitForAdRunnable);
        }
    }

    private void showAd() {
        // isAdded stops rendering after the fragment is detached, for example when onAdClosed
        // fires late.
        if (currentAd != null && isAdded()) {
            animateIn();
            tryLayout.setVisibility(View.VISIBLE);
            // An ad with neither an image bitmap nor an image URL uses the compact layout; either
            // image source picks the big one.
            if (currentAd.imageBitmap == null && TextUtils.isEmpty(currentAd.imageUrl)) {
                renderEmptyAd(currentAd);
            } else {
                renderBigAd(currentAd);
            }

            progressBar.setVisibility(View.INVISIBLE);
            installView.setVisibility(View.VISIBLE);
            try {
                // Clears any click listener on the root before the ad binds the view.
                adView.setOnClickListener(null);
                currentAd.bindView(adView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills title and description from currentAd but the icon from the ad passed in; showAd passes
     * currentAd, so both agree.
     */
    public void renderEmptyAd(NativeAdBase ad) {
        bigAdStub.setVisibility(View.GONE);
        emptyAdStub.setVisibility(View.VISIBLE);

        if (null == emptyAdLayout) {
            emptyAdLayout = (LinearLayout) adView.findViewById(R.id.empty_ad_layout);
            emptyAdIconView = (ImageView) adView.findViewById(R.id.empty_ad_ic_iv);
            emptyAdNameView = (TextView) adView.findViewById(R.id.empty_ad_name_tv);
            emptyAdDescView = (TextView) adView.findViewById(R.id.empty_ad_app_desc_tv);
        }

        emptyAdNameView.setText(currentAd.title);
        emptyAdDescView.setText(currentAd.description);

        // Icon source order: cached bitmap, then the placeholder when there is no URL, otherwise a
        // listener that sets the icon once it loads.
        if (ad.iconBitmap != null) {
            emptyAdIconView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            emptyAdIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            ad.setIconListener(new BitmapLoadListener() {
                @Override
                public void onBitmapLoaded(NativeAdBase nativeAd, Bitmap icon) {
                    emptyAdIconView.setImageBitmap(icon);
                }
            });
        }
    }

    public void renderBigAd(NativeAdBase ad) {
        bigAdStub.setVisibility(View.VISIBLE);
        emptyAdStub.setVisibility(View.GONE);

        if (null == bigAdLayout) {
            bigAdLayout = (LinearLayout) adView.findViewById(R.id.big_ad_layout);
            bigAdPicView = (ImageView) adView.findViewById(R.id.ad_pic_iv);
            adIconView = (ImageView) adView.findViewById(R.id.ad_icon_iv);
            adNameView = (TextView) adView.findViewById(R.id.ad_name_tv);
            adDescView = (TextView) adView.findViewById(R.id.ad_desc_tv);
            adChoiceLayout = (FrameLayout) adView.findViewById(R.id.adChoiceLayout);
        }

        // Facebook ads also get an AdChoicesView added to the choice container.
        if (ad instanceof FacebookNativeAd) {
            FacebookNativeAd fbAd = (FacebookNativeAd) ad;
            NativeAd nativeAd = fbAd.getNativeAd();
            if (nativeAd != null) {
                AdChoicesView adChoicesView = new AdChoicesView(activity.getApplicationContext(), nativeAd, true);
                adChoiceLayout.addView(adChoicesView);
            }
        }

        adNameView.setText(ad.title);
        adDescView.setText(ad.description);

        if (ad.iconBitmap != null) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            ad.setIconListener(new BitmapLoadListener() {
                @Override
                public void onBitmapLoaded(NativeAdBase nativeAd, Bitmap icon) {
                    adIconView.setImageBitmap(icon);
                }
            });
        }

        // The main picture follows the same order as the icon, with its own default image.
        if (ad.imageBitmap != null) {
            bigAdPicView.setImageBitmap(ad.imageBitmap);
        } else if (TextUtils.isEmpty(ad.imageUrl)) {
            bigAdPicView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            ad.setImageListener(new BitmapReadyListener() {
                @Override
                public void onBitmapLoaded(NativeAdBase currentAd, Bitmap image) {
                    bigAdPicView.setImageBitmap(image);
                }
            });
        }
    }

    public void animateIn() {
        // Scales the root view vertically from 0 to 1 over 400 ms each time an ad is shown.
        ObjectAnimator anim = ObjectAnimator.ofFloat(adView, View.SCALE_Y, 0, 1);
        anim.setDuration(400);
        anim.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(waitForAdRunnable);    // onStart waits for an ad again
        if (null != currentAd) {
            // Dropping the ad means the next onStart looks up a fresh one.
            currentAd.unbindView();
            currentAd = null;
        }
    }

    public void setAdHidden(boolean hidden) {
        // GONE rather than INVISIBLE, so the hidden ad takes no layout space.
        if (hidden) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    private void showInstallTip() {
        Context ctx = getContext();
        // Returns quietly when there is no context, for example if the fragment detached during
        // the 5 second delay.
        if (null == ctx) return;

        // The overlay is shown only when SYSTEM_ALERT_WINDOW is reported as granted.
        boolean canInstallTip = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.SYSTEM_ALERT_WINDOW);

        if (canInstallTip) {
            // The tip singleton is built from the application context, so it does not hold this
            // fragment's activity.
            InstallTipView.getInstance(ctx.getApplicationContext()).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending poll, click check and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
