/*
 * Drives RateDialog inside a Robolectric FragmentActivity. setUp creates the remote config
 * manager, marks the app as installed just now and reloads RateManager's default config. show()
 * then asks RateManager for the conn_succ dialog, adds it as a fragment and runs the main looper
 * so it appears. One test taps the fifth star and expects three things: the store page and
 * ACDataActivity with a 15 second limit are started, the dialog is dismissed, and no dialog is
 * offered again. The other test turns on show_market_hint in the rating config and expects
 * ACRateHintActivity to be started.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.stat.config.RemoteConfigManager;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private Application app;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the RemoteConfigManager instance before any rating config is loaded from it
        // below.
        RemoteConfigManager.getInstance(app, 0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An install age of zero makes the user new, and RateManagerTest shows that a new user is
        // asked on the first tries, so show() gets a dialog.
        setInstalledMillisAgo(0);
        RateManager.loadDefaultConfig();
    }

    private void setInstalledMillisAgo(long millis) {
        // Robolectric's stored package info is edited in place. Subtracting millis from now puts
        // the first install that far in the past, e.g. 0 gives an install time of now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - millis;
    }

    private RateDialog show() {
        RateDialog dialog = RateManager.createRateDialog(activity, "conn_succ");
        assertNotNull(dialog);
        // The transaction is only queued here. Idling the main looper runs it, so the dialog's
        // view exists before callers use getView().
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "rate_conn_succ").commitAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void highStarsOpenTheStorePage() {
        RateDialog dialog = show();
        dialog.getView().findViewById(R.id.rate_star5_iv).performClick();
        // One second of looper time lets steps the click delays or posts run before the started
        // intents are read.
        idleFor(1000);

        // the store page, over the page that waits for the user to come back
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        Intent data = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(15, data.getIntExtra("back_seconds_limit", 0));
        assertFalse(dialog.isAdded());
        // rated: never asked again
        assertNull(RateManager.createRateDialog(activity, "conn_succ"));
    }

    @Test
    public void highStarsShowTheRatingHintOverTheStorePageWhenConfigured() throws Exception {
        JSONObject config = new JSONObject(RemoteConfigManager.getConfigString("rating_config.json"));
        config.getJSONObject("common").put("show_market_hint", true);
        // The remote value for rating_config is overridden, and loadDefaultConfig below rereads
        // it. The finally block resets both so later tests see the defaults again.
        AdTestSupport.remoteValue("rating_config", config.toString());
        try {
            RateManager.loadDefaultConfig();
            show().getView().findViewById(R.id.rate_star4_iv).performClick();
            // Three seconds of looper time covers any delay before the hint is started over the
            // store page.
            idleFor(3000);

            // the latest page started: the hint over the store page
            Intent hint = shadowOf(activity).getNextStartedActivity();
            assertEquals(ACRateHintActivity.class.getName(), hint.getComponent().getClassName());
        } finally {
            AdTestSupport.reset();
            RateManager.loadDefaultConfig();
        }
    }
}
