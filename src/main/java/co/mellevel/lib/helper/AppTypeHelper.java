/*
 * Caches one AppTypeInfo built for the app type from AppTypeConfig and rebuilds it when that type
 * changes; getInfo is synchronized, so concurrent callers share one instance.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.stat.AppTypeConfig;

/**
 * Picks the server API flavour ({@link AppTypeInfo}) for the app type of the manifest.
 */
public class AppTypeHelper {
    private static AppTypeInfo info;
    private static int infoType;

    public static synchronized AppTypeInfo getInfo() throws AppTypeNotFoundException {
        int type = AppTypeConfig.getInstance().getAppType();
        // Rebuilt only when nothing is cached or the configured type differs from the cached one,
        // e.g. a switch from 103 to 104.
        if (info == null || infoType != type) {
            switch (type) {
                case 103:
                    info = new ServerListFetcher();
                    break;
                case 104:
                    info = new ServerListOptV2();
                    break;
                default:
                    // An unknown type throws and leaves the earlier cached instance and type
                    // unchanged.
                    throw new AppTypeNotFoundException("unknown app type " + type);
            }
            infoType = type;
        }
        return info;
    }
}
