/*
 * Holds the app type in one eagerly created instance. The value is -1 until init reads the integer
 * meta-data app_type, and stays -1 if that value is missing or not a number. getAppType and
 * getCode return the same field.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import co.mellevel.lib.utils.VpnUtils;

/**
 * The app type, read from the manifest meta-data {@code app_type}.
 */
public class AppTypeConfig {
    private static final AppTypeConfig instance = new AppTypeConfig();
    private int appType = -1;

    public static AppTypeConfig getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance.appType = VpnUtils.getMetaDataInt(context, "app_type");
    }

    public int getAppType() {
        return appType;
    }

    public int getCode() {
        return appType;
    }
}
