package co.mellevel.lib.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.DebugLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the ad tests: a fresh ad state, Remote Config values handed to its stand-in, the stat log. */
public class AdTestSupport {

    /** Clears the ad objects kept between loads and the remote values, and starts the stat log afresh. */
    public static void reset() throws Exception {
        AdManager.adCache.clear();
        defaults().clear();
        RemoteConfigManager.getInstance(RuntimeEnvironment.getApplication(), 0);
        AdManager.init(RuntimeEnvironment.getApplication());
        DebugLog.setEnabled(true);
        ShadowLog.clear();
    }

    /** Hands the Remote Config stand-in a value, as a config fetched from the console would be. */
    public static void remoteValue(String key, String json) throws Exception {
        defaults().put(key, json);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> defaults() throws Exception {
        Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        return (Map<String, String>) field.get(FirebaseRemoteConfig.getInstance());
    }

    /** The events StatAgent sent, each as "name Bundle[{...}]". */
    public static List<String> statEvents(String prefix) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatAgent")) {
            if (item.msg.startsWith(prefix)) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** Runs the main looper until the condition holds (work of background threads posts to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
