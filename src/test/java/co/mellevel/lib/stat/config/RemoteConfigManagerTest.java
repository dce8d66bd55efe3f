/*
 * Checks RemoteConfigManager when there is no config server. The test clears the singleton through
 * reflection and creates a fresh manager. It expects scheduleOnlineConfig to set an alarm about
 * two hours ahead. It also expects each known config name to return the value bundled in assets,
 * and an unknown name or a Firebase lookup to return null.
 */
package co.mellevel.lib.stat.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void configFallsBackToTheAssetsAndIsFetchedAgainEveryTwoHours() throws Exception {
        Field instance = RemoteConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance below build a new manager rather than
        // return one left by an earlier test.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        RemoteConfigManager manager = RemoteConfigManager.getInstance(app, 0);
        // start is read before scheduling, so the trigger time minus start is at least the delay
        // the manager used.
        long start = System.currentTimeMillis();
        manager.scheduleOnlineConfig();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long wait = alarm.getTriggerAtMs() - start;
        // The two-minute window allows for time passing during the call, e.g. a trigger 7,200,000
        // ms after start passes and one 7,320,000 ms after fails.
        assertTrue(wait >= TimeUnit.HOURS.toMillis(2) && wait < TimeUnit.HOURS.toMillis(2) + TimeUnit.MINUTES.toMillis(2));

        // there is no config server: each config comes from its asset
        assertEquals(9000, RemoteConfigManager.getConfigJson("connect_vpn_param.json").optLong("timeout"));
        // This name has no .json suffix yet still resolves to its bundled config.
        assertEquals(4, RemoteConfigManager.getConfigJson("app_config").optInt("rescue_count"));
        assertFalse(RemoteConfigManager.getConfigJson("vpn_shunt_config.json").optBoolean("shunt_self"));
        assertTrue(RemoteConfigManager.getConfigString("common_config.json").contains("11194"));
        assertNull(RemoteConfigManager.getConfigJson("no_such_config.json"));
        assertNull(RemoteConfigManager.getFirebaseConfig("app_config"));
    }
}
