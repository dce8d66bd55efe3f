/*
 * An ImageView that draws its image with separately rounded corners and, when exactly one
 * dimension is EXACTLY, sizes itself to 16:9. Each image set through the setImage methods is
 * wrapped by the nested drawable, which turns it into a bitmap and paints it through a
 * BitmapShader clipped to a rounded-rectangle path. Layered drawables are wrapped layer by layer.
 * The view holds the corner radii and the scale type, and applyProperties pushes both into the
 * current drawable after each change of image or scale type. The drawable works out its draw
 * rectangle and rescales its radii from the canvas matrix on its first draw.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class CornerImageView extends AppCompatImageView {
    /**
     * Indexed by the integer value of the android:scaleType attribute, so the order must match
     * that attribute's enum values: 0 is MATRIX and 7 is CENTER_INSIDE.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE};

    private Drawable drawable;
    /**
     * Eight values, an x and y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, which is the layout Path.addRoundRect expects.
     */
    private float[] radii = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Resource id of the image last set by id. 0 means the image came from a drawable, bitmap or
     * URI, so the next setImageResource call with a nonzero id reloads.
     */
    private int resourceId = 0;
    /**
     * Kept here because getScaleType returns this field rather than the superclass value.
     */
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CornerImageView, defStyleAttr, 0);

        // -1 means the attribute is absent, which leaves the scale type the superclass chose.
        int index = a.getInt(R.styleable.CornerImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        float leftTopRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_cornerLeftTopRadius, 0);
        float rightTopRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_cornerRightTopRadius, 0);
        float leftBottomRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_cornerLeftBottomRadius, 0);
        float rightBottomRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_cornerRightBottomRadius, 0);

        // A negative dimension in the layout gives a negative pixel size, and that is rejected
        // here rather than passed on to the path.
        if (leftTopRadius < 0 || rightTopRadius < 0 || rightBottomRadius < 0 || leftBottomRadius < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }

        // Each corner gets equal x and y radii, so corners are circular rather than elliptical.
        radii = new float[]{
                leftTopRadius, leftTopRadius,
                rightTopRadius, rightTopRadius,
                rightBottomRadius, rightBottomRadius,
                leftBottomRadius, leftBottomRadius
        };

        a.recycle();

        // Field initializers run after the superclass constructor, so this re-applies the parsed
        // scale type and radii to any drawable the superclass constructor may already have set.
        applyProperties();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width over height. Whichever dimension is not EXACTLY is derived from the other so the
        // ratio stays 16:9.
        final float ratio = 16.0f / 9.0f;

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // Sizes exclude padding so the ratio applies to the content area, and padding is added
        // back when the new spec is built.
        int wSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int hSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            // Example: 320 px wide EXACTLY with no padding gives 320 / 1.777... + 0.5 = 180.5,
            // truncated to 180 px high. The + 0.5 rounds to the nearest pixel.
            int h = (int) (wSize / ratio + 0.5f) + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        } else if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // Example: 180 px high EXACTLY with no padding gives 180 × 1.777... + 0.5 = 320.5, so
            // 320 px wide.
            int w = (int) (hSize * ratio + 0.5f) + getPaddingLeft() + getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        }

        // When both or neither dimension is EXACTLY, the specs pass through unchanged and no ratio
        // is enforced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The superclass still receives the scale type so it can build its draw matrix. The
        // wrapped drawable then uses the same value to pick its draw rectangle.
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
        applyProperties();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing the id means a later setImageResource with the previously shown id still
        // reloads.
        this.resourceId = 0;
        this.drawable = RoundedCornerDrawable.wrap(drawable, getResources());
        super.setImageDrawable(this.drawable);
        applyProperties();
    }

    @Override
    public void setImageResource(int resId) {
        // Setting the same id again is ignored, with no reload or re-wrap.
        if (this.resourceId != resId) {
            this.resourceId = resId;
            drawable = loadDrawableFromResource();
            // Calls the superclass directly, because this class's setImageDrawable would reset
            // resourceId to 0.
            super.setImageDrawable(drawable);
            applyProperties();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The superclass loads the URI into an unwrapped drawable, and passing it back through
        // setImageDrawable converts it to the rounded form.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.resourceId = 0;
        // A null bitmap gives a null drawable, which clears the image.
        this.drawable = RoundedCornerDrawable.create(bm, getResources());
        super.setImageDrawable(drawable);
        applyProperties();
    }

    private void applyProperties() {
        // Drawables that could not be turned into a bitmap stay unwrapped and are shown without
        // rounding or these settings.
        if (drawable instanceof RoundedCornerDrawable) {
            ((RoundedCornerDrawable) drawable).setScaleType(scaleType);
            ((RoundedCornerDrawable) drawable).setRadii(radii);
        }
    }

    private Drawable loadDrawableFromResource() {
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        Drawable d = null;
        if (resourceId != 0) {
            d = resources.getDrawable(resourceId);
        }

        // wrap returns null for a null d, so a missing resource or a zero id clears the image.
        return RoundedCornerDrawable.wrap(d, getResources());
    }

    /**
     * Paints one bitmap through a clamped shader inside a rounded-rectangle path. Its draw
     * rectangle, radii scaling and (for FIT_XY) shader matrix are set up once, on first draw, from
     * the scale type and the canvas matrix.
     */
    private static class RoundedCornerDrawable extends Drawable {
        private RectF drawRect = new RectF();
        private final RectF bounds = new RectF();
        private float[] radii = {0, 0, 0, 0, 0, 0, 0, 0};
        private ScaleType scaleType = ScaleType.FIT_CENTER;
        private Path path = new Path();
        /**
         * Set after the first draw. From then on updateDrawRect is skipped, so drawRect, radii and
         * the shader matrix keep the values computed then.
         */
        private boolean matrixApplied = false;

        private Bitmap bitmap;
        private BitmapShader shader;
        private final Paint paint;
        private final int intrinsicWidth;
        private final int intrinsicHeight;

        RoundedCornerDrawable(Bitmap bitmap, Resources resources) {
            this.bitmap = bitmap;
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The intrinsic size is the bitmap scaled from its own density to the display density.
            intrinsicWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
            intrinsicHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());

            // Source rectangle in drawable coordinates; the fitted scale types and MATRIX draw
            // exactly this rectangle.
            bounds.set(0, 0, intrinsicWidth, intrinsicHeight);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
        }

        static RoundedCornerDrawable create(Bitmap bitmap, Resources resources) {
            return (bitmap != null) ? new RoundedCornerDrawable(bitmap, resources) : null;
        }

        /**
         * Returns the input unchanged when it is null or already rounded. A LayerDrawable is
         * changed in place, with each layer replaced by its wrapped form. Any other drawable is
         * turned into a bitmap and wrapped, or returned as is when that fails.
         */
        static Drawable wrap(Drawable drawable, Resources resources) {
            if (drawable != null && !(drawable instanceof RoundedCornerDrawable)) {
                if (drawable instanceof LayerDrawable) {
                    LayerDrawable ld = (LayerDrawable) drawable;
                    int num = ld.getNumberOfLayers();

                    for (int i = 0; i < num; i++) {
                        Drawable d = ld.getDrawable(i);
                        // Layers are replaced by id, so the wrapped drawable goes to the layer
                        // that carries the id of layer i.
                        ld.setDrawableByLayerId(ld.getId(i), wrap(d, resources));
                    }

                    return ld;
                } else {
                    Bitmap bm = toBitmap(drawable);
                    if (bm != null) {
                        return new RoundedCornerDrawable(bm, resources);
                    } else {
                        Log.w("RoundedCornerDrawable", "Failed to create bitmap from drawable!");
                        // Falls back to the original drawable so the image still shows, just
                        // without rounded corners.
                        return drawable;
                    }
                }

            } else {
                return drawable;
            }
        }

        static Bitmap toBitmap(Drawable drawable) {
            if (drawable == null) {
                return null;
            } else if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables without an intrinsic size report -1, and the floor of 2 keeps
                // createBitmap from getting a zero or negative size. For example, a plain colour
                // drawable becomes a 2 x 2 bitmap.
                int width = Math.max(drawable.getIntrinsicWidth(), 2);
                int height = Math.max(drawable.getIntrinsicHeight(), 2);
                Bitmap bitmap = null;

                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // The drawable is stretched over the whole bitmap, so it is rendered at its
                    // intrinsic size (or 2 px where it has none).
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                } catch (IllegalArgumentException e) {
                    // An invalid size gives null here, and wrap then keeps the original drawable.
                    e.printStackTrace();
                    bitmap = null;
                }

                return bitmap;
            }
        }

        @Override
        public boolean isStateful() {
            return super.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return super.onStateChange(state);
        }

        private void updateDrawRect(Canvas canvas) {
            // Clip bounds come back in the canvas's transformed coordinates, which are the
            // drawable's own units.
            Rect canvasRect = canvas.getClipBounds();
            Matrix matrix = canvas.getMatrix();

            // Draw rect = canvas rect / scale transformed.
            if (ScaleType.CENTER == scaleType) {
                // CENTER sets no shader matrix, so the bitmap sits at the origin unscaled. The
                // path fills the clip rectangle, and the shader clamps edge pixels beyond the
                // bitmap.
                drawRect.set(canvasRect);
            } else if (ScaleType.CENTER_CROP == scaleType) {
                // CENTER_CROP: the canvas matrix scales the bitmap, so radii are divided by that
                // scale to keep their on-screen size. The clip rectangle already covers only the
                // visible, cropped part.
                scaleRadii(matrix);
                drawRect.set(canvasRect);
            } else if (ScaleType.FIT_XY == scaleType) {
                Matrix localMatrix = new Matrix();
                // FIT_XY: the shader maps the intrinsic rectangle onto the clip rectangle,
                // stretching the bitmap in both directions independently.
                localMatrix.setRectToRect(bounds, new RectF(canvasRect), Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(localMatrix);

                drawRect.set(canvasRect);
            } else if (ScaleType.FIT_START == scaleType
                    || ScaleType.FIT_END == scaleType
                    || ScaleType.FIT_CENTER == scaleType
                    || ScaleType.CENTER_INSIDE == scaleType) {
                // Fitted types draw the whole intrinsic rectangle and let the canvas matrix place
                // it in the view, so radii are pre-divided by that matrix's scale.
                scaleRadii(matrix);
                drawRect.set(bounds);
            } else if (ScaleType.MATRIX == scaleType) {
                scaleRadii(matrix);
                drawRect.set(bounds);
            }
        }

        private void scaleRadii(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            for (int i = 0; i < radii.length; i++) {
                // values[0] is the x scale of the canvas matrix. Dividing by it means each radius
                // is back at its set pixel size once the canvas scales the path. Example: 24 at
                // scale 0.5 becomes 48 in drawable units and 24 on screen. Only the x scale is
                // used, for y radii as well.
                radii[i] = radii[i] / values[0];
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.save();

            if (!matrixApplied) {
                updateDrawRect(canvas);
                matrixApplied = true;
            }

            // The path is rebuilt on every draw from the current drawRect and radii; only the
            // rectangle and radii setup is cached.
            path.reset();
            path.addRoundRect(drawRect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        void setRadii(float[] radii) {
            if (radii == null) {
                return;
            }

            // A null array is ignored and keeps the current radii; otherwise exactly eight values,
            // an x/y pair per corner, are required.
            if (radii.length != 8) {
                throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");
            }

            // Copied into this drawable's own array, so scaleRadii changes only that copy and
            // later edits to the caller's array do not reach it.
            System.arraycopy(radii, 0, this.radii, 0, radii.length);
        }

        @Override
        public int getOpacity() {
            // Opaque only when there is a bitmap with no alpha channel and the paint is fully
            // opaque.
            return (bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        public void setScaleType(ScaleType scaleType) {
            // A null scale type is ignored and the previous one is kept.
            if (scaleType != null) {
                this.scaleType = scaleType;
            }
        }
    }
}
