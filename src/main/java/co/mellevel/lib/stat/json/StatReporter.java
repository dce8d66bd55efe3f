/*
 * Looks up the app's version code and sends caught exceptions to DebugLog, so they show only when
 * debug logging is on.
 */
package co.mellevel.lib.stat.json;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version lookup and exception reports of the stat library.
 */
public class StatReporter {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    public static void logException(Throwable e) {
        DebugLog.log(e);
    }
}
