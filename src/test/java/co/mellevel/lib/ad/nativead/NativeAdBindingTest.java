/*
 * Binds loaded native ads of several networks into the app's views and checks the text, images,
 * click stats and views that result. The first test loads a Facebook ad whose cover URL fails,
 * then shows the disconnect dialog and clicks the bound ad. The second test loads an AdMob ad and
 * a CT ad into two placements and binds both into one NativeAdView in turn, so each network's
 * branch swaps the layout it needs. Ads are fetched from AdDisplayer by index or as the
 * placement's ready ad after the main looper has run.
 */
package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteValue;
import static co.mellevel.lib.ad.AdTestSupport.statEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.R;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.pridefen.ads.core.CTService;
import com.sun.net.httpserver.HttpServer;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectFragment;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;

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
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void facebookAdIsBoundIntoTheDisconnectDialogWithGlideImagesAndTheFallback() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package manager now reports the Facebook app as installed, and this happens before
        // initAds.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        HttpServer images = AdTestSupport.serveImage(AdTestSupport.png(20, 10));
        AdDisplayer.initAds(activity, "com_config");
        String host = "http://127.0.0.1:" + images.getAddress().getPort();
        // The next NativeAd load returns these fields; the cover URL is under /missing/, so the
        // server answers it with a 404.
        NativeAd.fillNextLoad("Title", "Body", "Open", host + "/icon.png", host + "/missing/cover.png");

        new AdDisplayer.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_fb").build().show();
        final NativeAdBase ad = (NativeAdBase) AdDisplayer.getAds("vpn_disconnected").get(1);
        // Waits for both bitmaps, so it also waits for the fallback that replaces the failed
        // cover.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.iconBitmap != null && ad.imageBitmap != null;
            }
        });
        // Stopped once both images are in, since no later step fetches from it.
        images.stop(0);
        // The icon has the served PNG's width of 20, so it was decoded from the server's image.
        assertEquals(20, ad.iconBitmap.getWidth());
        // the cover can't be fetched: the default image stands in
        assertEquals(320, ad.imageBitmap.getWidth());

        DisconnectFragment dialog = new DisconnectFragment();
        dialog.show(activity.getSupportFragmentManager(), "disconnect");
        // Idling runs the fragment transaction, so the dialog and its views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View adView = dialog.getDialog().findViewById(R.id.native_ad_view);
        assertEquals("Title", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((TextView) adView.findViewById(R.id.ad_call_to_action)).getText().toString());
        // The dialog's image view holds the very bitmap the ad loaded, not a copy decoded again.
        assertSame(ad.imageBitmap, ((BitmapDrawable) ((ImageView) adView.findViewById(R.id.ad_image)).getDrawable()).getBitmap());

        adView.findViewById(R.id.layout_native_ad).performClick();
        assertEquals(View.VISIBLE, adView.findViewById(R.id.progressForwarding).getVisibility());
        // A click on the ad layout shows the progress view and logs one click event for the
        // placement.
        assertEquals(1, statEvents("sdk100_click_vpn_disconnected ").size());
    }

    @Test
    public void admobAndCtAdsTakeTheirOwnBranchInNativeAdView() throws Exception {
        // An app_install_ad type makes the AdMob ad bind into a NativeAppInstallAdView, which the
        // cast below relies on.
        remoteValue("admob_advanced_ad_config", "{\"ad_type\":\"app_install_ad\"}");
        AdDisplayer.initAds(activity, "com_config");
        AdLoader.fillNextLoad("Headline", "Body", "Install", null, null);
        new AdDisplayer.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_advanced_admob").build().show();
        // The CT source is set to fb only for this load, so the CT ad is filled from the NativeAd
        // fill just above; it is reset to null straight after so later loads are not affected.
        CTService.adSourceType = "fb";
        NativeAd.fillNextLoad("CT title", "Body", "Open", null, null);
        new AdDisplayer.Builder(activity).setPlacement("vpn_connected_native").setIncludeIds("native_ct").build().show();
        CTService.adSourceType = null;
        // Runs the load callbacks posted to the main looper so both ads are ready before
        // getReadyAd is called.
        shadowOf(Looper.getMainLooper()).idle();

        NativeAdView view = new NativeAdView(activity);
        view.initViews(free.vpn.unblock.proxy.vpn.master.pro.R.layout.layout_native_ad_view);
        AdmobNativeAd admob = (AdmobNativeAd) AdDisplayer.getReadyAd(activity, "vpn_disconnected");
        view.bindAd("disconnect", admob);
        NativeAppInstallAdView adView = (NativeAppInstallAdView) ((ViewGroup) view.findViewById(R.id.layout_native_ad)).getChildAt(0);
        assertEquals("Headline", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        // Progress stays hidden until the call-to-action is clicked; the click then swaps it with
        // the button and logs one click.
        assertEquals(View.GONE, adView.findViewById(R.id.progressForwarding).getVisibility());
        adView.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(View.VISIBLE, adView.findViewById(R.id.progressForwarding).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_call_to_action).getVisibility());
        assertEquals(1, statEvents("sdk100_click_vpn_disconnected ").size());

        CtNativeAd ct = (CtNativeAd) AdDisplayer.getReadyAd(activity, "vpn_connected_native");
        view.bindAd("connected", ct);
        // The CT ad puts its own advance native view in as the first child instead of filling the
        // shared ad layout.
        assertSame(ct.getAdvanceNative(), view.getChildAt(0));
        assertEquals("CT title", ct.title);
        // an ad of another network bound later takes back the ad layout from the CT view
        view.bindAd("disconnect", admob);
        assertSame(view.findViewById(R.id.layout_native_ad), view.getChildAt(0));
        // The CT view has been removed, not just hidden behind the layout.
        assertEquals(1, view.getChildCount());
    }
}
