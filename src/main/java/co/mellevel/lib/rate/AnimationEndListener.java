/*
 * Leaves the start and repeat callbacks empty so a subclass only has to implement onAnimationEnd,
 * which stays abstract.
 */
package co.mellevel.lib.rate;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
