package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.utils.NodeCache;

public class AdManager {
    public static void showAd(Context context, String placement) {
        // Same as the three-argument form with a null tag.
        showAd(context, placement, null);
    }

    /** Loads the ads of a placement so that they are ready when the screen shows it. */
    public static void showAd(Context context, String placement, String tag) {
        // Nothing is shown while a session is active.
        if (NodeCache.isSessionActive()) {
            return;
        }
        new AdDisplayer.Builder(context).setPlacement(placement).setTag(tag).build().show();
    }
}
