/*
 * Clips a bitmap to a rounded shape. A black mask is drawn on a transparent ARGB_8888 canvas of
 * the same size, then the original is drawn over it with SRC_IN, so only pixels under the mask
 * remain. A shape code selects which side gets rounded corners, and any unmatched code rounds all
 * four corners. On any exception the original bitmap is returned unchanged.
 */
package co.mellevel.lib.vip.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapMasker {

    public static Bitmap applyShape(int shape, Bitmap original, int radius) {
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            // Same size as the source; ARGB_8888 keeps the alpha channel that the mask depends on.
            Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(dst);
            cv.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // must set this color
            paint.setColor(Color.BLACK);

            // Each one-sided branch fills a plain rect and a rounded rect that together cover the
            // whole bitmap, so only one side's corners curve.
            if (547120 == shape) {
                drawTopRounded(cv, paint, radius, width, height);
            } else if (647120 == shape) {
                drawLeftRounded(cv, paint, radius, width, height);
            } else if (747120 == shape) {
                // right
                drawRightRounded(cv, paint, radius, width, height);
            } else if (847120 == shape) {
                // bottom
                drawBottomRounded(cv, paint, radius, width, height);
            } else {
                // all
                drawRoundedRect(cv, paint, radius, width, height);
            }

            // want to keep the common area of rect and drawn before
            // SRC_IN  -- show src where dest is
            // SRC_OUT -- show src where dest is not
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            Rect rect = new Rect(0, 0, width, height);
            cv.drawBitmap(original, rect, rect, paint);

            return dst;
        } catch (Exception e) {
        }

        return original;
    }

    private static void drawLeftRounded(Canvas cv, Paint paint, int radius, int width, int height) {
        // Example: radius 10 on a 100x50 bitmap gives a plain rect over x 10..100 and a rounded
        // rect over x 0..20, so only the two left corners stay curved.
        Rect rect = new Rect(radius, 0, width, height);
        cv.drawRect(rect, paint);
        RectF oval = new RectF(0, 0, radius * 2, height);
        cv.drawRoundRect(oval, radius, radius, paint);
    }

    private static void drawRightRounded(Canvas cv, Paint paint, int radius, int width, int height) {
        Rect rect = new Rect(0, 0, width - radius, height);
        cv.drawRect(rect, paint);
        RectF oval = new RectF(width - radius * 2, 0, width, height);
        cv.drawRoundRect(oval, radius, radius, paint);
    }

    private static void drawTopRounded(Canvas cv, Paint paint, int radius, int width, int height) {
        // The top edge mirrors the left case: the plain rect starts at y=radius and the rounded
        // strip spans y 0..2*radius.
        Rect rect = new Rect(0, radius, width, height);
        cv.drawRect(rect, paint);
        RectF oval = new RectF(0, 0, width, radius * 2);
        cv.drawRoundRect(oval, radius, radius, paint);
    }

    private static void drawBottomRounded(Canvas cv, Paint paint, int radius, int width, int height) {
        Rect rect = new Rect(0, 0, width, height - radius);
        cv.drawRect(rect, paint);
        RectF oval = new RectF(0, height - radius * 2, width, height);
        cv.drawRoundRect(oval, radius, radius, paint);
    }

    private static void drawRoundedRect(Canvas cv, Paint paint, int radius, int width, int height) {
        RectF oval = new RectF(0, 0, width, height);
        cv.drawRoundRect(oval, radius, radius, paint);
    }
}
