/*
 * An image view whose measured height is its measured width times a ratio, read from an optional
 * XML attribute with a default of 1.43.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedRatioImageView extends ImageView {
    private float widthHeightRatio = 1.43f;

    public FixedRatioImageView(Context context) {
        super(context);
        applyStyledAttributes(null);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyStyledAttributes(attrs);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyledAttributes(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // The height spec from the parent is ignored. For example, a width of 300 gives a height
        // of (int)(300*1.43) = 429, with the fraction cut off.
        int height = (int) (width * widthHeightRatio);
        setMeasuredDimension(width, height);
    }

    private void applyStyledAttributes(@Nullable AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        // The ratio is replaced only when the attribute is present. With null attrs from the
        // code-only constructor it stays at 1.43, and the TypedArray is recycled after reading.
        if (ta.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            widthHeightRatio = ta.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        ta.recycle();
    }
}
