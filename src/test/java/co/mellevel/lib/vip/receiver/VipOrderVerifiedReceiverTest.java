/*
 * Checks that a vip_order_verified broadcast starts VipWelcomeActivity while MainActivity is alive
 * and starts nothing once MainActivity is destroyed. The action name is built by
 * DeviceUtils.getVipSdkName. nextWelcome drains the started-activity queue until it finds a
 * VipWelcomeActivity intent, discarding other intents on the way, and returns null if none
 * remains.
 */
package co.mellevel.lib.vip.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.util.DeviceUtils;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class VipOrderVerifiedReceiverTest {

    private static Intent nextWelcome(ShadowApplication shadowApp) {
        // Each intent read is removed from the queue, so intents before the match are lost and a
        // later call starts after it.
        for (Intent intent = shadowApp.getNextStartedActivity(); intent != null; intent = shadowApp.getNextStartedActivity()) {
            if (VipWelcomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void verifiedOrderReachesMainActivityUntilItIsGone() {
        Application app = RuntimeEnvironment.getApplication();
        NodeCache.currentSession = null;
        VpnPreferences.getInstance().setPrivacyAgreed(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        Intent verified = new Intent(DeviceUtils.getVipSdkName(app, "vip_order_verified"));

        app.sendBroadcast(verified);
        // Robolectric delivers the broadcast through the main looper, so idling runs the receiver
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcome = nextWelcome(shadowApp);
        assertEquals(VipWelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        main.pause().stop().destroy();
        // MainActivity is destroyed before this second broadcast, which then leads to no welcome
        // screen.
        app.sendBroadcast(verified);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextWelcome(shadowApp));
    }
}
