/*
 * Drives the house ad end to end against a local image server and a Remote Config value: it loads,
 * shows, counts and tracks clicks and installs, keeps a caller's listener across a reload, and
 * skips an ad already shown its daily times. Each test gets a fresh ad state, an activity, two PNG
 * files in the cache's pic folder and the config pointing the icon at the server. The helper load
 * builds the displayer for the vpn_disconnected placement, then turns the main looper until the ad
 * settles.
 */
package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteValue;
import static co.mellevel.lib.ad.AdTestSupport.statEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.AdInstalledBroadcastReceiver;
import co.mellevel.lib.ad.util.AdHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAppAdTest {
    /**
     * Template for the home_ad_config value, where %s takes the image server's base URL, so only
     * the icon is fetched over the network. The image URL carries no port and is not served by
     * this test's server, so the image comes from the p2_image.png written in setUp. A show_times
     * of 1 is what lets the last test use up the ad with a single stored show.
     */
    private static final String CONFIG = "{\"vpn_disconnected\":[{\"content_id\":\"p2\",\"app_pkg_name\":\"com.example.promo\","
            + "\"show_times\":1,\"icon_name\":\"p2_icon.png\",\"image_name\":\"p2_image.png\","
            + "\"icon_url\":\"%s/p2_icon.png\",\"image_url\":\"http://127.0.0.1/p2_image.png\","
            + "\"ad_name\":\"Promo\",\"action\":\"Install\",\"ad_click\":\"https://example.com/track?id=p2\"}],"
            + "\"home_ad\":[]}";

    private Activity activity;
    /**
     * A new server is started in each setUp and must be stopped in tearDown, or its thread and
     * port outlive the test.
     */
    private HttpServer images;

    @After
    public void tearDown() {
        images.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before initAds so ad lists and remote values from an earlier test don't leak into
        // this one.
        AdTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getCacheDir(), "pic");
        dir.mkdirs();
        // p2_image.png matches the config's image_name, while gone.png is named by no ad, so the
        // first test can check that stale cache files are deleted.
        for (String name : new String[]{"p2_image.png", "gone.png"}) {
            FileOutputStream os = new FileOutputStream(new File(dir, name));
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        }
        // The served PNG is 20x20, unlike the 20x10 cached files.
        images = AdTestSupport.serveImage(AdTestSupport.png(20, 20));
        // The port is known only after the server has started, so the config can be formatted only
        // now.
        remoteValue("home_ad_config", String.format(CONFIG, "http://127.0.0.1:" + images.getAddress().getPort()));
        // Must follow remoteValue, or the ads would be set up without this config.
        AdDisplayer.initAds(activity, "com_config");
    }

    /**
     * With ready true it waits for a finished load; with false it waits only for loading to stop,
     * for ads that are expected not to load and would otherwise run to the five-second timeout.
     */
    private HomeAppAd load(final boolean ready) throws Exception {
        new AdDisplayer.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_home").build().show();
        // The cast relies on the HomeAppAd being at index 2 of the placement's ad list.
        final HomeAppAd ad = (HomeAppAd) AdDisplayer.getAds("vpn_disconnected").get(2);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready ? ad.isLoaded() : !ad.isLoading();
            }
        });
        // One more idle runs the callbacks posted just as the flag changed.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @Test
    public void houseAdLoadsFromCachedImagesCountsShowsAndTracksTheInstallAfterAClick() throws Exception {
        HomeAppAd ad = load(true);
        // the icon was fetched and kept for the next load; the image came from the cache
        assertEquals("Promo", ad.title);
        // cached images of ads no longer in the config are removed
        assertFalse(new File(activity.getCacheDir(), "pic/gone.png").exists());
        assertTrue(new File(activity.getCacheDir(), "pic/p2_icon.png").exists());

        FrameLayout view = new FrameLayout(activity);
        view.addView(new TextView(activity));
        ad.bindView(view);
        // Binding counts one show under the content id in ad.prefs.
        assertEquals(1, activity.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE).getInt("p2", 0));
        // The trailing space in the prefix matches the exact event name only, not longer names
        // that begin with it.
        assertTrue(statEvents("sdk1011_home_app_show ").get(0).contains("content_id=p2"));

        view.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/track?id=p2"), open.getData());
        // The click stores a time under the promoted app's package name, and the install stat
        // below then carries the same content id, p2.
        assertTrue(AdHelper.getPrefs(activity).getLong("com.example.promo", 0) > 0);
        assertEquals(1, statEvents("sdk1011_home_app_click ").size());

        // the manifest registers the receiver for the system's package-added broadcast
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.promo"));
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(added, 0);
        assertEquals(AdInstalledBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // The broadcast is delivered by calling onReceive directly on a new receiver.
        new AdInstalledBroadcastReceiver().onReceive(activity, added);
        String installed = statEvents("sdk1011_home_app_install_success ").get(0);
        assertTrue(installed, installed.contains("pkg_name=com.example.promo"));
        assertTrue(installed, installed.contains("content_id=p2"));
    }

    @Test
    public void callerStillHearsClicksOnTheBoundViewAfterAReload() throws Exception {
        final HomeAppAd ad = load(true);
        FrameLayout view = new FrameLayout(activity);
        ad.bindView(view);
        final int[] clicks = new int[1];
        // The listener is set after bindView, so the click wiring has to reach a listener added
        // later.
        ad.setListener(new AdListener() {
            @Override
            public void onAdClicked() {
                clicks[0]++;
            }
        });
        // A second ad, p3, with only an icon from the local server and a click URL, replaces p2
        // before the reload.
        remoteValue("home_ad_config", "{\"vpn_disconnected\":[{\"content_id\":\"p3\",\"icon_name\":\"p3_icon.png\","
                + "\"icon_url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/p3_icon.png\","
                + "\"ad_click\":\"https://example.com/track?id=p3\"}]}");

        ad.reload();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.isLoaded();
            }
        });
        view.performClick();
        // Exactly one click event reaches the listener, so the reload neither dropped the view's
        // handler nor added a second one.
        assertEquals(1, clicks[0]);
    }

    @Test
    public void adShownItsTimesTodayIsNotPickedAgain() throws Exception {
        // A show time of now plus a count of 1 for p2 matches its show_times, so p2 has used up
        // its shows for today.
        activity.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE).edit()
                .putLong("pref_home_ad_show_time", System.currentTimeMillis()).putInt("p2", 1).apply();

        // load(false) is used because a ready wait would never end for this ad.
        HomeAppAd ad = load(false);

        assertFalse(ad.isLoaded());
        assertEquals(null, ad.title);
    }
}
