package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.LocaleList;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.VpnPreferences;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyAgreeFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.SplashDialogFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideFragment;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdManager;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;

/**
 * Each test launches through AppTestBase, which clears the app's statics after it.
 */
public class MainActivityTest extends AppTestBase {

    /**
     * The first attached fragment of the given type, or null.
     */
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    // A new user agrees to the privacy policy on the main screen before anything else.
    @Test
    public void launchAsksForPrivacyAgreementUntilAgreed() {
        MainActivity activity = launch(false);
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.vpn_status_view).isShown());
        PrivacyAgreeFragment privacy = fragment(activity, PrivacyAgreeFragment.class);
        assertNotNull(privacy);
        // The privacy prompt and the splash never show together.
        assertNull(fragment(activity, SplashDialogFragment.class));

        privacy.getDialog().findViewById(R.id.agree_privacy_tv).performClick();
        run(100);
        assertTrue(VpnPreferences.getInstance().isPrivacyAgreed());
        assertNull(fragment(activity, PrivacyAgreeFragment.class));
    }

    // An agreed user sees the splash count down and go; an older install then gets the update dialog.
    @Test
    public void splashCountsDownThenUpdateDialogForOldVersion() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Set before launch: version 0 is older than the one the config names, so the update
        // dialog follows the splash.
        info.versionCode = 0;
        MainActivity activity = launch(true);
        assertNull(fragment(activity, PrivacyAgreeFragment.class));
        assertNotNull(fragment(activity, SplashDialogFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());

        // Six seconds outlasts the splash countdown. The update dialog comes only once the splash
        // is gone.
        run(6000);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_layout).getVisibility());
        assertNull(fragment(activity, SplashDialogFragment.class));
        TextView desc = (TextView) dialogView(R.id.tv_update_desc);
        assertNotNull(desc);
        assertTrue(desc.getText().toString().startsWith("1. Faster connecting"));
    }

    // The splash's close button closes it during the countdown, rather than shrinking it into the toolbar.
    @Test
    public void splashCloseButtonDismissesIt() {
        ShadowChoreographer.setPaused(true);    // frames follow the clock: the 3 s countdown is still running
        MainActivity activity = launch(true);
        // 600 ms into the countdown, the close button is on screen.
        run(600);
        View close = activity.findViewById(R.id.iv_close_splash);
        assertTrue(close.isShown());
        close.performClick();
        run(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_layout).getVisibility());
        assertNull(fragment(activity, SplashDialogFragment.class));
    }

    // Connect from the main screen through the stand-in node, then disconnect through the dialog.
    @Test
    public void connectThenDisconnect() throws Exception {
        MainActivity activity = launch(true);
        // Installed after launch but before connecting. Without it the connect fails, as in the
        // next test.
        installOpenVpn();
        // Six seconds lets the splash end before the main screen is used; later tests do the same.
        run(6000);
        final VpnManager vpn = VpnManager.peekInstance();
        connect(activity);
        // A connect counts one success. Up to 60 s of real time is allowed for the tunnel to come
        // up.
        assertTrue(waitFor(() -> vpn.isVpnRunning() && AppPrefs.getInstance().getConnectedSuccCount() == 1, 60000));
        run(2000);
        assertTrue(activity.findViewById(R.id.eye_iv).isShown());    // the helmet is closed

        activity.findViewById(R.id.connect_iv).performClick();
        run(100);
        DisconnectFragment disconnect = (DisconnectFragment)
            activity.getSupportFragmentManager().findFragmentByTag("disconnect_dialog");
        disconnect.getDialog().findViewById(R.id.disconnect_done_tv).performClick();
        assertTrue(waitFor(() -> !vpn.isVpnRunning() && !activity.findViewById(R.id.eye_iv).isShown(), 30000));
    }

    // Without the openvpn executable the connect runs out of time and the failed dialog offers a change.
    @Test
    public void failedConnectOffersRetryChangeAndFeedback() {
        // No openvpn executable is installed in this test.
        MainActivity activity = launch(true);
        run(6000);
        connect(activity);
        // The failed dialog is the AlertDialog that has a neutral button and is showing, within 90
        // s.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null
            && ShadowDialog.getLatestDialog().isShowing(), 90000));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connect_retry),
            failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.connect_feedback),
            failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run(100);
        // Change opens the server list for a result, with the timeout extra set.
        Intent change = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ServerListActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("timeout", false));
    }

    // A connect cancelled in its first second reports no failure later.
    @Test
    public void connectCancelledAtOnceReportsNoFailureLater() throws Exception {
        ShadowChoreographer.setPaused(true);    // frames follow the clock
        MainActivity activity = launch(true);
        run(6000);
        connect(activity);
        // isConnected already holds while the connect is in progress.
        assertTrue(waitFor(() -> VpnManager.peekInstance().isConnected(), 30000));    // connecting
        View connectIv = activity.findViewById(R.id.connect_iv);
        connectIv.performClick();
        // At most 100 × 50 ms = 5 s real time. idle runs what is due without moving the clock, so
        // the connect time limit does not advance.
        for (int i = 0; i < 100 && connectIv.getAlpha() != 1f; i++) {    // the reset, with the clock held
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1f, connectIv.getAlpha(), 0);
        // 40 s of app time, after which no failed dialog may be showing.
        run(40000);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed == null || !failed.isShowing());
    }

    // A connect that stalls on an out-of-date server list gives up after its time, each attempt.
    @Test
    public void stalledConnectGivesUpOnEachAttempt() {
        MainActivity activity = launch(true);
        run(6000);
        // an app update: the saved server list is out of date, and its servers were pinged minutes ago
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        // The version bump above comes after launch, so this launch ran as the old version.
        for (int attempt = 1; attempt <= 2; attempt++) {
            activity.findViewById(R.id.connect_iv).performClick();
            run(100);
            Dialog scan = ShadowDialog.getLatestDialog();
            assertTrue(scan.isShowing());
            // 100 ms plus 29 s: each attempt's scan dialog must close within that.
            run(29000);
            assertFalse(scan.isShowing());
        }
    }

    // No network gives the error state; a China locale gets the block dialog and no connect.
    @Test
    public void connectRefusedWithoutNetworkAndInChina() {
        MainActivity activity = launch(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.connect_iv).performClick();
        run(100);
        assertEquals(activity.getString(R.string.connect_failed_message), ShadowToast.getTextOfLatestToast());
        assertFalse(VpnManager.peekInstance().isConnected());

        // The default locale is restored in finally so that later tests run under US.
        LocaleList.setDefault(new LocaleList(Locale.SIMPLIFIED_CHINESE));
        try {
            run(1000);
            activity.findViewById(R.id.connect_iv).performClick();
            run(100);
            Dialog block = ShadowDialog.getLatestDialog();
            assertTrue(block.isShowing());
            assertEquals(activity.getString(R.string.vpn_blocked_region),
                ((TextView) block.findViewById(android.R.id.message)).getText().toString());
        } finally {
            LocaleList.setDefault(new LocaleList(Locale.US));
        }
    }

    // Drawer items and the options menu reach their screens.
    @Test
    public void drawerAndMenuOpenTheirScreens() {
        MainActivity activity = launch(true);
        run(6000);
        android.view.Menu drawer = activity.navigationView.getMenu();
        // Items and screens are paired by index.
        int[] items = {R.id.item_vip, R.id.item_help, R.id.item_setting};
        Class<?>[] screens = {VipPurchaseActivity.class, ACFeedbackActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.performIdentifierAction(R.id.item_rate, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().contains(activity.getPackageName()));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_vip));
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipPurchaseActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("action_menu", vip.getStringExtra("from"));
        View appwall = activity.findViewById(R.id.appwall_iv);
        assertNotNull(appwall);
        assertTrue(appwall.isShown());
    }

    // Each rebuild of the options menu (as after a purchase) replaces the app wall's loader thread.
    @Test
    public void menuRebuildsKeepOneWallThread() {
        // Threads that existed before the launch are left out, so only threads this test starts
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = launch(true);
        run(6000);
        for (int i = 0; i < 3; i++) {
            activity.invalidateOptionsMenu();
            run(100);
        }
        // After three menu rebuilds exactly one loader thread remains.
        assertTrue(waitFor(() -> wallThreads(before) == 1, 5000));
        controller.pause().stop().destroy();
        // Destroying the activity ends the last one.
        assertTrue(waitFor(() -> wallThreads(before) == 0, 5000));
    }

    /**
     * Counts new threads with any frame in a nested or anonymous class of MainActivity, the "$" in
     * the class name.
     */
    private static long wallThreads(Set<Thread> before) {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> !before.contains(t.getKey())
            && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith(MainActivity.class.getName() + "$")))
            .count();
    }

    // A closed main screen stops looking for the connected ad, which stays ready for the next one.
    @Test
    public void closedMainScreenLeavesTheConnectedAdReady() {
        launch(true);
        run(6000);
        controller.pause().stop().destroy();
        // The fill is queued only after the main screen is destroyed.
        AdLoader.fillNextLoad("Headline", "Body", "Install", null, null);
        AdManager.showAd(app, "vpn_connected_native");
        run(1000);
        assertNotNull(AdDisplayer.getAdWithOptions(app, "vpn_connected_native", false, false));
    }

    // Back closes the drawer first; with an exit ad ready it shows the ad, then the exit dialog, then exits.
    @Test
    public void backClosesDrawerThenShowsExitAdAndLeaves() {
        MainActivity activity = launch(true);
        run(6000);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // 30 frames of 20 ms, 600 ms in all. computeScroll advances the drawer's slide each frame.
        for (int frame = 0; frame < 30; frame++) {    // the frames that draw the drawer sliding out
            run(20);
            activity.drawerLayout.computeScroll();
        }
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        InterstitialAd.fillNextLoad();
        AdManager.showAd(activity, "app_exit");
        run(500);
        // With the exit ad ready, back shows the ad instead of finishing.
        activity.onBackPressed();
        run(100);
        assertFalse(activity.isFinishing());
        assertTrue(InterstitialAd.closeShown());
        run(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run(1500);
        // The exit dialog finishes the activity on its own after about 1.5 s.
        assertTrue(activity.isFinishing());
    }

    // The exit loads the app_return ad, which shows when the user comes back to the app.
    @Test
    public void exitLoadsTheReturnAdThatShowsOnTheNextStart() {
        MainActivity activity = launch(true);
        run(6000);
        AdManager.showAd(activity, "app_exit");    // the exit ad is still loading: the return ad takes the fill
        InterstitialAd.fillNextLoad();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        run(500);
        // The exit ad was not ready, so nothing is shown on the way out.
        assertFalse(InterstitialAd.closeShown());

        // A second launch in the same test is the user coming back, and that is when the return ad
        // shows.
        launch(true);
        run(100);
        assertTrue(InterstitialAd.closeShown());
    }

    // While the house app_return ad is on screen, leaving with home and coming back shows it once.
    @Test
    public void houseReturnAdOnScreenIsNotOpenedAgainAfterAHomeLeave() throws Exception {
        AdTestSupport.reset();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // The images are written under the icon_name and image_name that the config below gives.
        File pic = new File(app.getCacheDir(), "pic");
        pic.mkdirs();
        for (String name : new String[] {"p1_icon.png", "p1_image.png"}) {
            // Each file is a 20 × 10 PNG.
            Files.write(new File(pic, name).toPath(), AdTestSupport.png(20, 10));
        }
        AdTestSupport.remoteValue("home_ad_config", "{\"app_return\":[{\"content_id\":\"p1\",\"app_pkg_name\":\"com.example.promo\","
            + "\"icon_name\":\"p1_icon.png\",\"image_name\":\"p1_image.png\",\"icon_url\":\"http://127.0.0.1/p1_icon.png\","
            + "\"image_url\":\"http://127.0.0.1/p1_image.png\",\"ad_name\":\"Promo\",\"action\":\"Install\","
            + "\"ad_click\":\"https://example.com/track?id=p1\"}]}");
        MainActivity activity = launch(true);
        run(6000);
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // The exit loads app_return; it must be ready within 5 s.
        assertTrue(waitFor(() -> AdDisplayer.getReadyAd(app, "app_return") != null, 5000));

        launch(true);
        // The ad screen is started through the application, not the activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), shown.getComponent().getClassName());
        controller.pause();
        ActivityController<HomeAdActivity> ad = Robolectric.buildActivity(HomeAdActivity.class, shown).setup();
        assertFalse(ad.get().isFinishing());
        controller.stop();
        ad.pause().stop();    // home
        // Back to the app on the ad's screen, which is already showing.
        ad.restart().resume();    // back to the app, on the ad's screen
        run(100);
        // Coming back must not start the ad screen again, and exactly one show event is recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, AdTestSupport.statEvents("sdk1011_home_app_show ").size());
    }

    // A plain back without an exit ad leaves at once.
    @Test
    public void backWithoutExitAdFinishes() {
        MainActivity activity = launch(true);
        run(6000);
        activity.onBackPressed();
        // Finishes at once, with no run in between.
        assertTrue(activity.isFinishing());
    }

    private void installPlayStore() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        // A package named com.android.vending is how the app sees Google Play on the device.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    // A non-VIP user with two successful connects gets the VIP guide and its terms dialog; agreeing
    // starts the Play purchase, which the billing stand-in leaves unpaid.
    @Test
    public void vipGuideAfterTwoConnectsWithTermsDialog() {
        installPlayStore();
        // Two successful connects, set before launch, qualify a non-VIP user for the guide.
        AppPrefs.getInstance().setConnectedSuccCount(2);
        MainActivity activity = launch(true);
        VipGuideFragment guide = (VipGuideFragment) activity.getSupportFragmentManager().findFragmentByTag("vip_guide");
        assertNotNull(guide);
        // The guide takes the splash's place.
        assertNull(fragment(activity, SplashDialogFragment.class));

        guide.getDialog().findViewById(R.id.vip_trial_tv).performClick();
        run(100);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        TextView text = (TextView) terms.findViewById(R.id.purchase_permission_tv);
        assertTrue(text.getText().toString().endsWith("Privacy Policy"));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        run(1000);
        assertFalse(terms.isShowing());
        // The purchase stays unpaid, so no session starts.
        assertFalse(NodeCache.isSessionActive());
    }

    // The guide is shown once, and not where Google Play cannot sell the trial.
    @Test
    public void vipGuideOnlyOnceAndOnlyWithGooglePlay() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        AppPrefs.getInstance().setConnectedSuccCount(2);
        MainActivity activity = launch(true);
        // Without Google Play installed, there is no guide and the splash shows instead.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("vip_guide"));
        assertNotNull(fragment(activity, SplashDialogFragment.class));

        installPlayStore();
        // Once the guide is marked as shown, it does not return even with Google Play.
        AppPrefs.getInstance().setShownVipGuide(true);
        MainActivity again = launch(true);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("vip_guide"));
    }
}
