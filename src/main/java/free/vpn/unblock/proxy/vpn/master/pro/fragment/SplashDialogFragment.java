/*
 * Shows the startup splash: reveals a clipped logo step by step, polls for a "splash" native ad,
 * shows it, and runs a three-second countdown that then hides or removes the splash. Handler
 * messages drive the sequence: 101 grows the logo, then queues 103 (ad polling) and 102
 * (countdown). showAd binds the ad into the layout and starts a shine sweep over its action
 * button. animateDismiss either fades the view out and has MainActivity remove it, or shrinks it
 * toward a point; animateIn reverses the shrink. onStop may also show a remote-config update
 * prompt.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BitmapLoadListener;
import co.mellevel.lib.ad.nativead.BitmapReadyListener;
import co.mellevel.lib.ad.nativead.CtNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeAppAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.anim.RateLogger;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.utils.AppPrefs;

import com.pridefen.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.util.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreate and cast to MainActivity in several places, so the host activity must be a
     * MainActivity.
     */
    private Context context;
    private View rootView;
    /**
     * Added to the ClipDrawable level on every 4 ms tick; read from a dimension resource in
     * onViewCreated.
     */
    private int logoDelta;
    /**
     * Debounce stamp shared by both animateDismiss paths: the fade path needs more than 500 ms
     * since the last run, the shrink path more than 1000 ms.
     */
    private long lastAnimTime;
    private ClipDrawable logoClip;
    private ImageView adCover;
    private LinearLayout adLayout;
    private ImageView closeButton;
    private FrameLayout adContainer;
    private ImageView adIcon;
    private TextView adAction;
    private ContentLoadingProgressBar redirectProgress;
    private ProgressBar countdownProgress;
    private AlertDialog updateDialog;
    /**
     * Last ad given to showAd; late bitmap callbacks compare against it so they ignore replaced
     * ads, and animateIn re-shows it.
     */
    private NativeAdBase currentAd;
    private ImageView flickerView;

    private ObjectAnimator countdownAnimator;
    private ObjectAnimator flickerAnimator;
    /**
     * Set in onViewCreated; message 103 uses it to hold back HomeAppAd for the first five seconds.
     */
    long startTimeMillis;
    /**
     * 1 makes the sweep run once; showAd sets -1 once reparentAd is true, which repeats the sweep
     * every second.
     */
    private int flickerState;

    /**
     * True after the ad is clicked and reset by each showAd; it blocks the countdown's own
     * dismiss, makes onStop remove the splash, and clears adLayout after a shrink.
     */
    private boolean adClosed = false;
    /**
     * Picks the animateDismiss path: true fades out and removes the splash, false shrinks it so
     * animateIn can bring it back.
     */
    private boolean dismissRequested = false;
    public boolean isDismissRequested() {
        return dismissRequested;
    }

    /**
     * Message 101 steps the logo, 102 starts the countdown, 103 polls for the splash ad.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 101: {
                    // 10000 is the ClipDrawable maximum level, so the logo is fully shown; 103 is
                    // queued before 102, so an ad found at once starts the countdown first and 102
                    // then does nothing.
                    if (logoClip.getLevel() >= 10000) {
                        handler.sendEmptyMessage(103);
                        handler.sendEmptyMessage(102);

                    } else {
                        // The level may overshoot, so the check uses >=; with a delta of 100,
                        // level 9950 becomes 10050 and the next tick stops.
                        logoClip.setLevel(logoClip.getLevel() + logoDelta);
                        handler.sendEmptyMessageDelayed(101, 4);
                    }
                    break;
                }
                case 102: {
                    startCountdown();
                    break;
                }
                case 103: {
                    try {
                        BaseAd baseAd = AdDisplayer.getAd(context, "splash", false);
                        // Any ad type other than HomeAppAd is taken at once; a HomeAppAd found
                        // 3000 ms after start is skipped and polled again 300 ms later.
                        if (baseAd != null && (!(baseAd instanceof HomeAppAd) || System.currentTimeMillis() - startTimeMillis > 5000)) {
                            if (baseAd instanceof NativeAdBase) {
                                showAd((NativeAdBase) baseAd);

                                // startCountdown does nothing while the countdown is running, so
                                // this only restarts it once it has ended.
                                startCountdown();
                            }
                            // Once an ad is returned, polling stops even when it is not a native
                            // ad.
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Exceptions and missing ads both fall through to a retry, which ends once the
                    // fragment is no longer visible.
                    if (isVisible()) {
                        handler.sendEmptyMessageDelayed(103, 300);
                    }
                    break;
                }
            }
            return false;
        }
    });
    /**
     * Binds a native ad into the splash, choosing its layout and view set by ad kind, wires its
     * click handling and starts the shine sweep; it is called both from ad polling and from
     * animateIn.
     */
    private void showAd(@NonNull final NativeAdBase nativeAd) {

        // A previous CtNativeAd had put its own view in adContainer, so adLayout is detached
        // before a different kind of ad uses it.
        if (!(nativeAd instanceof CtNativeAd)
                && currentAd != null && currentAd instanceof CtNativeAd) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        if (currentAd != null) {
            currentAd.unbindView();
        }

        // An ad with a cover image or image URL gets the large layout, any other ad the small one.
        // A ViewStub leaves the hierarchy once inflated, so later calls find null and skip the
        // inflate.
        int adLayoutId = (nativeAd.imageBitmap != null || !TextUtils.isEmpty(nativeAd.imageUrl)) ? R.id.layout_splash_ad_large : R.id.layout_splash_ad_small;

        ViewStub viewStub = rootView.findViewById(adLayoutId);
        if (viewStub != null) {
            viewStub.inflate();
        }

        // After animateIn, adLayout is moved back into adContainer before the views are looked up.
        if (reparentAd) {
            ViewGroup parent = (ViewGroup) adLayout.getParent();
            if (parent != null) {
                parent.removeView(adLayout);
            }
            adContainer.addView(adLayout);
        }

        // These views come from the inflated stub layout, so they are looked up again on each
        // call.
        adCover = rootView.findViewById(R.id.iv_splash_ad_cover);
        adIcon = rootView.findViewById(R.id.iv_splash_ad_icon);
        FrameLayout choiceContainer = rootView.findViewById(R.id.choice_splash_fb);
        TextView adTitle = rootView.findViewById(R.id.tv_splash_ad_title);
        TextView adDesc = rootView.findViewById(R.id.tv_splash_ad_desc);
        adAction = rootView.findViewById(R.id.tv_splash_ad_action);
        redirectProgress = rootView.findViewById(R.id.loading_redirect_splash);

        flickerView = rootView.findViewById(R.id.flicker_iv);

        // Cleared so repeated showAd calls do not stack AdChoices views.
        if (choiceContainer != null) {
            choiceContainer.removeAllViews();
        }

        // A CtNativeAd brings its own view, which replaces everything in the container.
        if (nativeAd instanceof CtNativeAd) {
            CTAdvanceNative advanceNative = ((CtNativeAd) nativeAd).getAdvanceNative();
            adContainer.removeAllViews();
            ViewGroup parent = (ViewGroup) advanceNative.getParent();
            if (parent != null) {
                parent.removeView(advanceNative);
            }
            adContainer.addView(advanceNative);

        } else {
            if (choiceContainer != null && nativeAd instanceof FacebookNativeAd) {
                final NativeAd ad = ((FacebookNativeAd) nativeAd).getNativeAd();
                if (ad != null) {
                    choiceContainer.addView(new AdChoicesView(context, ad, true));
                }
            }

            // adLayout is added only if it is not already a child, so repeated calls do not add it
            // twice.
            if (adContainer.indexOfChild(adLayout) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            }
        }

        // The tag marks that the fade-in has played; animateDismiss clears it after a click so the
        // next showing fades in again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator alphaIn = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0, 1f);
            alphaIn.setDuration(200);
            alphaIn.start();
        }

        adContainer.setVisibility(View.VISIBLE);
        adClosed = false;

        // On click the sweep stops, the ad is unbound and the action is swapped for a redirect
        // spinner; removing 102 and the queued sweep keeps the handler from starting the countdown
        // or another sweep.
        nativeAd.setListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                cancelFlicker();
                flickerView.setVisibility(View.INVISIBLE);

                adClosed = true;
                nativeAd.unbindView();
                adAction.setVisibility(View.INVISIBLE);
                redirectProgress.setVisibility(View.VISIBLE);
                handler.removeMessages(102);

                handler.removeCallbacks(flickerRunnable);
            }
        });


        // AdMob inflates its own layout into adContainer, so the action, progress and shine views
        // are looked up again from that layout before the sweep uses them.
        if (nativeAd instanceof AdmobNativeAd) {
            adContainer.removeAllViews();
            ((AdmobNativeAd) nativeAd).showAd(adContainer, R.layout.layout_splash_admob_advanced_install, R.layout.layout_splash_admob_advanced_content);
            adAction = rootView.findViewById(R.id.ad_call_to_action);
            redirectProgress =  rootView.findViewById(R.id.progressForwarding);
            flickerView = rootView.findViewById(R.id.flicker_iv);

            adContainer.setPadding(0, DeviceUtil.dpToPx(context, 24), 0, 0);

            currentAd = nativeAd;
            flickerState = 1;
            if (reparentAd) {
                flickerState = -1;
            }

            handler.postDelayed(flickerRunnable, 200);

        } else {
            adLayout.setVisibility(View.VISIBLE);
            adIcon.setVisibility(View.VISIBLE);
            redirectProgress.setVisibility(View.INVISIBLE);
            adAction.setVisibility(View.VISIBLE);

            adTitle.setText(nativeAd.title);
            adDesc.setText(nativeAd.description);
            adAction.setText(nativeAd.ctaText);

            // With no cover image the icon is drawn circular; with one it stays square on a
            // transparent background.
            if (nativeAd.iconBitmap != null && !nativeAd.iconBitmap.isRecycled()) {
                if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                    adIcon.setImageDrawable(roundBitmap(nativeAd.iconBitmap));
                } else {
                    adIcon.setImageBitmap(nativeAd.iconBitmap);
                    adIcon.setBackgroundColor(Color.TRANSPARENT);
                }

            } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
                adIcon.setImageResource(R.drawable.ic_ad_icon_default);
                adIcon.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // The icon arrives later; the callback reads nativeAd.iconBitmap and does nothing
                // if another ad has since been shown.
                nativeAd.setIconListener(new BitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                        if (currentAd != null && currentAd == ad) {
                            if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                                adIcon.setImageDrawable(roundBitmap(nativeAd.iconBitmap));
                            } else {
                                adIcon.setImageBitmap(nativeAd.iconBitmap);
                                adIcon.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }
                });
            }

            // adCover is null until the large layout has been inflated.
            if (adCover != null) {
                adCover.setVisibility(View.VISIBLE);
                if (nativeAd.imageBitmap != null && !nativeAd.imageBitmap.isRecycled()) {
                    adCover.setImageBitmap(nativeAd.imageBitmap);
                } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                    adCover.setImageResource(R.drawable.native_ad_default_image);
                } else {
                    // A loading placeholder stays until the cover bitmap arrives for the ad that
                    // is still current.
                    adCover.setImageResource(R.drawable.native_ad_load_image);
                    nativeAd.setImageListener(new BitmapReadyListener() {
                        @Override
                        public void onBitmapLoaded(NativeAdBase ad, Bitmap bitmap) {
                            if (currentAd != null && currentAd == ad) {
                                adCover.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }

            // Facebook ads register only the action button, other ads the whole layout.
            if (nativeAd instanceof FacebookNativeAd) {
                nativeAd.bindView(adAction);

            }else {
                nativeAd.bindView(adLayout);
            }

            currentAd = nativeAd;

            flickerState = 1;
            if (reparentAd) {
                flickerState = -1;
            }

            handler.postDelayed(flickerRunnable, 200);



            // Records the type of the ad just shown, except for the Facebook and AdMob advanced
            // types.
            if (!"native_fb".equals(currentAd.getAdType())
                    && !"native_advanced_admob".equals(currentAd.getAdType())) {
                AppPrefs.putString(context, "native_platform_shown", currentAd.getAdType());
            }

        }

    }

    /**
     * Wraps the bitmap as a circular drawable using this fragment's resources.
     */
    private Drawable roundBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * Hides the splash. If dismissRequested is set it fades out and MainActivity hides and removes
     * it. Otherwise it stops ad polling and shrinks the view toward (endX, endY) so animateIn can
     * restore it. Each path ignores calls made too soon after the last animation.
     */
    public void animateDismiss(float endX, float endY) {
        if (dismissRequested && rootView != null && System.currentTimeMillis() - lastAnimTime > 500) {
            lastAnimTime = System.currentTimeMillis();
            ((MainActivity) context).supportInvalidateOptionsMenu();

            rootView.animate().alpha(0).setDuration(240);
            ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f);
            anim.setDuration(240);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (context != null) {
                        ((MainActivity) context).hideSplash();
                        ((MainActivity) context).removeSplash();
                    }
                }
            });
            anim.start();

        } else {
            // Stops polling so no new ad replaces the current one while the splash is hidden.
            handler.removeMessages(103);
            if (rootView != null && System.currentTimeMillis() - lastAnimTime > 1000) {
                lastAnimTime = System.currentTimeMillis();
                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 1f, 0f);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 1f, 0f);
                scaleXAnim.setDuration(320);
                scaleYAnim.setDuration(320);

                // Offset from the view centre to the target, e.g. endX 900 on a 1080-wide view
                // gives 900 - 540 = 360.
                float dx = endX - rootView.getWidth() / 2;
                ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, 0, dx);

                float dy = endY - rootView.getHeight() / 2;
                ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, 0, dy);
                translationXAnim.setDuration(220);
                translationYAnim.setDuration(220);
                translationXAnim.setStartDelay(100);
                translationYAnim.setStartDelay(100);

                // Alpha only drops to 0.7; the scale to zero is what makes it vanish.
                ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0.7f);
                anim.setDuration(320);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Left visible so the splash can still be closed once animateIn brings it
                        // back.
                        closeButton.setVisibility(View.VISIBLE);
                        rootView.setVisibility(View.INVISIBLE);
                        // After a click the ad layout is reset so a later showAd fades it in
                        // again.
                        if (adClosed) {
                            adLayout.setTag(null);
                            adLayout.setVisibility(View.INVISIBLE);
                        }
                        if (context != null) {
                            ((MainActivity) context).hideSplash();
                        }

                    }
                });
                animatorSet.playTogether(scaleXAnim, scaleYAnim, anim, translationXAnim, translationYAnim);
                animatorSet.start();

                ((MainActivity) context).supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Slides flickerView across the action button, e.g. a 300 px button and a 60 px shine give 0
     * to 240 px over 1200 ms. Widths are read when it runs, not when it is posted.
     */
    private Runnable flickerRunnable = new Runnable() {
        @Override
        public void run() {
            flickerAnimator = ObjectAnimator.ofFloat(flickerView, View.TRANSLATION_X,
                    0, adAction.getWidth() - flickerView.getWidth());
            flickerAnimator.setDuration(1200);
            flickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flickerView.setVisibility(View.INVISIBLE);

                    // a state of 1 flickers only once; any other state keeps repeating
                    if (flickerState != 1) {
                        handler.postDelayed(flickerRunnable, 1000);
                    }
                }
            });
            flickerView.setVisibility(View.VISIBLE);
            flickerAnimator.start();
        }
    };
    /**
     * Set by animateIn and never cleared here; once true, every showAd moves adLayout into
     * adContainer and uses the repeating sweep.
     */
    private boolean reparentAd = false;

    /**
     * Reverses the shrink from animateDismiss, starting at the current translation and going back
     * to full size. It sets dismissRequested so the next dismiss removes the splash. It re-shows
     * the current ad with the repeating sweep.
     */
    public void animateIn() {
        if (rootView != null) {
            dismissRequested = true;
            rootView.setVisibility(View.VISIBLE);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 0f, 1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 0f, 1f);
            scaleXAnim.setDuration(320);
            scaleYAnim.setDuration(320);

            ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.7f, 1f);
            anim.setDuration(320);

            float startX = rootView.getTranslationX();
            ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, startX, 0f);

            float startY = rootView.getTranslationY();
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, startY, 0f);
            translationXAnim.setDuration(220);
            translationYAnim.setDuration(220);
            translationXAnim.setStartDelay(100);
            translationYAnim.setStartDelay(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXAnim, scaleYAnim, anim, translationXAnim, translationYAnim);
            animatorSet.start();

            if (currentAd != null) {
                reparentAd = true;
                showAd(currentAd);
            }
        }
    }

    /**
     * Called by the close button and the countdown bar. The countdown listeners are removed before
     * cancelling so its end callback cannot start a second dismiss.
     */
    @Override
    public void onClick(View v) {
        handler.removeMessages(102);
        if (countdownAnimator != null) {
            countdownAnimator.removeAllListeners();
            countdownAnimator.cancel();
        }

        // Both registered views request full removal, so animateDismiss takes the fade path.
        if (v.getId() == R.id.countdown_progressbar
                || v.getId() == R.id.iv_close_splash) {
            dismissRequested = true;
        }
        animateDismiss(((MainActivity) context).getWallCenterX(), ((MainActivity) context).getWallCenterY());

        countdownProgress.setVisibility(View.INVISIBLE);
        cancelFlicker();
    }

    /**
     * Asks AdDisplayer for the splash placement at creation, before message 103 starts polling it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (!DeviceUtil.isNetworkConnected(context)) {
            VpnManager.peekInstance().trackEvent("vpn_0_network_not_available");
        }

        new AdDisplayer.Builder(context).setPlacement("splash").build().show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        if (DeviceUtil.isPromotionDay()) {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        } else {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        }
        return rootView;
    }

    /**
     * Runs the progress bar from its current value to its max in 3000 ms unless a countdown is
     * already running. When it ends without an ad click, the splash is removed if no ad was shown,
     * otherwise shrunk.
     */
    private void startCountdown() {
        if (countdownAnimator == null || !countdownAnimator.isRunning()) {
            countdownProgress.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            countdownAnimator = ObjectAnimator.ofInt(countdownProgress, "progress",
                    countdownProgress.getMax()).setDuration(3000);
            countdownAnimator.start();

            countdownAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!adClosed) {
                        if (currentAd == null) {
                            dismissRequested = true;
                        }
                        animateDismiss(((MainActivity) context).getWallCenterX(), ((MainActivity) context).getWallCenterY());
                        countdownProgress.setVisibility(View.INVISIBLE);

                        cancelFlicker();
                    }
                }
            });


        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run before message 101, because the handler uses logoClip and the
        // countdown views.
        startTimeMillis = System.currentTimeMillis();
        bindViews();
        logoDelta = (int) getResources().getDimension(R.dimen.splash_logo_delta);

        handler.sendEmptyMessage(101);
    }

    private void bindViews() {
        closeButton = rootView.findViewById(R.id.iv_close_splash);
        closeButton.setOnClickListener(this);

        countdownProgress = rootView.findViewById(R.id.countdown_progressbar);
        countdownProgress.setOnClickListener(this);
        adContainer = (FrameLayout) rootView.findViewById(R.id.layout_splash_ad_container);
        adLayout = rootView.findViewById(R.id.layout_splash_ad);

        View logoView = rootView.findViewById(R.id.clip_logo);
        logoView.setBackgroundResource(R.drawable.clip_splash_logo);
        // The background must be a ClipDrawable; level 0 starts the logo fully hidden.
        logoClip = (ClipDrawable) logoView.getBackground();
        logoClip.setLevel(0);
    }

    /**
     * After an ad click the user has left for the ad, so stopping removes the splash; an update
     * check also runs on every stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (adClosed) {
            dismissRequested = true;
            animateDismiss(0, 0);
        }

        checkUpdate();
    }

    /**
     * Shows the update prompt when online and the activity is not finishing, using the "update"
     * block of the remote "app_config".
     */
    private void checkUpdate() {
        if (!DeviceUtil.isNetworkConnected(context) || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        JSONObject appConfig = RemoteConfigManager.getConfigJson("app_config");
        if (appConfig == null) {
            return;
        }

        long lastShowUpdateMillis = AppPrefs.getLong(context, "key_last_show_update_millis");
        // The shown count restarts once the last prompt was on an earlier day, so max_times is a
        // daily limit.
        if (!DateUtils.isToday(lastShowUpdateMillis)) {
            AppPrefs.putInt(context, "show_update_times", 0);
        }

        JSONObject updateJson = appConfig.optJSONObject("update");
        if (updateJson != null) {
            boolean enable = updateJson.optBoolean("enable");
            int maxTimes = updateJson.optInt("max_times");
            int interval = updateJson.optInt("interval_hour");
            int latestVersion = updateJson.optInt("latest_version");
            JSONArray descJsonArray = updateJson.optJSONArray("desc");
            StringBuilder desc = new StringBuilder();
            if (descJsonArray != null) {

                for (int i = 0; i < descJsonArray.length(); i++) {
                    // Numbers each line, e.g. ["Faster", "Fixes"] becomes "1. Faster\n2. Fixes\n".
                    desc.append(i + 1).append(". ").append(descJsonArray.optString(i)).append("\n");
                }
            }
            int shownTimes = AppPrefs.getInt(context, "show_update_times", 0);
            // Whole hours since the last prompt must reach interval_hour: with 24, 30 hours gives
            // 6 and passes, 23 hours gives -1 and fails.
            if (enable && !DeviceUtil.isVersionAtLeast(context, latestVersion)
                    && (System.currentTimeMillis() - lastShowUpdateMillis) / 1000 / 60 / 60 - interval >= 0
                    && shownTimes < maxTimes) {
                showUpdateDialog(desc.toString());
                AppPrefs.putLong(context, "key_last_show_update_millis", System.currentTimeMillis());
                // The prefix increment stores the new count, e.g. 0 becomes 1.
                AppPrefs.putInt(context, "show_update_times", ++shownTimes);
            }
        }
    }

    /**
     * Builds the update dialog from a custom layout: the close icon dismisses it, and the confirm
     * button opens the store page for this package, then dismisses it.
     */
    private void showUpdateDialog(final String desc) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_update_dialog, null);
        TextView descView = v.findViewById(R.id.tv_update_desc);
        descView.setText(desc);

        updateDialog = new AlertDialog.Builder(context)
                .setView(v)
                .create();

        v.findViewById(R.id.iv_close_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });
        v.findViewById(R.id.tv_update_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateLogger.openMarket(context, context.getPackageName());
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });

        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
        }

    }

    /**
     * Clears every queued handler message, which stops logo steps, polling, countdown starts and
     * queued sweeps, then stops the running sweep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        cancelFlicker();
    }

    /**
     * Listeners are removed before cancel because cancel also calls onAnimationEnd, which would
     * otherwise queue another sweep.
     */
    private void cancelFlicker() {
        if (flickerAnimator != null) {
            flickerAnimator.removeAllListeners();
            flickerAnimator.cancel();
        }
    }

}
