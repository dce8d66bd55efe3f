/*
 * Checks RateManager.createRateDialog's rules for when to ask for a rating. Install age is set
 * through Robolectric's package info, and counters are written through RatePrefs. A new user is
 * asked on tries 1 to 3, then on tries 9 and 15. An old user is refused one minute after a
 * showing, accepted ten minutes after one, and refused when rate_show_times is 6.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.stat.config.RemoteConfigManager;

@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RemoteConfigManager.getInstance(app, 0);
        RateManager.loadDefaultConfig();
    }

    private void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24 * 3600 * 1000L;
    }

    @Test
    public void newUserIsAskedOnTheFirstTriesThenOncePerCycle() {
        installedDaysAgo(0);
        // rating_config.json: new_show_times 3, rate_cycle 5, show_times_after_cycle 1
        for (int i = 1; i <= 15; i++) {
            boolean asked = RateManager.createRateDialog(app, "conn_succ") != null;
            // Traced with the config values: tries 1 to 3 are the new-user showings. Tries 4 to 8
            // are a cycle of 5 skipped tries, so try 9 is shown. Tries 10 to 14 are skipped, so
            // try 15 is shown.
            assertEquals("try " + i, i <= 3 || i == 9 || i == 15, asked);
        }
        // A scene the config does not list gets no dialog, even though this user would otherwise
        // be asked.
        assertNull(RateManager.createRateDialog(app, "unknown_scene"));
    }

    @Test
    public void oldUserWaitsTheIntervalAndTheMaximumCount() {
        installedDaysAgo(5);
        RatePrefs.putInt(app, "rate_try_show_times", 8);
        RatePrefs.putLong(app, "last_show_millis", System.currentTimeMillis() - 60 * 1000L);
        assertNull(RateManager.createRateDialog(app, "conn_succ"));

        // The try counter is written again before each call, so each case starts from 8 tries
        // whatever the previous call stored.
        RatePrefs.putInt(app, "rate_try_show_times", 8);
        RatePrefs.putLong(app, "last_show_millis", System.currentTimeMillis() - 10 * 60 * 1000L);
        assertNotNull(RateManager.createRateDialog(app, "conn_succ"));

        RatePrefs.putInt(app, "rate_try_show_times", 8);
        RatePrefs.putInt(app, "rate_show_times", 6);
        assertNull(RateManager.createRateDialog(app, "conn_succ"));
    }
}
