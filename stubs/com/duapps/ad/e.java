// Stand-in for the DU ad SDK (com.duapps.ad, names as the project spells them): a native ad.
// c() loads, a() tells if loaded, a(listener) sets the callbacks, a(view) registers the view for clicks,
// b() unregisters it; d() title, e() short description, f() icon url, g() image url, h() rating,
// i() call to action. No ads are served here: a load fails (UNKNOWN_PID for a pid DuAdNetwork.init was not
// given, else NO_FILL) unless a test handed it an ad with fillNextLoad() (or an error code with failNextLoad()).
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

public class e {
    private static Object[] nextFill;
    private static Integer nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int pid;
    private c_2 listener;
    private Object[] content;
    private View registeredView;

    public e(Context context, int pid, int cacheSize) {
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

    public void a(c_2 listener) {
        this.listener = listener;
    }

    public void c() {
        final Object[] fill;
        final int error;
        synchronized (e.class) {
            fill = nextError == null && DuAdNetwork.isInitialized(pid) ? nextFill : null;
            error = nextError != null ? nextError : DuAdNetwork.isInitialized(pid) ? a_2.NO_FILL : a_2.UNKNOWN_PID;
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
                    listener.a(e.this);
                } else {
                    listener.a(e.this, new a_2(error));
                }
            }
        });
    }

    public boolean a() {
        return content != null;
    }

    public void a(View view) {
        b();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.b(e.this);
                }
            }
        });
    }

    public void b() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public String d() {
        return content == null ? null : (String) content[0];
    }

    public String e() {
        return content == null ? null : (String) content[1];
    }

    public String i() {
        return content == null ? null : (String) content[2];
    }

    public String f() {
        return content == null ? null : (String) content[3];
    }

    public String g() {
        return content == null ? null : (String) content[4];
    }

    public float h() {
        return content == null ? 0f : (Float) content[5];
    }
}
