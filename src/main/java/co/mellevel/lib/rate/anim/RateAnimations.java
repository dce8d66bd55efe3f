/*
 * Builds view animations for the rating UI: a scale about the view's centre, a fade-out, and two
 * vertical slides that hide or show a view. Each factory only returns a configured Animation, and
 * the caller must start it on a view. The two slide factories also change the view's visibility:
 * the hide slide does it when the slide ends, the show slide does it at once.
 */
package co.mellevel.lib.rate.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import co.mellevel.lib.rate.AnimationEndListener;

public class RateAnimations {

    public static Animation createScaleIn(int duration) {
        return createScaleAnimation(0f, 1f, duration);
    }

    public static Animation createScaleAnimation(float from, float to, int duration) {
        // Pivots at half the view's own width and height, so the view grows or shrinks about its
        // centre; e.g. from 0 to 1 it grows out of the middle.
        ScaleAnimation scale = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(duration);
        return scale;
    }

    public static Animation createFadeOut(int duration) {
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(duration);
        return alpha;
    }

    // Slides the view down out of sight, then hides it.
    public static Animation createSlideDownHide(final View view) {
        // Moves the view down by 1.0 of its own height, so it ends fully below where it sat, with
        // no horizontal move.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        slide.setDuration(300);
        // GONE is set only once the slide has ended, so the view keeps its layout space while it
        // moves.
        slide.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        return slide;
    }

    // Shows the view and slides it up into place.
    public static Animation createSlideUpShow(final View view) {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(300);
        // Visibility is set when the animation is created, not when it starts, so the view shows
        // at once even if the animation never runs.
        view.setVisibility(View.VISIBLE);
        return slide;
    }
}
