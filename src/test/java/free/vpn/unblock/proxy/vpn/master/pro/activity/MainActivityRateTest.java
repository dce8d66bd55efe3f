/*
 * Tests MainActivity's rating and rate-prompt paths. The drawer's rate item and the update dialog
 * both open the market page for this package. A low star rating leads to the feedback screen and
 * keeps the prompt away. Closing the prompt lets it return on the next connection, with one try
 * counted per connection. The connect helper runs no VPN: it sets the status view to code 103,
 * advances the clock 5 s, then looks the prompt up by its fragment tag.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateDialog;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.utils.VpnPreferences;
import free.vpn.unblock.proxy.vpn.master.pro.view.VpnStatusView;

import free.vpn.unblock.proxy.vpn.master.pro.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRateTest {

    @Test
    public void drawerRateItemAndUpdateDialogOpenTheStorePage() {
        // a privacy-agreed user starts on the splash; app_config names version 1 as the latest, this is version 0
        VpnPreferences.getInstance().setPrivacyAgreed(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Drains startup work before the drawer menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Runs the rate item's action directly, as a tap would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.item_rate, 0);

        // The started intent must be a VIEW intent whose market URI names this package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());

        // leaving the splash checks for an update
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog update = ShadowDialog.getLatestDialog();
        // Confirming the update opens the same market page and dismisses the dialog.
        update.findViewById(R.id.tv_update_sure).performClick();
        market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertFalse(update.isShowing());
    }

    @Test
    public void rateDialogAfterConnectingLeadsLowStarsToFeedback() {
        MainActivity activity = newUserMainScreen();
        RateDialog rate = connect(activity);
        View root = rate.getView();
        // Two stars counts as a low rating: after 1 s of clock time the feedback panel shows and
        // the star panel is gone.
        root.findViewById(R.id.rate_star2_iv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.rate_feedback_panel_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rate_panel_layout).getVisibility());

        // The feedback action starts ACFeedbackActivity and removes the prompt fragment.
        root.findViewById(R.id.feedback_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertFalse(rate.isAdded());
        // a low rating keeps the prompt away for the next tries
        assertNull(RateManager.createRateDialog(activity, "conn_succ"));
    }

    @Test
    public void newUserWhoClosesThePromptGetsItOnTheNextConnectionAndEachConnectionIsOneTry() {
        MainActivity activity = newUserMainScreen();
        // Two connections in a row: the stored try count must equal the connection number, 1 then
        // 2, and the prompt must come back after being closed.
        for (int connection = 1; connection <= 2; connection++) {
            RateDialog rate = connect(activity);
            assertEquals(connection, RatePrefs.getInt(activity, "rate_try_show_times"));
            assertNotNull(rate);
            rate.getView().findViewById(R.id.close_rate_iv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rate.isAdded());
        }
    }

    private static MainActivity newUserMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // A first-install time of now makes this user a new install for the prompt.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The VPN connects: the helmet closes, then the rate prompt, if any, comes. */
    private static RateDialog connect(MainActivity activity) {
        VpnStatusView statusView = activity.findViewById(R.id.vpn_status_view);
        statusView.updateStatus(103);
        // Five seconds of clock time let the prompt be added before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Null when no prompt was shown.
        return (RateDialog) activity.getSupportFragmentManager().findFragmentByTag("rate_conn_succ");
    }
}
