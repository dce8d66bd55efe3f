/*
 * Measures its children at full size but reports only a fraction of that height, a value between 0
 * and 1 that toggleExpand animates over 200 ms. Each animation step requests a new layout pass,
 * which reruns onMeasure with the updated fraction.
 */
package co.mellevel.lib.fb.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that opens and closes its content by animating its height; it starts closed.
 */
public class ExpandLayout extends FrameLayout {
    private boolean expanded = false;
    /**
     * Share of the full height currently shown, 0 closed and 1 open; it survives between
     * animations so a reversed toggle starts where the last one stopped.
     */
    private float fraction = 0f;
    private ValueAnimator animator;

    public ExpandLayout(Context context) {
        super(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void toggleExpand() {
        expanded = !expanded;
        // Cancelling the running animation first keeps two animators from writing fraction at
        // once.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current fraction rather than 0 or 1; toggling at 0.4 while opening
        // animates from 0.4 back to 0.
        animator = ValueAnimator.ofFloat(fraction, expanded ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A content height of 300 px at fraction 0.5 reports 150 px; at 0 the layout takes no
        // height.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fraction));
    }
}
