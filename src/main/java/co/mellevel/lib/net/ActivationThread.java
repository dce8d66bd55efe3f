/*
 * Runs device activation off the calling thread and reports progress to listeners through
 * broadcasts on the activation action. run() announces step 101, then either activates against the
 * server API, retrying across hosts, or, when the cached session is still valid, only refreshes
 * remaining-time data for VIP app types, and finally announces step 102. A static running flag
 * stops a second instance from starting while one is active, and is cleared in a finally block.
 * useAltUrls is fixed at construction and chooses backup or primary host URLs for every request
 * this thread makes.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.utils.ActivateTracker;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

public class ActivationThread extends Thread {
    private Context context;
    private boolean useAltUrls;
    /**
     * Static and volatile, so it is shared by all instances: start() sets it before launching, and
     * run() clears it when done.
     */
    private static volatile boolean running;

    public ActivationThread(Context context) {
        this.context = context;
        // Captured once, so a session that starts or ends while this thread runs does not change
        // which host list it uses.
        useAltUrls = NodeCache.isSessionActive();
    }

    @Override
    public synchronized void start() {
        // When another activation thread is still running, this call does nothing and this thread
        // never runs.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        // Set again here so a direct run() call is also marked active; the finally block clears it
        // even if a step throws.
        running = true;
        try {
            VpnUtils.loadBackupServers();
            // Step 101 marks the start; step 102 is sent after either branch, but not when an
            // exception escapes.
            sendStep(101);
            ActivateTracker.track(context, "vpn_1_active_start");
            if (needsActivation(context)) {
                activateWithServer();
            } else {
                try {
                    // If the app type lookup throws, the remaining-time refresh is skipped but the
                    // update and finish events are still tracked.
                    if (AppTypeHelper.getInfo().isVipApp()) {
                        handleRemain(NodeCache.currentSession);
                    }
                } catch (AppTypeNotFoundException e) {
                    e.printStackTrace();
                }
                ActivateTracker.track(context, "vpn_1_active_update");
                VpnManager.peekInstance().trackEvent("vpn_1_active_finish");
            }
            sendStep(102);
        } finally {
            running = false;
        }
    }

    private String buildUrl(ServerHostManager.ApiPath path) {
        return useAltUrls
                ? ServerHostManager.getBackupUrl(path)
                : ServerHostManager.getUrl(path);
    }

    /**
     * Returns true when there is no session or its userId is 0; otherwise true when the Google
     * account stored at activation differs from the current one or the activated flag is unset.
     * For example, a valid session whose device account has changed still needs activation.
     */
    public static boolean needsActivation(Context context) {
        if (NodeCache.currentSession == null || NodeCache.currentSession.userId == 0) {
            return true;
        }
        VpnPreferences preferences = VpnPreferences.getInstance();
        String currentGoogleAccount = VpnUtils.getGoogleAccountName(context);
        return !currentGoogleAccount.equals(preferences.getActivateGoogleAccount())
                || !preferences.isActivated();
    }

    public static boolean shouldActivate() {
        try {
            // A failed app type lookup falls through to the time check rather than returning
            // false.
            if (!AppTypeHelper.getInfo().isVipApp()) {
                return false;
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        long activateUserTime = VpnPreferences.getInstance().getUpdateUserInfoTime();
        // 2 * 3600 * 1000 = 7,200,000 ms, so this is true only when the last user-info update is
        // more than two hours old.
        return (System.currentTimeMillis() - activateUserTime) > 2 * 3600 * 1000;
    }

    private boolean activateWithServer() {
        ActivateTracker.track(context, "vpn_1_active_with_server_start");
        ConnectionStatus activateStatus;
        int loop = 0;
        // Each null response counts as one attempt, and the limit is the host count for the
        // current mode. With 3 backup hosts: attempts 1 and 2 fail and switch host, and attempt 3
        // fails with loop = 3 ≥ 3, so the method gives up.
        do {
            String activateUrl = buildUrl(ServerHostManager.ApiPath.ACTIVATE);
            activateStatus = VpnUtils.activateFromApi(context, activateUrl);
            loop++;
            if (activateStatus == null) {
                if (useAltUrls) {
                    if (loop >= ServerHostManager.getBackupHostCount()) {
                        VpnManager.peekInstance().trackEvent("vpn_1_active_fail");
                        return false;
                    }
                    ServerHostManager.switchToNextBackupHost();
                } else {
                    if (loop >= ServerHostManager.getServerHostCount()) {
                        VpnManager.peekInstance().trackEvent("vpn_1_active_fail");
                        return false;
                    }
                    ServerHostManager.switchToNextServerHost();
                }
                // Checked after switching hosts, so an intercepted response ends the retries early
                // instead of trying every host.
                if (NodeCache.responseIntercepted) {
                    VpnManager.peekInstance().trackEvent("vpn_1_active_fail");
                    return false;
                }
            }
        } while (activateStatus == null);

        // An UNSET user id is reported to listeners as an illegal user, and no success or finish
        // events are tracked.
        if (activateStatus.userId == ConnectionStatus.UNSET) {
            Intent intent = new Intent(BroadcastActions.getActivateBroadcastAction());
            intent.putExtra("illegal_user", true);
            context.sendBroadcast(intent);
            return false;
        }
        VpnManager.peekInstance().trackEvent("vpn_1_active_succ", "times", String.valueOf(loop));
        VpnManager.peekInstance().trackEvent("vpn_1_active_finish");
        // A userId of 0 is still treated as success here; it is only tracked as invalid before
        // processing continues.
        if (activateStatus.userId == 0) {
            VpnManager.peekInstance().trackEvent("vpn_1_active_invalid");
        }
        boolean result = false;
        try {
            // The result is false only when the app type lookup throws: non-VIP apps get true, and
            // VIP apps get handleRemain's result, which is always true.
            result = AppTypeHelper.getInfo().isVipApp() ? handleRemain(activateStatus) : true;
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean handleRemain(ConnectionStatus status) {
        String remainUrl = buildUrl(ServerHostManager.ApiPath.REMAIN);
        // User info is saved only when the remaining-time query reports success; the method
        // returns true either way.
        if (VpnUtils.queryRemains(context, status, remainUrl)) {
            VpnUtils.saveUserInfo(context, status);
        }
        return true;
    }

    private void sendStep(int step) {
        // Listeners tell the phases apart by the step extra on the shared activation action; here
        // it is 101 or 102.
        Intent intent = new Intent(BroadcastActions.getActivateBroadcastAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
