/*
 * Lazily created singleton that reads and writes the app's settings through the library's
 * AppPrefs, using the Application object as context. Integers read as 0 when unset, and booleans
 * are stored as the ints 1 and 0, so an unset flag reads as false. The server list writes the
 * checked country, area, flag and VIP flag together, and DeviceUtil.getVpnNode reads the country,
 * area and VIP flag back.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

public class AppPrefs {
    private static AppPrefs instance;

    /**
     * The instance keeps no state of its own, so each getter reads the currently stored value.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    private Context context() {
        // This is null until AppContext.onCreate has run, so every accessor here needs the
        // application to be created first.
        return AppContext.getInstance();
    }

    private int getInt(String key) {
        return co.mellevel.lib.utils.AppPrefs.getInt(context(), key, 0);
    }

    private void putInt(String key, int value) {
        co.mellevel.lib.utils.AppPrefs.putInt(context(), key, value);
    }

    private String getString(String key) {
        return co.mellevel.lib.utils.AppPrefs.getString(context(), key);
    }

    private void putString(String key, String value) {
        co.mellevel.lib.utils.AppPrefs.putString(context(), key, value);
    }

    public int getFailedTimes() {
        return getInt("failed_times");
    }

    public void setFailedTimes(int times) {
        putInt("failed_times", times);
    }

    public int getConnectedSuccCount() {
        return getInt("connected_succ_count");
    }

    public void setConnectedSuccCount(int count) {
        putInt("connected_succ_count", count);
    }

    public int getLaunchCount() {
        return getInt("launch_count");
    }

    public void setLaunchCount(int count) {
        putInt("launch_count", count);
    }

    public boolean isShownVipGuide() {
        // Any stored value other than 1 reads as false.
        return getInt("shown_vip_guide") == 1;
    }

    public void setShownVipGuide(boolean shown) {
        putInt("shown_vip_guide", shown ? 1 : 0);
    }

    // The server the user checked in the server list.
    public String getCheckedCountry() {
        return getString("checked_country");
    }

    public void setCheckedCountry(String countryCode) {
        putString("checked_country", countryCode);
    }

    public String getCheckedArea() {
        return getString("checked_area");
    }

    public void setCheckedArea(String area) {
        putString("checked_area", area);
    }

    public String getCheckedFlag() {
        return getString("checked_flag");
    }

    public void setCheckedFlag(String flag) {
        putString("checked_flag", flag);
    }

    /** The checked server is a VIP server. */
    public boolean isKeyCheckedServer() {
        return getInt("key_checked_server") == 1;
    }

    public void setKeyCheckedServer(boolean vip) {
        putInt("key_checked_server", vip ? 1 : 0);
    }
}
