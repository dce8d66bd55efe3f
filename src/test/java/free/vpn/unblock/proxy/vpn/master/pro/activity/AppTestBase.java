/*
 * Base class for app tests that start MainActivity from the launcher intent and then move the
 * app's clock forward. launch sets a package signature and the privacy choice, builds the activity
 * and runs the looper briefly. connect, run and waitFor advance the app; run also creates and
 * starts every service the app asked to start, since Robolectric only records such requests.
 * clearStatics runs before and after the class and after each test: it stops the VPN, waits for
 * background threads, then nulls singletons so the next test starts fresh.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import co.mellevel.lib.CoreTestEnv;
import co.mellevel.lib.ShadowVpnBuilder;
import co.mellevel.lib.net.ActivationThread;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.config.StatPreferences;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.R;

import standin.OpenVpnExecutable;
import standin.StandIns;

/** Starts the app as the host does (manifest Application, launcher intent) with the stand-in servers running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class AppTestBase {
    /**
     * Set by launch; run reads it to find started services, so launch must come first.
     */
    Application app;
    /**
     * The controller from the latest launch, which tests use to pause, stop or destroy the main
     * screen.
     */
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.start();
    }

    MainActivity launch(boolean agreed) {
        app = RuntimeEnvironment.getApplication();
        // Gives the package a signature list before the activity starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature("30820122300d")};
        // Set before the activity is built so the first screen follows this choice.
        VpnPreferences.getInstance().setPrivacyAgreed(agreed);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(100);
        return controller.get();
    }

    /** The user taps the VPN's connect button and grants the VPN permission in the system dialog. */
    void connect(MainActivity activity) {
        activity.findViewById(R.id.connect_iv).performClick();
        // The connect tap leads to an activity started for result; waits up to 30 s of real time
        // for it to appear.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A null prepare result means the VPN permission counts as granted, so the app's next
        // prepare check passes.
        ShadowVpnService.setPrepareResult(null);
        // Delivers RESULT_OK for the consent intent, as if the user accepted the system dialog.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }

    void installOpenVpn() throws Exception {
        OpenVpnExecutable.install(new File(app.getApplicationInfo().dataDir, "lib"));
    }

    /** Runs the main looper for the given time while the app's threads work; started services run. */
    void run(long millis) {
        // Advances in 50 ms steps, so a time that is not a multiple of 50 rounds up: 120 gives
        // three steps, or 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service;
            // Drains every start request made during the step, including any a started service
            // makes itself; each is built, created and started with start id 1.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls =
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    // A started service whose class cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the app with its clock following the real one until the condition holds. */
    boolean waitFor(BooleanSupplier condition, long millis) {
        // Real-time deadline: each pass sleeps 50 ms and advances the app 50 ms, so the app's own
        // threads get real time to work.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(50);
            run(50);
        }
        // Checks once more, so a condition that became true right at the deadline still counts.
        return condition.getAsBoolean();
    }

    static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one lacks the view.
        return dialog == null ? null : dialog.findViewById(id);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of failing the test.
            Thread.currentThread().interrupt();
        }
    }

    /** The app keeps its state in statics: each test starts from a fresh install. */
    @BeforeClass
    @AfterClass
    public static void clearStatics() throws Exception {
        ShadowVpnService.reset();
        OpenVpnService.stopVpn();
        // Polls up to 200 times at 100 ms, about 20 s at most, for the VPN, server-list and
        // activation threads to end, and goes on after that even if they have not.
        for (int i = 0; i < 200 && (OpenVpnService.isVpnThreadRunning() || ServerListThread.isRunning()
            || (Boolean) getStatic(ActivationThread.class, "running")); i++) {
            sleep(100);    // the threads of the previous application end first
        }
        CoreTestEnv.reset();
        for (Class<?> type : new Class<?>[] {RemoteConfigManager.class, StatPreferences.class,
            co.mellevel.lib.ad.AdManager.class, BillingAgent.class}) {
            // Nulls each class's instance field so the next application builds new ones.
            setStatic(type, "instance", null);
        }
        setStatic(AdDisplayer.class, "adCaches", null);
    }

    @After
    public void resetApp() throws Exception {
        // Makes the cleanup run after every test as well, not only around the class.
        clearStatics();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
