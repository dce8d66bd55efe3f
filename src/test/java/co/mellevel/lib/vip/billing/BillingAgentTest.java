/*
 * Exercises BillingAgent through VipPurchaseActivity, MainActivity and a bare FragmentActivity in
 * Robolectric. The BillingClient used keeps its owned purchases in static lists, which setUp
 * empties. setUp also clears the agent singleton and the NodeCache session and records the
 * selected API host; tearDown restores the host, turns off DebugLog, clears the session and
 * destroys any activity a test kept. Listeners append every list passed to onPurchasesChanged to
 * seen, and tests read the newest entry. waitFor polls a condition while pumping the main looper,
 * for work that one idle() does not finish. Events are read back from the StatAgent log tag.
 */
package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.stat.json.DebugLog;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.vip.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    private Application app;
    private ActivityController<VipPurchaseActivity> controller;
    private ActivityController<FragmentActivity> guideHost;
    /**
     * Every list a listener received, in order of arrival. A null or empty entry means no purchase
     * was reported.
     */
    private final List<List<Purchase>> seen = new ArrayList<>();
    /**
     * The API host selected before the test. tearDown restores it because two tests point
     * ServerHostManager at other hosts.
     */
    private String apiHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = BillingAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance cleared, getInstance builds a new agent bound to this test's
        // activity instead of reusing one from an earlier test.
        instance.set(null, null);
        NodeCache.currentSession = null;
        // Both static lists are emptied through reflection, so a purchase query returns nothing
        // that an earlier test added.
        for (String name : new String[]{"ownedPurchases", "ownedTypes"}) {
            Field owned = BillingClient.class.getDeclaredField(name);
            owned.setAccessible(true);
            ((List<?>) owned.get(null)).clear();    // a fresh Play account
        }
        apiHost = ServerHostManager.selectServerHost();
    }

    @After
    public void tearDown() throws Exception {
        DebugLog.setEnabled(false);
        NodeCache.currentSession = null;
        setApiHost(apiHost);
        // Pausing, stopping and destroying ends each kept activity's lifecycle before the next
        // test starts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (guideHost != null) {
            guideHost.pause().stop().destroy();
        }
    }

    /**
     * Builds and fully sets up VipPurchaseActivity with the given from extra. It registers a
     * listener on the agent for that activity that records each purchase list in seen, and keeps
     * the controller so tearDown destroys it.
     */
    private VipPurchaseActivity openVipScreen(String from) {
        controller = Robolectric.buildActivity(VipPurchaseActivity.class,
                new Intent(app, VipPurchaseActivity.class).putExtra("from", from)).setup();
        BillingAgent.getInstance(controller.get()).addListener(new PurchaseListener() {
            @Override
            public void onPurchasesChanged(List<Purchase> purchases) {
                seen.add(purchases);
            }
        });
        return controller.get();
    }

    /**
     * Registers a package named com.android.vending with its ApplicationInfo filled in. In these
     * tests, billing becomes available once it is present.
     */
    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked first, so one already true returns without sleeping. Otherwise the
     * helper sleeps 50 ms and idles the main looper between checks so posted callbacks run, and
     * fails once 20 wall-clock seconds pass.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseFromVipScreenEndsUnpaid() {
        installPlayStore();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer item starts VipPurchaseActivity, and that very intent is reused below so the
        // screen gets the extra MainActivity set.
        main.get().onNavigationItemSelected(new RoboMenuItem(R.id.item_vip));    // the drawer's VIP item
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("navigation_menu", open.getStringExtra("from"));
        controller = Robolectric.buildActivity(VipPurchaseActivity.class, open).setup();
        BillingAgent.getInstance(controller.get()).addListener(new PurchaseListener() {
            @Override
            public void onPurchasesChanged(List<Purchase> purchases) {
                seen.add(purchases);
            }
        });
        VipPurchaseActivity activity = controller.get();
        idle();
        // Whatever dialog the screen shows on its own is recorded, so a billing dialog would show
        // up as a different latest dialog.
        Dialog mainScreenDialog = ShadowDialog.getLatestDialog();

        activity.findViewById(R.id.vip_plan_year).performClick();
        idle();

        // An unpaid end to the flow gives no toast and no new dialog. It gives at least one
        // listener call, with only null or empty purchase lists. The plan button stays enabled for
        // another try.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(mainScreenDialog, ShadowDialog.getLatestDialog());    // no billing dialog
        assertFalse(seen.isEmpty());
        for (List<Purchase> purchases : seen) {
            assertTrue(purchases == null || purchases.isEmpty());
        }
        assertTrue(activity.findViewById(R.id.vip_plan_year).isEnabled());
        // main is not kept in a field, so it is destroyed here rather than in tearDown.
        main.pause().stop().destroy();
    }

    @Test
    public void purchaseWaitsForBillingThenOffersRetryWhenUnavailable() {
        // as the VIP guide does: the agent is made and asked for a purchase at once
        guideHost = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = guideHost.get();
        BillingAgent agent = BillingAgent.getInstance(activity);
        // The agent has not connected yet, so it answers with the not-ready toast instead of
        // starting a purchase.
        agent.startPurchase("subs", "vpn_sub_1month_trial", "vip_guide");
        assertEquals(app.getString(R.string.tips_service_not_ready), ShadowToast.getTextOfLatestToast());

        idle();    // no Play Store: billing is unavailable
        // The default of true means a false result must have been stored by the agent.
        assertFalse(app.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getBoolean("is_billing_available", true));
        // With billing now known to be unavailable, a second request shows an AlertDialog with the
        // unavailable message and a retry button.
        agent.startPurchase("subs", "vpn_sub_1month_trial", "vip_guide");
        AlertDialog unavailable = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(unavailable.isShowing());
        assertEquals(app.getString(R.string.vip_google_play_service_unavailable),
                text(unavailable, android.R.id.message));

        // The Play package is installed before the click, so the reconnection the retry starts can
        // succeed.
        installPlayStore();
        unavailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stepping one task at a time, at most 20 tasks, catches the transform dialog shown while
        // reconnecting. A full idle() would also finish the connection and dismiss it.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == unavailable; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();    // up to the click: reconnecting
        }
        Dialog transform = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.transform_vip_title), text(transform, R.id.vip_transform_title));
        idle();    // reconnected
        assertFalse(transform.isShowing());
        // The default of false means the connection stored that billing is available again.
        assertTrue(app.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getBoolean("is_billing_available", false));
    }

    @Test
    public void purchaseOfAnUnknownSkuTypeIsReportedAsConsoleError() {
        installPlayStore();
        VipPurchaseActivity activity = openVipScreen("main");
        idle();
        // DebugLog is on before the call so the console-error event can be found through logged()
        // below.
        DebugLog.setEnabled(true);

        // the VIP guide's call before its mend: a sku where the sku type goes
        BillingAgent.getInstance(activity).purchase("vpn_sub_1month_trial", "subs");
        idle();

        assertTrue(logged("play_billing_console_error"));
    }

    /**
     * Builds a Purchase from JSON containing orderId GPA.<token>, this app's package, the sku, the
     * current time and the token, signed with signature-<token>. It then adds the Purchase to
     * BillingClient's owned list. A sku starting with vpn_day is owned as inapp and any other as
     * subs, e.g. vpn_day_30 with token-day-30 becomes an inapp purchase with orderId
     * GPA.token-day-30.
     */
    private Purchase ownPurchase(String sku, String token) throws Exception {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":\"" + token + "\"}", "signature-" + token);
        BillingClient.addOwnedPurchase(sku.startsWith("vpn_day") ? "inapp" : "subs", purchase);
        return purchase;
    }

    /**
     * Puts a session with userId 7 and a token into NodeCache, which the order check runs under.
     */
    private void startSession() {
        NodeCache.currentSession = new ConnectionStatus();
        NodeCache.currentSession.userId = 7;
        NodeCache.currentSession.token = "session-token";
    }

    /** Queries the purchases until the owned one is gone (consumed). */
    private void waitForConsumed(String what) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BillingAgent.getInstance(controller.get()).queryPurchases();
                idle();
                // seen.get(seen.size() - 1) reads the newest entry, which the query above adds
                // once the looper is idled. Empty means the purchase is no longer owned.
                return seen.get(seen.size() - 1).isEmpty();
            }
        });
    }

    /**
     * Matches an event name followed by a space in Robolectric's captured StatAgent log lines.
     * vip_purchase_success therefore does not match a longer name such as
     * vip_purchase_success_extra.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatAgent")) {
            if (item.msg.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ownedPurchaseIsCheckedRefusedAndConsumed() throws Exception {
        StandIns.start(new File("src/main/AndroidManifest.xml"));
        installPlayStore();
        ownPurchase("vpn_day_30", "token-day-30");
        DebugLog.setEnabled(true);
        openVipScreen("main");    // no session yet: nothing to check the order with
        // Even without a session, the single owned purchase is reported to the listener.
        assertEquals(1, seen.get(seen.size() - 1).size());

        startSession();
        controller.pause().resume();    // back on screen: queried again, the order goes to the API server
        waitForConsumed("the refused order to be consumed");

        // The refused check is logged both as a purchase success and as a change failure, and the
        // session ends.
        assertTrue(logged("vip_purchase_success"));
        assertTrue(logged("vip_purchase_change_fail"));
        assertFalse(NodeCache.isSessionActive());
        // String.valueOf turns a null action into the text null, so endsWith never throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(String.valueOf(intent.getAction()).endsWith("vip_order_verified"));
        }
    }

    /**
     * setServerHosts is reached through reflection with the host listed twice, so switching to the
     * next server host still gives this one.
     */
    private static void setApiHost(String host) throws Exception {
        Method setHosts = ServerHostManager.class.getDeclaredMethod("setServerHosts", List.class);
        setHosts.setAccessible(true);
        setHosts.invoke(null, Arrays.asList(host, host));
    }

    @Test
    public void unreachableCheckOffersRetryAndFeedback() throws Exception {
        // Port 1 on loopback normally has no listener, so connections are refused at once rather
        // than timing out.
        setApiHost("http://127.0.0.1:1");    // the API server can't be reached
        installPlayStore();
        ownPurchase("vpn_day_180", "token-day-180");
        VipPurchaseActivity activity = openVipScreen("main");
        activity.findViewById(R.id.vip_plan_day_180).performClick();    // a purchase flow, ended unpaid
        idle();

        startSession();
        controller.pause().resume();
        // The charge-failed AlertDialog is matched by its negative button's feedback label,
        // because other dialogs may be showing.
        waitFor("the charge-failed dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing() && app.getString(R.string.transform_feedback)
                        .equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            }
        });
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_charge_failed), text(failed, android.R.id.message));
        assertEquals(app.getString(R.string.transform_retry),
                failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        StandIns.start(new File("src/main/AndroidManifest.xml"));
        // The API host is restored and StandIns.start is called again before Retry, so the retried
        // check is answered and refused.
        setApiHost(apiHost);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // retry: refused, consumed
        waitForConsumed("the retried order to be consumed");
        Dialog transform = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.transform_vip_title), text(transform, R.id.vip_transform_title));
        // The transform dialog appears while the retry runs and is dismissed once the order is
        // consumed.
        assertFalse(transform.isShowing());
    }
}
