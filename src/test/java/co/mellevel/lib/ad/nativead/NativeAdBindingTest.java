package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteValue;
import static co.mellevel.lib.ad.AdTestSupport.statEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdListener;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeAdBindingTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void facebookAdLoadsItsImagesThroughGlideWithTheFallbackAndReportsTheClick() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        HttpServer images = AdTestSupport.serveImage(AdTestSupport.png(20, 10));
        String host = "http://127.0.0.1:" + images.getAddress().getPort();
        AdDisplayer.initAds(activity, "com_config");
        NativeAd.fillNextLoad("Title", "Body", "Open", host + "/icon.png", "http://127.0.0.1:9/cover.png");

        new AdDisplayer.Builder(activity).setPlacement("vpn_connected_native").setIncludeIds("native_fb").build().show();
        final NativeAdBase ad = (NativeAdBase) AdDisplayer.getAds("vpn_connected_native").get(0);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.iconBitmap != null && ad.imageBitmap != null;
            }
        });

        images.stop(0);
        assertEquals("Title", ad.title);
        assertEquals(20, ad.iconBitmap.getWidth());
        // the cover can't be fetched: the default image stands in
        assertEquals(8, ad.imageBitmap.getWidth());

        final boolean[] clicked = new boolean[1];
        ad.setListener(new AdListener() {
            @Override
            public void onAdClicked() {
                clicked[0] = true;
            }
        });
        FrameLayout view = new FrameLayout(activity);
        ad.bindView(view);
        view.performClick();
        assertTrue(clicked[0]);
        assertEquals(1, statEvents("sdk100_click_vpn_connected_native ").size());
    }

    @Test
    public void admobInstallAdFillsItsLayoutAndAClickShowsTheProgress() throws Exception {
        remoteValue("admob_advanced_ad_config", "{\"ad_type\":\"app_install_ad\"}");
        AdDisplayer.initAds(activity, "com_config");
        AdLoader.fillNextLoad("Headline", "Body", "Install", "http://127.0.0.1:9/icon.png", null);

        new AdDisplayer.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_advanced_admob").build().show();
        shadowOf(Looper.getMainLooper()).idle();
        AdmobNativeAd ad = (AdmobNativeAd) AdDisplayer.getReadyAd(activity, "vpn_disconnected");
        FrameLayout container = new FrameLayout(activity);
        ad.showAd(container, 0, 0);

        NativeAppInstallAdView adView = (NativeAppInstallAdView) container.getChildAt(0);
        assertEquals("Headline", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Install", ((TextView) adView.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(View.GONE, adView.findViewById(R.id.progressForwarding).getVisibility());

        adView.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(View.VISIBLE, adView.findViewById(R.id.progressForwarding).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_call_to_action).getVisibility());
        assertEquals(1, statEvents("sdk100_click_vpn_disconnected ").size());
    }
}
