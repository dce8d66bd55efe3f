/*
 * Abstract base for ad sources. Subclasses supply the SDK-specific load, show and state checks.
 * This class holds the placement, listener, load timestamps, expiry window and load mode, and
 * turns lifecycle events into statistics through AdHelper and StatAgent. Subclass callbacks set
 * loadedTime on success and call the report methods. On a final failure they call loadNextSerial,
 * which walks the placement's ad list from AdDisplayer, so that in a serial mode a failed ad hands
 * loading to the next one in order.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.interstitial.AdmobInterstitialAd;
import co.mellevel.lib.ad.interstitial.FacebookInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.util.AdHelper;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAd {
    // 加载模式
    public enum LoadMode {
        /**
         * Only the two SERIAL modes change behaviour here; loadNextSerial does nothing under
         * either PARALLEL mode.
         */
        SERIAL_LOAD, PARALLEL_LOAD, SERIAL_RELOAD, PARALLEL_RELOAD
    }

    protected Context context;

    /**
     * Wall-clock time of the last successful load; 0 means nothing is loaded, and isExpired then
     * never reports expiry.
     */
    protected long loadedTime = 0;

    protected long loadStartTime = 0;

    public AdEventListener listener;

    /**
     * Cache window in milliseconds; zero or below means no expiry, except for Facebook ads, where
     * isExpired substitutes 30 minutes.
     */
    private long expireMillis = -1;
    
    // 是否在 VPN 连接状态下发生的加载
    private boolean vpn = false;

    private LoadMode loadMode = LoadMode.PARALLEL_LOAD;

    private String placement;   // 广告位置

    public abstract String getAdId();

    public abstract String getAdType();

    public abstract void load();

    public abstract boolean show();

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract void reload();

    public void setVpn(boolean vpn) {
        this.vpn = vpn;
    }

    protected boolean isVpn() {
        return vpn;
    }

    /**
     * 设置启动加载时的状态。
     *
     * @param loadInfo 启动加载时的状态，用来配合广告状态的统计。
     */
    public void setLoadInfo(String loadInfo) {
        this.loadInfo = loadInfo;
    }

    /**
     * 获取启动加载时的状态，用来配合广告状态的统计。
     *
     */
    protected String getLoadInfo() {
        return loadInfo;
    }

    private String loadInfo;

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    protected void reportClose(BaseAd ad) {
        AdHelper.logAdEvent(context, "sdk100_close_", ad.placement, ad.getAdType());
    }

    protected void reportClick(BaseAd ad) {
        AdHelper.logAdEvent(context, "sdk100_click_", ad.placement, ad.getAdType());

        // 如果是 Admob 广告，则保存广告点击时间
        if (ad instanceof AdmobNativeAd || ad instanceof AdmobInterstitialAd) {
            context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("pref_ad_click_time_stamp", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * 设置广告位置的缓存时间，单位为分钟。
     *
     * @param minutes 缓存时间。
     */
    public void setExpireMinutes(int minutes) {
        // Example: 5 minutes gives 5 * 60 * 1000L = 300000 ms, and the L suffix keeps the product
        // long.
        if (minutes > 0) {
            this.expireMillis = minutes * 60 * 1000L;
        } else {
            this.expireMillis = -1;
        }
    }

    /**
     * 获取该广告位置是否过期，是否需要重新加载。
     *
     * @return 是否已经超过缓存时间。
     */
    public boolean isExpired() {
        // A Facebook ad without a positive window is given 1800000 ms (30 minutes), written back
        // to the field so the value persists.
        if (expireMillis <= 0
                && (this instanceof FacebookInterstitialAd || this instanceof FacebookNativeAd)) {
            expireMillis = 1000 * 60 * 30L;
        }
        // Example: with a 300000 ms window and a load 310 s ago, the elapsed 310000 is >= 300000,
        // so the ad is expired.
        return expireMillis > 0
                && loadedTime != 0
                && System.currentTimeMillis() - loadedTime >= expireMillis;
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    protected void reportLoaded(BaseAd ad, long loadTime) {
        Map<String, String> map = null;
        // The load time is attached only when it is known (-1 means not) and the country code is
        // "US", keyed as type plus "/US", e.g. "full_admob/US".
        if (loadTime != -1 && TextUtils.equals("US", AdHelper.getCountryCode(context))) {
            map = new HashMap<>();
            map.put(getAdType() + "/US", formatLoadTime(loadTime));
        }
        // The daily counter is bumped on every successful load, whatever the country.
        AdHelper.recordDailyAdLoaded(context);
        AdHelper.logAdEventWithExtras(context, "sdk100_loaded_", ad.placement, ad.getAdType(), map);
    }

    private String formatLoadTime(long time) {
        // Buckets are upper-inclusive: exactly 1000 ms gives "<=1s", 2500 ms gives "<=3s" and 9001
        // ms gives ">9s".
        if (time <= 1000L) {
            return "<=1s";
        } else if (time <= 2000L) {
            return "<=2s";
        } else if (time <= 3000L) {
            return "<=3s";
        } else if (time <= 4000L) {
            return "<=4s";
        } else if (time <= 6000L) {
            return "<=6s";
        } else if (time <= 9000L) {
            return "<=9s";
        } else {
            return ">9s";
        }
    }

    protected void reportLoadFailed(BaseAd ad, int errorCode) {
        AdHelper.logAdEventWithCode(context, "sdk100_loadFail_", ad.placement, ad.getAdType(), errorCode);
    }

    protected void reportShow(BaseAd ad, Map<String, String> map) {
        // Every show is counted once under the aggregate event, in addition to the per-placement
        // event.
        StatAgent.onSimpleEvent(context, "sdk100_ad_show_all");
        AdHelper.logAdEventWithExtras(context, "sdk100_show_", ad.placement, ad.getAdType(), map);
    }

    protected void reportImpression(BaseAd ad) {
        reportShow(ad, null);
    }

    /**
     * Default for sources without error throttling; subclasses return true while a remembered
     * failure is within its remotely configured lock window.
     */
    public boolean isLoadLocked() {
        return false;
    }

    protected void loadNextSerial() {
        // Successors inherit this ad's mode, so a serial successor that later fails continues the
        // chain itself.
        if (loadMode == LoadMode.SERIAL_LOAD
                || loadMode == LoadMode.SERIAL_RELOAD) {
            List<BaseAd> ads = AdDisplayer.getAds(getPlacement());
            if (ads == null) return;
            boolean find = false;
            // The current ad is located by matching ad type, not by identity, so the first entry
            // with the same type counts as current; only entries after it are considered.
            for (BaseAd ad : ads) {
                if (find) {
                    ad.setLoadMode(loadMode);
                    if (loadMode == LoadMode.SERIAL_LOAD) {
                        // In SERIAL_LOAD, a successor that is already loaded or loading ends the
                        // walk; a locked, idle successor is skipped and the walk moves on.
                        if (ad.isLoaded() || ad.isLoading()) {
                            // 找到有广告在加载，停止加载下一个
                            return;
                        } else if (!ad.isLoadLocked()) {
                            // 找到下一个未锁定广告的加载广告
                            ad.load();
                            return;
                        }
                    }
                    // In SERIAL_RELOAD, the first unlocked successor is reloaded whatever its
                    // state, and the walk stops there.
                    if (loadMode == LoadMode.SERIAL_RELOAD
                        && !ad.isLoadLocked()) {
                        ad.reload();
                        return;
                    }
                } else if (TextUtils.equals(ad.getAdType(), getAdType())) {
                    find = true;    // 找到当前广告开始加载下一个
                }
            }
        }
    }

    @Override
    public String toString() {
        return getPlacement() + " / " + getAdType() + " / id=" + getAdId();
    }
}
