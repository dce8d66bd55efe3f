/*
 * Animation listener with empty start and repeat callbacks, so subclasses implement only
 * onAnimationEnd.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
