package co.mellevel.lib.rate.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RateLoggerTest {

    @Test
    public void storePageOpensInPlayOrElseOnTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // With activity checking on, Robolectric rejects startActivity for any intent that no
        // registered activity resolves, so an unregistered target fails the test.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity are matched with CATEGORY_DEFAULT, so a filter
        // without it would not resolve.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, web);

        // no store app: the web page
        RateLogger.openMarket(app, "free.vpn.unblock.proxy.vpn.master.pro");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=free.vpn.unblock.proxy.vpn.master.pro", page.getDataString());

        // Google Play installed: its market page
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // Installing the package alone registers no activity. The market-scheme filter added below
        // is what lets the market intent resolve.
        pm.installPackage(play);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        pm.addActivityIfNotPresent(store);
        pm.addIntentFilterForActivity(store, market);
        RateLogger.openMarket(app, "free.vpn.unblock.proxy.vpn.master.pro");
        page = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=free.vpn.unblock.proxy.vpn.master.pro", page.getDataString());
        assertEquals("com.android.vending", page.getPackage());
        // The queue is now empty, so the second call started only the market intent and did not
        // also open the web page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
