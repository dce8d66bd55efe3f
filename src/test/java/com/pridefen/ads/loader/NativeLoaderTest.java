/*
 * Drives CTService native ad loading under Robolectric for each ad source, choosing the source
 * with a debug broadcast and recording listener callbacks in order as short strings. setUp clears
 * DebugSwitchReceiver's static registered flag and CTService.adSourceType, then initialises the
 * service again for this test's application. setPriority switches the source, and load requests a
 * native for slot1 and drains the main looper so callbacks arrive before the asserts. Tests
 * compare the event list text, the ad fields the native exposes and which view wraps the caller's
 * layout.
 */
package com.pridefen.ads.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.receiver.DebugSwitchReceiver;
import com.pridefen.ads.vo.AdsNativeVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {
    private Application app;
    /**
     * Callback names in arrival order; asserts compare its toString, so "[succeed, clicked]" means
     * exactly those two events in that order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by onAdviewGotAdSucceed so a test can check that the callback got the same object that
     * getAdvanceNative returned.
     */
    private CTNative reported;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The receivers register once per process; each test has a new application.
        Field registered = DebugSwitchReceiver.class.getDeclaredField("registered");
        registered.setAccessible(true);
        // The field is static, so the target object is null; false lets CTService.init register
        // the receiver again on this test's application.
        registered.setBoolean(null, false);
        // Cleared so that no source type left by an earlier test is in effect.
        CTService.adSourceType = null;
        CTService.init(app, "slot1");
    }

    private void setPriority(String source) {
        app.sendBroadcast(new Intent("com.pridefen.ads.Debug").putExtra("PRI", source));
        // The broadcast is only delivered when the main looper runs, so idling here makes the new
        // priority take effect before the next load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CTAdvanceNative load() {
        CTAdvanceNative ctNative = CTService.getAdvanceNative("slot1", app, CTImageRatioType.RATIO_19_TO_10, listener);
        // Drains the main looper so callbacks queued by the load have run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return ctNative;
    }

    @Test
    public void facebookSourceFillsTheNativeAndReportsClicks() {
        setPriority("fb");
        com.facebook.ads.NativeAd.fillNextLoad("Fast VPN", "Browse freely", "Install",
                "http://img/icon.png", "http://img/cover.png");
        CTAdvanceNative ctNative = load();

        assertEquals("[succeed]", events.toString());
        assertSame(ctNative, reported);
        assertEquals("Fast VPN", ctNative.getTitle());
        assertEquals("Browse freely", ctNative.getDesc());
        assertEquals("Install", ctNative.getButtonStr());
        assertEquals("http://img/icon.png", ctNative.getIconUrl());
        assertEquals("http://img/cover.png", ctNative.getImageUrl());

        FrameLayout adLayout = new FrameLayout(app);
        Button cta = new Button(app);
        adLayout.addView(cta);
        ctNative.addADLayoutToADContainer(adLayout);
        // For this source the caller's layout becomes the native's first child directly, unlike
        // the gms sources below, which wrap it.
        assertSame(adLayout, ctNative.getChildAt(0));
        // A click on a view inside the layout is reported as clicked, with no landing-page event.
        cta.performClick();
        assertEquals("[succeed, clicked]", events.toString());
    }

    @Test
    public void adMobSourcesWrapTheLayoutInTheirAdView() {
        setPriority("ad_d");
        AdLoader.fillNextLoad("Install me", "Body", "Get", "http://img/icon.png", "http://img/big.png");
        CTAdvanceNative install = load();
        assertEquals("[succeed]", events.toString());
        assertEquals("Install me", install.getTitle());
        assertEquals("http://img/icon.png", install.getIconUrl());
        assertEquals("http://img/big.png", install.getImageUrl());
        FrameLayout installLayout = new FrameLayout(app);
        install.addADLayoutToADContainer(installLayout);
        assertTrue(install.getChildAt(0) instanceof NativeAppInstallAdView);
        // The click goes to the layout itself; for the install ad it shows up as a landing-page
        // event once the looper drains, not as clicked.
        installLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[succeed, landing page]", events.toString());

        // Cleared so the content-ad checks start from an empty event list.
        events.clear();
        setPriority("ad_c");
        // A null image URL passes through, so getImageUrl returns null for this ad.
        AdLoader.fillNextLoad("Read me", "Body", "Open", "http://img/logo.png", null);
        CTAdvanceNative content = load();
        assertEquals("[succeed]", events.toString());
        assertEquals("http://img/logo.png", content.getIconUrl());
        assertEquals(null, content.getImageUrl());
        FrameLayout contentLayout = new FrameLayout(app);
        content.addADLayoutToADContainer(contentLayout);
        assertTrue(content.getChildAt(0) instanceof NativeContentAdView);
        // The content ad view holds the caller's layout as its first child.
        assertSame(contentLayout, ((NativeContentAdView) content.getChildAt(0)).getChildAt(0));
    }

    @Test
    public void unfilledRequestsReportFailure() {
        // Before any priority broadcast the service's own source is used, and with no server it
        // fails.
        load(); // CT's own source: no server here
        setPriority("fb");
        load();
        setPriority("ad_c");
        load();
        setPriority("default");
        load();
        // Four loads, one per source, and each reports failure.
        assertEquals("[failed, failed, failed, failed]", events.toString());
        // After the default priority the source type is null again.
        assertEquals(null, CTService.adSourceType);
    }

    /**
     * Records each callback by a short name; only onAdviewGotAdSucceed also keeps the native it
     * receives.
     */
    private final CTAdEventListener listener = new CTAdEventListener() {
        @Override
        public void onAdviewGotAdSucceed(CTNative ctNative) {
            reported = ctNative;
            events.add("succeed");
        }

        @Override
        public void onInterstitialLoadSucceed(CTNative ctNative) {
            events.add("interstitial");
        }

        @Override
        public void onAdsVoGotAdSucceed(AdsNativeVO adsNativeVO) {
            events.add("vo");
        }

        @Override
        public void onAdviewGotAdFail(CTNative ctNative) {
            events.add("failed");
        }

        @Override
        public void onAdviewIntoLandpage(CTNative ctNative) {
            events.add("landing page");
        }

        @Override
        public void onStartLandingPageFail(CTNative ctNative) {
            events.add("landing page failed");
        }

        @Override
        public void onAdviewDismissedLandpage(CTNative ctNative) {
            events.add("landing page closed");
        }

        @Override
        public void onAdviewClicked(CTNative ctNative) {
            events.add("clicked");
        }

        @Override
        public void onAdviewClosed(CTNative ctNative) {
            events.add("closed");
        }

        @Override
        public void onAdviewDestroyed(CTNative ctNative) {
            events.add("destroyed");
        }
    };
}
