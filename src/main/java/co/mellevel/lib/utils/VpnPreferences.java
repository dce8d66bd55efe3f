/*
 * Lazily created singleton that stores VPN account, timing, activation and notification settings
 * in a private preferences file named by preferenceFileName. init must store the application
 * context before the first getInstance call, because the constructor opens the file from
 * appContext. Public getters and setters map each setting to a fixed key and go through the
 * private typed helpers. Those helpers write with apply and supply per-type defaults.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class VpnPreferences {

    /**
     * Created by getInstance on first use and returned on later calls.
     */
    private static VpnPreferences instance;

    private static Context appContext;
    private SharedPreferences prefs = null;
    private final String preferenceFileName = "vpn_share_preference";
    private final String pingServerTimeKey = "key_ping_server_time";
    private final String partPingServerTimeKey = "key_part_ping_server_time";
    private final String accountKey = "vpn_account";
    private final String passwordKey = "vpn_password";
    private final String serverFailedTimeKey = "server_failed_time";
    private final String googleAccountKey = "google_acount";
    private final String cacheServerVersionKey = "cache_server_version_code";
    private final String isRescueKey = "is_rescue";
    private final String activatePostInfoKey = "activate_post_info";
    private final String updateUserInfoTimeKey = "update_user_info_time";
    private final String notificationStatusKey = "notification_status";
    private final String isActivatedKey = "KEY_is_activated";
    private final String activateGoogleAccountKey = "key_activate_google_account";

    /**
     * Throws NullPointerException if init has not run, since appContext would still be null.
     */
    private VpnPreferences() {
        prefs = appContext.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Checks instance both outside and inside the class lock, so later calls skip locking and the
     * constructor only runs while the lock is held.
     */
    public static VpnPreferences getInstance() {
        if (instance == null) {
            synchronized (VpnPreferences.class) {
                if (instance == null) {
                    instance = new VpnPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Writes use apply: the in-memory value changes at once, while the disk write happens later.
     */
    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Missing string keys return an empty string; the OrDefault variant lets callers choose
     * another fallback.
     */
    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private String getStringOrDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Missing long keys come back as -1, so every time getter returns -1 until a time has been
     * saved.
     */
    private long getLong(String key) {
        return prefs.getLong(key, -1);
    }

    public void setPingServerTime(long time) {
        putLong(pingServerTimeKey, time);
    }

    public long getPingServerTime() {
        return getLong(pingServerTimeKey);
    }

    /**
     * Kept under its own key, separate from the value set by setPingServerTime.
     */
    public void setPartPingServerTime(long time) {
        putLong(partPingServerTimeKey, time);
    }

    public long getPartPingServerTime() {
        return getLong(partPingServerTimeKey);
    }

    public void setAccount(String account) {
        putString(accountKey, account);
    }

    public String getAccount() {
        return getString(accountKey);
    }

    public String getAccountOrDefault(String defaultValue) {
        return getStringOrDefault(accountKey, defaultValue);
    }

    public void setPassword(String password) {
        putString(passwordKey, password);
    }

    public String getPassword() {
        return getString(passwordKey);
    }

    public String getPasswordOrDefault(String defaultValue) {
        return getStringOrDefault(passwordKey, defaultValue);
    }


    public String getGoogleAccount() {
        return getString(googleAccountKey);
    }

    public void setCacheServerVersionCode(int versionCode) {
        putInt(cacheServerVersionKey, versionCode);
    }

    /**
     * Defaults to 0 when no version code has been cached.
     */
    public int getCacheServerVersionCode() {
        return getInt(cacheServerVersionKey, 0);
    }


    public void setRescue(boolean rescue) {
        putBoolean(isRescueKey, rescue);
    }

    public void setUpdateUserInfoTime(long time) {
        putLong(updateUserInfoTimeKey, time);
    }

    public long getUpdateUserInfoTime() {
        return getLong(updateUserInfoTimeKey);
    }

    public void setNotificationStatus(boolean status) {
        putBoolean(notificationStatusKey, status);
    }

    /**
     * The caller supplies the fallback used until setNotificationStatus has stored a value.
     */
    public boolean getNotificationStatus(boolean defaultStatus) {
        return getBooleanOrDefault(notificationStatusKey, defaultStatus);
    }

    /**
     * False until setActivated(true) is stored, because getBoolean falls back to false.
     */
    public boolean isActivated() {
        return getBoolean(isActivatedKey);
    }

    public void setActivated(boolean activated) {
        putBoolean(isActivatedKey, activated);
    }

    public String getActivateGoogleAccount() {
        return getString(activateGoogleAccountKey);
    }

    public void setActivateGoogleAccount(String account) {
        putString(activateGoogleAccountKey, account);
    }

    /**
     * Uses an inline key literal rather than a field, so this getter and setPrivacyAgreed must
     * keep the same string.
     */
    public boolean isPrivacyAgreed() {
        return getBooleanOrDefault("agree_privacy", false);
    }

    public void setPrivacyAgreed(boolean agreed) {
        putBoolean("agree_privacy", agreed);
    }

}
