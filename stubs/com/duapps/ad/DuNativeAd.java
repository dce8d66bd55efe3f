// Stand-in for the DU ad SDK (com.duapps.ad): a native ad.
// load() loads, isAdLoaded() tells if loaded, setMobulaAdListener(listener) sets the callbacks,
// registerViewForInteraction(view) registers the view for clicks, unregisterView() unregisters it; getTitle(),
// getShortDesc(), getIconUrl(), getImageUrl(), getRatings(), getCallToAction(). No ads are served here: a load
// fails (UNKNOWN_PID for a pid DuAdNetwork.init was not given, else NO_FILL) unless a test handed it an ad with
// fillNextLoad() (or an error code with failNextLoad()).
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

public class DuNativeAd {
    private static Object[] nextFill;
    private static Integer nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int pid;
    private DuAdListener listener;
    private Object[] content;
    private View registeredView;

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.pid = pid;
    }

    /** Test hook: the next load of any DU native ad of an initialized pid succeeds with these parts. */
    public static synchronized void fillNextLoad(String title, String shortDesc, String callToAction,
                                                 String iconUrl, String imageUrl, float rating) {
        nextFill = new Object[]{title, shortDesc, callToAction, iconUrl, imageUrl, rating};
    }

    /** Test hook: the next load of any DU native ad fails with this error code. */
    public static synchronized void failNextLoad(int errorCode) {
        nextError = errorCode;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final Object[] fill;
        final int error;
        synchronized (DuNativeAd.class) {
            fill = nextError == null && DuAdNetwork.isInitialized(pid) ? nextFill : null;
            error = nextError != null ? nextError : DuAdNetwork.isInitialized(pid) ? AdError.NO_FILL : AdError.UNKNOWN_PID;
            if (fill != null || nextError != null) {
                nextFill = null;
                nextError = null;
            }
        }
        content = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                content = fill;
                if (listener == null) {
                    return;
                }
                if (fill != null) {
                    listener.onAdLoaded(DuNativeAd.this);
                } else {
                    listener.onError(DuNativeAd.this, new AdError(error));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return content != null;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(DuNativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public String getTitle() {
        return content == null ? null : (String) content[0];
    }

    public String getShortDesc() {
        return content == null ? null : (String) content[1];
    }

    public String getCallToAction() {
        return content == null ? null : (String) content[2];
    }

    public String getIconUrl() {
        return content == null ? null : (String) content[3];
    }

    public String getImageUrl() {
        return content == null ? null : (String) content[4];
    }

    public float getRatings() {
        return content == null ? 0f : (Float) content[5];
    }
}
