// Stand-in for Facebook Audience Network 4.x (com.facebook.ads): a native ad whose parts the app lays out itself.
// No ads are served here: a load reports no fill unless a test handed it an ad with fillNextLoad() (or an error
// with failNextLoad()). Registered views report clicks; the first attach of a registered view logs the impression.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    private static String[] nextFill;
    private static AdError nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private View.OnTouchListener touchListener;
    private final List<View> registeredViews = new ArrayList<>();
    private String[] content;
    private boolean impressionLogged;

    public NativeAd(Context context, String placementId) {
        // Nothing is fetched for a placement here: loads are filled only by the test hooks.
    }

    /** Test hook: the next load of any native ad succeeds with these parts (the others stay empty). */
    public static synchronized void fillNextLoad(String title, String body, String callToAction,
                                                 String iconUrl, String coverImageUrl) {
        nextFill = new String[]{title, body, callToAction, iconUrl, coverImageUrl};
    }

    /** Test hook: the next load of any native ad fails with this error. */
    public static synchronized void failNextLoad(AdError error) {
        nextError = error;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final String[] fill;
        final AdError error;
        synchronized (NativeAd.class) {
            fill = nextError == null ? nextFill : null;
            error = nextError != null ? nextError
                    : fill == null ? new AdError(AdError.NO_FILL_ERROR_CODE, "No fill") : null;
            nextFill = null;
            nextError = null;
        }
        content = null;
        impressionLogged = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                content = fill;
                if (listener == null) {
                    return;
                }
                if (fill != null) {
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, error);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return content != null;
    }

    private String part(int index) {
        return content == null ? null : content[index];
    }

    public String getAdTitle() {
        return part(0);
    }

    public String getAdBody() {
        return part(1);
    }

    public String getAdCallToAction() {
        return part(2);
    }

    public Image getAdIcon() {
        return new Image(part(3));
    }

    public Image getAdCoverImage() {
        return new Image(part(4));
    }

    public String getAdSubtitle() {
        return null;
    }

    /**
     * Even a loaded ad gives no AdChoices icon URL or link in this stub, while Audience Network
     * sends both with each ad.
     */
    public Image getAdChoicesIcon() {
        return new Image(null);
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    /** No rating is handed by the test hook, so there is none. */
    public Rating getAdStarRating() {
        return null;
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        for (View v : registeredViews) {
            v.setOnTouchListener(touchListener);
        }
    }

    /** Registers the view and all views inside it: a click on any reports onAdClicked. */
    public void registerViewForInteraction(View view) {
        unregisterView();
        register(view);
        if (view.isAttachedToWindow()) {
            logImpression();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (registeredViews.contains(v)) {
                        logImpression();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void register(View view) {
        registeredViews.add(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
        if (touchListener != null) {
            view.setOnTouchListener(touchListener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                register(group.getChildAt(i));
            }
        }
    }

    private void logImpression() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!impressionLogged && isAdLoaded() && listener != null) {
                    impressionLogged = true;
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
            v.setOnTouchListener(null);
        }
        registeredViews.clear();
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
