/*
 * A container view that shows one native ad from any of several ad networks in a single inflated
 * layout. initViews inflates the layout and looks up the ad's child views; it must run before
 * bindAd, which reads those fields. bindAd swaps in network-specific views where needed, fills
 * text and images for ads other than AdMob, and binds the ad to the layout after unbinding the
 * previous one. A shared click listener replaces the call-to-action with a progress bar, unbinds
 * the current ad and notifies the owner through OnAdViewClickListener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BitmapLoadListener;
import co.mellevel.lib.ad.nativead.BitmapReadyListener;
import co.mellevel.lib.ad.nativead.CtNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import com.pridefen.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class NativeAdView extends LinearLayout {
    private Context context;

    private LinearLayout adLayout;
    private ImageView adIcon;
    private TextView headlineView;
    private TextView bodyView;
    private TextView ctaView;
    private ImageView adImage;
    private FrameLayout choiceContainer;
    private ProgressBar progressBar;

    /**
     * The ad most recently passed to bindAd, from any network; the click listener unbinds this
     * one.
     */
    private NativeAdBase currentAd;
    /**
     * The last ad other than AdMob bound to adLayout. It is unbound before the next such ad binds,
     * so only one ad is bound there at a time.
     */
    private NativeAdBase boundAd;

    private String placement;
    private boolean clicked;

    private OnAdViewClickListener clickListener;

    public void setOnAdViewClick(OnAdViewClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Shared by every bound ad. It dereferences currentAd, and it is only attached to an ad after
     * currentAd has been set.
     */
    private AdEventListener adEventListener = new AdListener() {
        @Override
        public void onAdClicked() {
            clicked = true;
            if (ctaView != null) {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift while the progress bar shows.
                ctaView.setVisibility(INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }
            currentAd.unbindView();

            if (clickListener != null) {
                clickListener.onAdViewClick();
            }
        }
    };

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void initViews(@LayoutRes int containerLayout) {
        // The layout is attached to this view, so the inflated views become children and the
        // lookups below can find them.
        LayoutInflater.from(context).inflate(containerLayout, this, true);

        adLayout = (LinearLayout) findViewById(R.id.layout_native_ad);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        headlineView = (TextView) findViewById(R.id.ad_headline);
        bodyView = (TextView) findViewById(R.id.ad_body);
        ctaView = (TextView) findViewById(R.id.ad_call_to_action);
        adImage = (ImageView) findViewById(R.id.ad_image);
        choiceContainer = (FrameLayout) findViewById(R.id.layout_native_ad_choice);
        // An id missing from the given layout leaves its field null; bindAd checks only
        // choiceContainer and adImage before use.
        progressBar = (ProgressBar) findViewById(R.id.progressForwarding);
    }

    public void bindAd(String placement, NativeAdBase ad) {
        if (ad == null) {
            return;
        }

        if (choiceContainer != null) {
            // Clears the AdChoices view left by a previous Facebook ad.
            choiceContainer.removeAllViews();
        }
        if (!(ad instanceof CtNativeAd) && getChildAt(0) instanceof CTAdvanceNative) {    // a CT ad holds the ad layout in its view
            // A view can have only one parent, so adLayout is detached before it is re-added as
            // the only child.
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
            removeAllViews();
            addView(adLayout);
        }

        if (ad instanceof CtNativeAd) {
            CTAdvanceNative ctan = ((CtNativeAd) ad).getAdvanceNative();
            if (ctan.getParent() != null) {
                ((ViewGroup) ctan.getParent()).removeView(ctan);
            }
            // The CT ad's own view replaces all children, so adLayout is not shown for this
            // network.
            removeAllViews();
            addView(ctan);
        } else if (ad instanceof FacebookNativeAd) {
            NativeAd fbAd = ((FacebookNativeAd) ad).getNativeAd();
            if (fbAd != null) {
                AdChoicesView adChoicesView = new AdChoicesView(context, fbAd, true);
                choiceContainer.addView(adChoicesView);
            }
        }

        this.placement = placement;
        currentAd = ad;

        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).showAd(adLayout, R.layout.admob_advanced_install, R.layout.admob_advanced_content);
            ad.setListener(adEventListener);
        } else {
            ctaView.setText(ad.ctaText);
            headlineView.setText(ad.title);
            bodyView.setText(ad.description);

            // Undoes the clicked state that the previous ad's click may have left.
            ctaView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);


            if (ad.iconBitmap != null) {
                adIcon.setImageBitmap(ad.iconBitmap);
                adIcon.setBackgroundResource(android.R.color.transparent);
            } else if (TextUtils.isEmpty(ad.iconUrl)) {
                adIcon.setImageResource(R.drawable.ad_load_icon);
            } else {
                ad.setIconListener(new BitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(NativeAdBase target, Bitmap bitmap) {
                        adIcon.setImageBitmap(bitmap);
                        adIcon.setBackgroundResource(android.R.color.transparent);
                    }
                });
            }

            if (adImage != null) {
                if (ad.imageBitmap != null) {
                    adImage.setImageBitmap(ad.imageBitmap);
                } else {
                    ad.setImageListener(new BitmapReadyListener() {
                        @Override
                        public void onBitmapLoaded(NativeAdBase target, Bitmap bitmap) {
                            adImage.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            ad.setListener(adEventListener);
            // Clears any click listener set on this container itself.
            setOnClickListener(null);
            // The previous ad is released from adLayout before the new one is bound to it.
            if (boundAd != null) {
                boundAd.unbindView();
            }
            ad.bindView(adLayout);
            // Reset for the new ad; the click listener sets it to true.
            clicked = false;
            boundAd = ad;
        }
    }

    interface OnAdViewClickListener {
        void onAdViewClick();
    }
}
