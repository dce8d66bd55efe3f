package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import co.mellevel.lib.utils.NodeCache;

public class TrialChecker {
    /**
     * The free trial is offered once: not to a VIP, and not to a user who has bought before
     * (a verified order gives the session a user id).
     */
    public static boolean isTrialAvailable(Context context) {
        if (NodeCache.isSessionActive()) {
            return false;
        }
        return NodeCache.currentSession == null || NodeCache.currentSession.userId == 0;
    }
}
