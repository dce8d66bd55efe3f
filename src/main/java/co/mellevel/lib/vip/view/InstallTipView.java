/*
 * A singleton strip added straight to the window manager as a TYPE_PHONE overlay at the top of the
 * screen, as wide as the display and 60 or 80 dp tall by screen size. show adds it and fades it
 * in, enables the close button after 500 ms, then queues a hide message 5 seconds later. hide
 * slides it up and, 500 ms later, removes it and clears the showing flag. The flag keeps show from
 * adding it twice, and message 0 is the single hide trigger for both the timer and the close
 * button.
 */
package co.mellevel.lib.vip.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.util.DeviceUtils;

public class InstallTipView extends LinearLayout {

    private ImageView closeView;
    /**
     * True from the moment show adds the view until hide's delayed removal runs, or until either
     * call fails.
     */
    private boolean showing = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int tipHeight;
    /**
     * Built once from the first context given; later calls reuse it whatever context they pass.
     */
    private static InstallTipView instance;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only one handled, and it hides the tip.
            switch (msg.what) {
                case 0:
                    hide();
                    break;
            }
        }
    };

    public static InstallTipView getInstance(Context context) {
        if (instance == null) {
            instance = new InstallTipView(context);
        }
        return instance;
    }

    private InstallTipView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_install_ad_tip, this);
        // Large and bigger screens get an 80 dp strip with extra padding and 18sp text; others get
        // 60 dp.
        if (isLargeScreen(context)) {
            tipHeight = DeviceUtils.dpToPx(context, 80);
            LinearLayout tipLayout = (LinearLayout) findViewById(R.id.tipLayout);
            tipLayout.setPadding(0, DeviceUtils.dpToPx(context, 14), 0, DeviceUtils.dpToPx(context, 14));
            TextView textView = (TextView) findViewById(R.id.installTipTextView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            tipHeight = DeviceUtils.dpToPx(context, 60);
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        closeView = (ImageView) findViewById(R.id.cancelTipView);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        closeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops a pending timed hide before sending an immediate one, so this close
                // triggers hide once.
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
        });
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch modal, so key input and touches outside the strip go to the
        // app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = tipHeight;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    private boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits, so the comparison is against the size class alone.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void hide() {
        try {
            closeView.setClickable(false);
            // Slides up by the strip height over 500 ms; the delayed task then shifts it back by
            // the same amount, so the next show starts in place, and removes the view.
            animate().translationYBy(-tipHeight).setDuration(500);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    animate().translationYBy(tipHeight);
                    windowManager.removeView(InstallTipView.this);
                    showing = false;
                }
            }, 500);
        } catch (Exception e) {
            showing = false;
        }
    }

    public void show() {
        if (!showing) {
            try {
                // The close button stays unclickable during the 500 ms fade-in; after that it is
                // enabled and the 5 second auto-hide is queued.
                closeView.setClickable(false);
                showing = true;
                windowManager.addView(InstallTipView.this, layoutParams);
                clearAnimation();
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillBefore(true);
                startAnimation(alphaAnimation);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        closeView.setClickable(true);
                        handler.sendEmptyMessageDelayed(0, 5000);
                    }
                }, 500);
            } catch (Exception e) {
                // If addView fails the flag resets, so a later show can try again.
                showing = false;
            }
        }
    }
}
