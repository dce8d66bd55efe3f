/*
 * Variant of ServerListBase that turns retries on and offline use off, shuffles servers with a
 * time-seeded Random, and keeps its offline list in its own JSON file. Its server-list path is
 * empty. Subscription validity combines remaining time with the expiry deadline rules in
 * isSubscriptionExpired.
 */
package co.mellevel.lib.helper;

import android.text.format.DateUtils;

import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.Subscription;
import co.mellevel.lib.utils.VpnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ServerListOptV2 extends ServerListBase {

    @Override
    public String getServerListPath() {
        return "";
    }

    @Override
    public String getRemainsPath() {
        return "/v2/query/data/remains/";
    }


    @Override
    public boolean isOfflineAllowed() {
        return false;
    }

    @Override
    public boolean isRetryEnabled() {
        return true;
    }

    /**
     * The same padding as ServerListFetcher: 3000 ms minus the load time when under three seconds,
     * 1 ms otherwise, and 0 for a non-positive interval.
     */
    @Override
    public int retryDelay(int retryCount, int loadInterval) {
        if (loadInterval <= 0) {
            return 0;
        } else if (loadInterval < 3000) {
            return 3000 - loadInterval;
        } else {
            return 1;
        }
    }

    @Override
    public List<ServerInfo> shuffleServers(List<ServerInfo> list) {
        Collections.shuffle(list, new Random(System.currentTimeMillis()));
        return list;
    }

    @Override
    public boolean isSubscriptionValid(Subscription subscription) {
        // Valid when time remains, or when the deadline check below passes: two days past expiry
        // for auto-renewing subscriptions, the end of the expiry day otherwise.
        return subscription.getRemainTime() > 0 || isSubscriptionExpired(subscription);
    }

    @Override
    public boolean isSubscriptionExpired(Subscription subscription) {
        boolean result;
        if (subscription.isAutoRenewing()) {
            long deadline = subscription.getExpireTime() + DateUtils.DAY_IN_MILLIS * 2;// auto-renewing subscriptions stay valid for two days after expiry
            result = deadline > System.currentTimeMillis();
        } else {
            result = subscription.getExpireTime() > VpnUtils.getTodayStartMillis();
        }
        return result;
    }

    @Override
    public String getOfflineConfigName() {
        // A file name of its own, so it does not share ServerListFetcher's cache file.
        return "server_list_opt_v2.json";
    }
}
