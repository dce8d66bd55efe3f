package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import co.mellevel.lib.net.ActivationThread;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.VpnPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.OpenVpnExecutable;
import standin.StandIns;

/**
 * Starts the app's outside world for a test: the stand-in API server and VPN nodes, the openvpn stand-in at
 * dataDir/lib/libvpn5.so and a signed package, as installing and starting the app would; clears the library's
 * singletons that the previous test's application left behind.
 */
public class CoreTestEnv {

    public static Application start() throws Exception {
        StandIns.start(new File("src/main/AndroidManifest.xml"));
        // This runs before reset(), which nulls OpenVpnService's instance and connected flag.
        OpenVpnService.stopVpn();
        // a thread that outlived its test's application died without clearing its running flag
        setStatic(ActivationThread.class, "running", false);
        setStatic(ServerListThread.class, "running", false);
        reset();
        // This is kept out of reset(). A restart inside one test keeps its remote config, but each
        // new test gets one bound to its own application, created below.
        setStatic(RemoteConfigManager.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // The package gets a signature, as installing a signed package would.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d")};
        // The parent of the files dir is the data dir, so the executable lands in dataDir/lib.
        OpenVpnExecutable.install(new File(app.getFilesDir().getParentFile(), "lib"));
        // Created last, once the package is signed and the executable is in place.
        RemoteConfigManager.getInstance(app, 0);
        return app;
    }

    /** Forgets the library's state in memory, as a new process of the app would. */
    public static void reset() throws Exception {
        // Nulling these makes the next getInstance build them afresh, as a new process would;
        // files on disk are left alone.
        for (Class<?> type : new Class<?>[]{VpnManager.class, VpnPreferences.class, OpenVpnService.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(co.mellevel.lib.helper.AppTypeHelper.class, "info", null);
        setStatic(OpenVpnService.class, "connected", false);
        NodeCache.currentSession = null;
        NodeCache.currentServer = null;
        NodeCache.serverModels = new ArrayList<>();
        NodeCache.availableServerModels = new ArrayList<>();
        // This list is emptied in place; the others below get new collections.
        NodeCache.concurrentServerModels.clear();
        NodeCache.selectedNodes = new ArrayList<>();
        NodeCache.nodesByCountry = new HashMap<>();
        NodeCache.nodesByRegion = new HashMap<>();
        NodeCache.nodeIdSet = new HashSet<>();
    }

    /** Stops the VPN and lets the test's activation and server list threads end while its application lives. */
    public static void finish() throws Exception {
        OpenVpnService.stopVpn();
        // A thread still running after 30 s fails the test here, not in the next one.
        waitFor("threads", CoreTestEnv::isIdle, 30000);
    }

    /** Whether no activation and no server list fetch is running. */
    public static boolean isIdle() throws ReflectiveOperationException {
        // ActivationThread's flag is read reflectively; ServerListThread offers isRunning().
        Field activating = ActivationThread.class.getDeclaredField("running");
        activating.setAccessible(true);
        return !ServerListThread.isRunning() && !(Boolean) activating.get(null);
    }

    /**
     * Runs the main looper (its clock following the real one) and the services the app starts until the condition
     * holds, as the app's main thread and Android would.
     */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, the same clock the looper is driven by below.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The looper advances by the real time since the previous pass, e.g. the 50 ms sleep
            // plus the work done. A message posted with a delay runs once that much real time has
            // passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // At most one started service runs per pass; further ones run on later passes.
            runStartedService(RuntimeEnvironment.getApplication());
            // The condition is checked before the deadline, so one that already holds passes even
            // with a zero timeout.
            if (condition.call()) {
                return;
            }
            // A miss fails the test through the assertion; waitFor never returns on timeout.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /** Runs the service the app started, as Android would. */
    private static void runStartedService(Application app) {
        // Each started-service intent is taken once, so a service is never created twice for one
        // start.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Flags 0 and start id 1 are passed, the values of a first, plain start.
            Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * A misspelled or missing field fails the test here, wrapped in IOException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws IOException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
