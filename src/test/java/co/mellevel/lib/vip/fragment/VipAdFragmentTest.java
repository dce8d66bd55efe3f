/*
 * Checks the ad area of VipPurchaseActivity and the InstallTipView overlay. With no ad filled, the
 * trial offer starts hidden, then becomes visible while the fragment in vip_ad_container hides its
 * view. With com.facebook.katana installed and a NativeAd fill queued, the ad's title is bound and
 * the trial offer stays hidden. The last test shows InstallTipView and expects it attached after
 * idling and detached after seven seconds of looper time.
 */
package co.mellevel.lib.vip.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.view.InstallTipView;

import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class VipAdFragmentTest {

    @Before
    public void setUp() throws Exception {
        AdTestSupport.reset();    // no ad of an earlier test is ready
    }

    @Test
    public void noAdForThreeSecondsOffersTheTrial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A session left by an earlier test is cleared before the screen is built.
        NodeCache.currentSession = null;
        ActivityController<VipPurchaseActivity> controller = Robolectric.buildActivity(VipPurchaseActivity.class,
                new Intent(app, VipPurchaseActivity.class).putExtra("from", "main")).setup();
        VipPurchaseActivity activity = controller.get();
        View trial = activity.findViewById(R.id.vip_trial_offer);
        assertEquals(View.GONE, trial.getVisibility());

        long deadline = System.currentTimeMillis() + 10000;    // the ad stand-ins have no fill: 3 s of waiting
        // Both clocks advance here. idleFor moves looper time by 300 ms and runs due tasks, and
        // the sleep lets real time pass. The loop stops when the offer shows or after 10 real
        // seconds, and the asserts below then fail.
        while (trial.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(100);
        }

        assertEquals(View.VISIBLE, trial.getVisibility());
        // The ad fragment is looked up by its container id, and its own view is hidden once the
        // trial takes over.
        assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.vip_ad_container)
                .getView().getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void openingTheScreenLoadsItsPlacementAndBindsTheAdInsteadOfTheTrial() {
        Application app = RuntimeEnvironment.getApplication();
        NodeCache.currentSession = null;
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // Queues a fill with title Title, body Body and label Open, so the next NativeAd load
        // succeeds.
        NativeAd.fillNextLoad("Title", "Body", "Open", null, null);
        VipPurchaseActivity activity = Robolectric.buildActivity(VipPurchaseActivity.class,
                new Intent(app, VipPurchaseActivity.class).putExtra("from", "main")).setup().get();
        // One second of looper time lets the load finish and the ad bind before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Title", ((TextView) activity.findViewById(R.id.empty_ad_name_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.vip_trial_offer).getVisibility());
    }

    @Test
    public void installTipShowsOverOtherAppsAndHidesItself() {
        Application app = RuntimeEnvironment.getApplication();
        InstallTipView tip = InstallTipView.getInstance(app);
        ShadowView.setUseRealViewAnimations(true);    // the legacy runner can't animate a window's root view
        try {
            tip.show();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tip.isAttachedToWindow());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertFalse(tip.isAttachedToWindow());
        } finally {
            // The flag is static, so it is put back in finally to keep it from affecting later
            // tests.
            ShadowView.setUseRealViewAnimations(false);
        }
    }
}
