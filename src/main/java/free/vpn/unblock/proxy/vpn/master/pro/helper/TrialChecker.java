package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import co.mellevel.lib.utils.NodeCache;

public class TrialChecker {
    /**
     * The Google Play Store's package name.
     */
    private static final String PLAY_STORE = "com.android.vending";

    /**
     * The free trial is a Google Play subscription: it is offered to a user who is not VIP
     * on a device that has Google Play to sell it.
     */
    public static boolean isTrialAvailable(Context context) {
        if (NodeCache.isSessionActive()) {
            return false;
        }
        try {
            // Throws NameNotFoundException when Google Play is not installed.
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
