/*
 * Builds the view animations of the status screen: fades, a swinging pendant, helmet pieces that
 * slide in or out, and an endless spin. The fade and pendant helpers set visibility and start at
 * once. createHelmetAnimation only attaches its animation, and createRotateAnimation only returns
 * one, leaving the caller to start them.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import free.vpn.unblock.proxy.vpn.master.pro.helper.AnimationEndListener;

public class AnimationUtil {
    // Helmet directions and actions as VpnStatusView passes them.
    public static final int MOVE_LEFT = 11;
    public static final int MOVE_RIGHT = 12;
    public static final int MOVE_UP = 13;
    public static final int MOVE_DOWN = 14;
    /**
     * Actions are compared only with HELMET_CLOSE; any other value opens.
     */
    public static final int HELMET_CLOSE = 21;
    public static final int HELMET_OPEN = 22;

    public static void fadeIn(View view) {
        fadeInDelayed(view, 0);
    }

    public static void fadeInDelayed(View view, long delay) {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(300);
        anim.setStartOffset(delay);
        // The view is made visible before the animation starts, so the fade from 0 to 1 can be
        // seen.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }

    public static void fadeOut(View view) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        view.startAnimation(anim);
        // The view is hidden right after the start; the running animation still draws the fade,
        // and INVISIBLE keeps the view's layout space.
        view.setVisibility(View.INVISIBLE);
    }

    /** The pendant under the earth swings while connecting. */
    public static void startPendantAnimation(View view) {
        // Swings between -12 and 12 degrees about the top centre of the view, reversing every 800
        // ms without end.
        RotateAnimation anim = new RotateAnimation(-12f, 12f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(800);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }

    /**
     * A helmet piece moving in a direction: closing slides it in from the opposite side,
     * opening slides it out and hides it. The animation is set on the view; starting the set
     * that holds it runs it.
     */
    public static Animation createHelmetAnimation(int direction, int action, final View view) {
        // Direction becomes a unit offset in view sizes: MOVE_LEFT gives dx = -1, dy = 0, and an
        // unknown direction gives 0, 0, so the piece does not move.
        float dx = direction == MOVE_LEFT ? -1f : direction == MOVE_RIGHT ? 1f : 0f;
        float dy = direction == MOVE_UP ? -1f : direction == MOVE_DOWN ? 1f : 0f;
        TranslateAnimation anim;
        if (action == HELMET_CLOSE) {
            // Closing starts one view size on the opposite side and ends in place: MOVE_LEFT
            // starts at +1 width, so the piece comes in from the right.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -dx, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -dy, Animation.RELATIVE_TO_SELF, 0f);
            view.setVisibility(View.VISIBLE);
        } else {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, dx,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, dy);
            anim.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden at the end, because without fillAfter it would snap back
                    // into place.
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
        anim.setDuration(400);
        view.setAnimation(anim);
        view.invalidate();
        return anim;
    }

    public static Animation createRotateAnimation(long duration) {
        RotateAnimation anim = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        // Linear interpolation and infinite repeat give a steady spin with no pause at each turn.
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }
}
