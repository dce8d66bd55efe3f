/*
 * Declares what differs between app types: API hosts and paths, how the activation response
 * becomes a ConnectionStatus, how servers are fetched, shuffled and filtered, subscription rules,
 * retry timing and the ping report body. AppTypeHelper returns one implementation per app type,
 * and callers reach it through getInfo.
 */
package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.Subscription;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server API of one app type: paths, request bodies and the rules that differ between app types.
 */
public interface AppTypeInfo {
    JSONObject fetchServers(Context context, String path, long elapse);

    String getServerListPath();

    String getPingReportPath();

    String getActivatePath();

    String getRemainsPath();

    String getConnReportPath();

    boolean isOfflineAllowed();

    boolean isRetryEnabled();

    ConnectionStatus parseUser(JSONObject activateResp) throws JSONException;

    int retryDelay(int retryCount, int loadInterval);

    JSONObject buildPingJson(Context context, ConnectionStatus user, ServerInfo server, int index);

    List<ServerInfo> shuffleServers(List<ServerInfo> list);

    /**
     * ConnectionStatus.isConnectable defers to this for a non-null subscription.
     */
    boolean isSubscriptionValid(Subscription subscription);

    boolean isSubscriptionExpired(Subscription subscription);

    String getOfflineConfigName();

    boolean isVipApp();

    List<ServerInfo> filterServers(List<ServerInfo> servers);

    String getConfigKey();

    boolean isSpecialType();

    String getApiHost();

    String getBackupApiHost();
}
