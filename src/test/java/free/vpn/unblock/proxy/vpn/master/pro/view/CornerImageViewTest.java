/*
 * Checks that CornerImageView keeps a LayerDrawable as given: getDrawable must return the very
 * object passed to setImageDrawable, not a wrapped or converted copy.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CornerImageViewTest {

    @Test
    public void layerListDrawableIsShown() {
        // The view is created in code on a bare AppCompatActivity, with no layout attributes.
        CornerImageView view = new CornerImageView(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        LayerDrawable layers = new LayerDrawable(new Drawable[] {new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)});
        view.setImageDrawable(layers);
        assertSame(layers, view.getDrawable());
    }
}
