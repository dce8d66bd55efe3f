/*
 * Robolectric tests for AdDisplayer. They cover building the placement table from the com_config
 * asset, new-user and regular ad ids, parallel loading and error locks, showing and closing admob,
 * facebook and house interstitials, the facebook native retry, and stat events.
 * AdTestSupport.reset clears the shared ad state before each test, and remoteValue sets remote
 * config keys. The ad SDK classes used here offer fillNextLoad, failNextLoad and closeShown to
 * script loads and closes. Loads and callbacks complete as the main looper is idled.
 */
package co.mellevel.lib.ad;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteValue;
import static co.mellevel.lib.ad.AdTestSupport.statEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.AdmobInterstitialAd;
import co.mellevel.lib.ad.interstitial.FacebookInterstitialAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.util.AdHelper;

import com.facebook.ads.AdError;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.reset();
        // setup() takes the activity through create, start and resume, so ads can be shown from
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Tests that expect a facebook ad to load install this package first.
     */
    private void installFacebook() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
    }

    /**
     * Lists the placement's ad types in the table's order, which the asserts compare exactly.
     */
    private static List<String> types(String placement) {
        List<String> types = new ArrayList<>();
        for (BaseAd ad : AdDisplayer.getAds(placement)) {
            types.add(ad.getAdType());
        }
        return types;
    }

    @Test
    public void initAdsBuildsThePlacementTableFromTheAssetConfig() {
        AdDisplayer.initAds(activity, "com_config");

        for (String placement : new String[]{"splash", "vpn_connected_full", "vpn_connected_native",
                "vpn_disconnected", "app_exit", "app_return", "vpn_vip_connected", "vpn_vip_disconnected"}) {
            assertNotNull(placement, AdDisplayer.getAds(placement));
        }
        // Order matters: the ads of a placement are listed in the order the config gives.
        assertEquals(Arrays.asList("full_admob", "full_fb", "full_home"), types("vpn_connected_full"));
        assertEquals(Arrays.asList("native_fb", "native_advanced_admob", "native_ct", "native_du"),
                types("vpn_connected_native"));
        // a user in the first days gets the fresh id where one is given
        assertEquals("admob-native-splash-fresh", AdDisplayer.getAds("splash").get(0).getAdId());
        // The facebook splash ad has no fresh id, so it keeps its regular one even for a new user.
        assertEquals("fb-native-splash", AdDisplayer.getAds("splash").get(1).getAdId());
        // the same id in two placements is one ad object
        assertSame(AdDisplayer.getAds("vpn_vip_connected").get(0), AdDisplayer.getAds("vpn_vip_disconnected").get(0));
    }

    @Test
    public void oldUserGetsTheRegularId() {
        // A first launch 10 days ago (10 * 24 * 3600 * 1000 = 864,000,000 ms, computed as a long)
        // makes this an old user.
        activity.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 10 * 24 * 3600 * 1000L).apply();

        AdDisplayer.initAds(activity, "com_config");

        assertEquals("admob-native-splash", AdDisplayer.getAds("splash").get(0).getAdId());
        // The user type is decided during initAds.
        assertEquals("oldUser", AdManager.userType);
    }

    @Test
    public void showLoadsInParallelAndAnErrorLocksTheNetworkForTheConfiguredTime() throws Exception {
        // Admob errors with no fill now lock that network for 600 seconds.
        remoteValue("ad_load_error_limits", "{\"admob\":{\"lock_secs_no_fill\":600}}");
        AdDisplayer.initAds(activity, "com_config");
        List<BaseAd> ads = AdDisplayer.getAds("app_exit");

        new AdDisplayer.Builder(activity).setPlacement("app_exit").setTag("exit").build().show();
        // Loading starts within show(), before the looper runs.
        assertTrue(ads.get(0).isLoading());
        // Idling delivers the no-fill failure.
        shadowOf(Looper.getMainLooper()).idle();

        // the stand-in has no fill: the failure is recorded and locks the admob id
        assertFalse(ads.get(0).isLoading());
        // The failure time is stored under the ad id's key, and the lock is derived from it.
        assertTrue(AdHelper.getPrefs(activity).getLong("admob-full-exit/3", 0) > 0);
        assertTrue(ads.get(0).isLoadLocked());
        assertNull(AdDisplayer.getReadyAd(activity, "app_exit"));

        // The second show finds the admob ad locked, so it starts no new load; that is why only
        // one load event is counted.
        new AdDisplayer.Builder(activity).setPlacement("app_exit").build().show();
        assertFalse(ads.get(0).isLoading());
        assertEquals(1, statEvents("sdk100_load_app_exit ").size());
        // the caller's tag goes with the load event
        assertTrue(statEvents("sdk100_load_app_exit ").get(0).contains("load_info=exit_admob_normal"));
    }

    @Test
    public void readyInterstitialShowsAndItsCloseReachesTheCaller() throws Exception {
        AdDisplayer.initAds(activity, "com_config");
        // Makes the next admob interstitial load succeed.
        InterstitialAd.fillNextLoad();
        new AdDisplayer.Builder(activity).setPlacement("vpn_connected_full").build().show();
        shadowOf(Looper.getMainLooper()).idle();

        BaseAd ad = AdDisplayer.getReadyAd(activity, "vpn_connected_full");
        assertTrue(ad instanceof AdmobInterstitialAd);
        assertSame(ad, AdDisplayer.getAdByPlacementAndId("vpn_connected_full", "full_admob"));
        final boolean[] closed = new boolean[1];
        // The listener is attached after show() but before idling, so it still gets the close that
        // the idle delivers.
        assertTrue(ad.show());
        ad.setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // AdManager.initialized stays true while the interstitial is on screen and turns false
        // after its close.
        assertTrue(AdManager.initialized);

        assertTrue(InterstitialAd.closeShown());
        assertTrue(closed[0]);
        assertFalse(AdManager.initialized);
        // the placement reloads after close
        assertTrue(ad.isLoading());
    }

    @Test
    public void withoutAdmobFillTheFacebookInterstitialIsTheReadyOne() throws Exception {
        installFacebook();
        AdDisplayer.initAds(activity, "com_config");
        com.facebook.ads.InterstitialAd.fillNextLoad();
        new AdDisplayer.Builder(activity).setPlacement("app_exit").build().show();
        shadowOf(Looper.getMainLooper()).idle();

        // Admob had no fill, so the facebook interstitial is the ready one.
        BaseAd ad = AdDisplayer.getReadyAd(activity, "app_exit");
        assertTrue(ad instanceof FacebookInterstitialAd);
        final boolean[] closed = new boolean[1];
        assertTrue(ad.show());
        ad.setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(com.facebook.ads.InterstitialAd.closeShown());
        assertTrue(closed[0]);
    }

    @Test
    public void facebookNativeReportsItsFailureOnlyAfterTheRetryOfANetworkError() throws Exception {
        installFacebook();
        AdDisplayer.initAds(activity, "com_config");
        // The second ad of vpn_disconnected is the facebook native.
        BaseAd ad = AdDisplayer.getAds("vpn_disconnected").get(1);
        final int[] failures = new int[1];
        ad.setListener(new AdListener() {
            @Override
            public void onAdLoadFailed() {
                failures[0]++;
            }
        });
        // Only the next facebook native load fails; the retry that follows gets no fill.
        com.facebook.ads.NativeAd.failNextLoad(new AdError(AdError.NETWORK_ERROR_CODE, "Network error"));
        // setIncludeIds limits this show to the facebook native, so no other ad adds load events.
        new AdDisplayer.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_fb").build().show();
        shadowOf(Looper.getMainLooper()).idle();

        // the retry ran and had no fill: one failure for the two loads
        assertEquals(2, statEvents("sdk100_load_vpn_disconnected ").size());
        // The listener hears one failure, although two loads ran.
        assertEquals(1, failures[0]);
        assertFalse(ad.isLoading());
    }

    private HomeInterstitialAd loadHouseInterstitial() throws Exception {
        // Writes two 20 by 10 PNGs under cacheDir/pic with the names the config gives, so the
        // house ad finds its images already stored.
        File dir = new File(activity.getCacheDir(), "pic");
        dir.mkdirs();
        for (String name : new String[]{"p1_icon.png", "p1_image.png"}) {
            FileOutputStream os = new FileOutputStream(new File(dir, name));
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        }
        remoteValue("home_ad_config", "{\"home_ad\":[{\"content_id\":\"p1\",\"app_pkg_name\":\"com.example.promo\","
                + "\"icon_name\":\"p1_icon.png\",\"image_name\":\"p1_image.png\",\"icon_url\":\"http://127.0.0.1/p1_icon.png\","
                + "\"image_url\":\"http://127.0.0.1/p1_image.png\",\"ad_name\":\"Promo\",\"ad_desc\":\"A promoted app\","
                + "\"action\":\"Install\",\"ad_click\":\"https://play.google.com/store/apps/details?id=com.example.promo\"}]}");
        AdDisplayer.initAds(activity, "com_config");
        new AdDisplayer.Builder(activity).setPlacement("vpn_connected_full").setIncludeIds("full_home").build().show();
        // The house ad becomes available only after its config is processed, so the test idles
        // until the lookup finds it.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdDisplayer.getAdByPlacementAndId("vpn_connected_full", "full_home") != null;
            }
        });

        return (HomeInterstitialAd) AdDisplayer.getAdByPlacementAndId("vpn_connected_full", "full_home");
    }

    @Test
    public void houseInterstitialOpensHomeAdActivityAndCloses() throws Exception {
        HomeInterstitialAd ad = loadHouseInterstitial();
        final boolean[] events = new boolean[3];
        ad.setListener(new AdListener() {
            @Override
            public void onAdShown() {
                events[0] = true;
            }

            @Override
            public void onAdClosed() {
                events[1] = true;
            }

            @Override
            public void onAdClicked() {
                events[2] = true;
            }
        });
        assertTrue(ad.show());
        // Showing the house ad starts HomeAdActivity through the host activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), intent.getComponent().getClassName());

        // The screen is built from the started intent, as the system would launch it.
        HomeAdActivity home = Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
        assertFalse(home.isFinishing());
        // The app name shown on screen comes from the config's ad_name.
        assertEquals("Promo", ((TextView) home.findViewById(R.id.textViewAppName)).getText().toString());
        assertTrue(events[0]);
        assertTrue(AdManager.initialized);

        // Clicking the action reports a click; closing then reports the close and finishes the
        // screen.
        home.findViewById(R.id.textViewAction).performClick();
        assertTrue(events[2]);
        home.findViewById(R.id.closeAdImageView).performClick();
        assertTrue(events[1]);
        assertFalse(AdManager.initialized);
        assertTrue(home.isFinishing());
    }

    @Test
    public void houseInterstitialScreenEndedByTheSystemClosesTheAdButARotationKeepsIt() throws Exception {
        HomeInterstitialAd ad = loadHouseInterstitial();
        final boolean[] closed = new boolean[1];
        ad.setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        assertTrue(ad.show());
        ActivityController<HomeAdActivity> home = Robolectric.buildActivity(HomeAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();

        // A rotation recreates the screen without closing the ad.
        home.recreate();
        assertFalse(closed[0]);
        assertTrue(AdManager.initialized);
        // Only a real end of the screen closes the ad and clears AdManager.initialized.
        home.pause().stop().destroy();
        assertTrue(closed[0]);
        assertFalse(AdManager.initialized);
    }

    @Test
    public void adEventsReachStatAgent() {
        AdDisplayer.initAds(activity, "com_config");
        // With only the admob ad loading and no fill, nothing is ready afterwards.
        new AdDisplayer.Builder(activity).setPlacement("app_return").setIncludeIds("full_admob").build().show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AdDisplayer.getReadyAd(activity, "app_return"));

        assertEquals(1, statEvents("sdk100_load_app_return ").size());
        String failed = statEvents("sdk100_loadFail_app_return ").get(0);
        // The failure event names the error code and the ad's id.
        assertTrue(failed, failed.contains("errorCode=3:full_admob"));
        assertTrue(failed, failed.contains("isNewUser=newUser"));
        assertEquals(1, statEvents("sdk100_show_expected_app_return").size());
        String noAd = statEvents("sdk100_no_ad_show_app_return ").get(0);
        // The "no ad shown" event gives the reason as the failed ad's error.
        assertTrue(noAd, noAd.contains("no_ad_msg=error_full_admob"));
    }
}
