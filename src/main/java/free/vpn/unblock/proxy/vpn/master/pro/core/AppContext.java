/*
 * Application singleton that starts the remote config, ad and VPN libraries and tracks whether the
 * app is in the foreground. A lifecycle callback counts started activities. When the count rises
 * from zero after some activity has paused, the app is treated as returning from the background,
 * and a ready app_return ad is shown if isAdShowing is false. getInstance returns the object set
 * in onCreate, so it is null before that runs.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.utils.NodeCache;

public class AppContext extends Application {
    private static AppContext instance;
    private boolean foreground;
    private long lastPauseTime;
    /**
     * Started minus stopped activities; zero means no activity is started.
     */
    private int startedActivities;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Foreground is set true here and on each return; only setForeground can set it false.
        foreground = true;

        RemoteConfigManager.getInstance(this, 0).scheduleOnlineConfig();
        AdManager.init(this);
        VpnManager.getInstance(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override public void onActivityStarted(Activity activity) {
                // The post-increment compares the count before this start. lastPauseTime > 0 skips
                // the first start after launch, because no activity has paused yet.
                if (startedActivities++ == 0 && lastPauseTime > 0) {
                    foreground = true;    // back from the background
                    BaseAd returnAd = AdDisplayer.getReadyAd(AppContext.this, "app_return");
                    if (returnAd != null && !isAdShowing()) {
                        returnAd.show();
                    }
                }
            }

            @Override public void onActivityResumed(Activity activity) {
            }

            @Override public void onActivityPaused(Activity activity) {
                lastPauseTime = System.currentTimeMillis();
            }

            @Override public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** An interstitial ad is on screen: the ad library raises this flag while one shows. */
    public boolean isAdShowing() {
        return AdManager.initialized;
    }

    /** VIP users see no ads. */
    public boolean isAdDisabled() {
        return NodeCache.isSessionActive();
    }

    public boolean getForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }
}
