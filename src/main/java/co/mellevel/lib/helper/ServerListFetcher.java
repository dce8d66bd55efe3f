/*
 * Supplies the server-list, reporting and subscription rules for one app type through AppTypeInfo,
 * and performs the signed server-list request itself. fetchServers builds a JSON body from the
 * current session, the stored account and password, the network country and the app version. It
 * signs a random nonce, posts the body, and on success writes the raw reply to the offline config
 * file and stores the version code it was fetched with. The other methods return fixed API paths
 * and flags, read the activation reply, build ping report bodies, and shuffle, filter and judge
 * servers and subscriptions for callers.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.Subscription;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.AppTypeHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.json.DebugLog;
import co.mellevel.lib.utils.ActivateTracker;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.utils.ServerHostManager.ApiPath;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher implements AppTypeInfo {

    /**
     * Public, mutable and static, so one value is shared by every instance; it starts at 100.
     */
    public static int sampleLimit = 100;

    /**
     * Returns the parsed reply, or null when there is no session, the signer returns "-", the body
     * is blank, or anything throws. An AuthException also saves an empty server list; other
     * failures only send a stat event with the message, the country and the server-list URL. The
     * elapse argument is used only in the auth-failure tracking event.
     */
    @Override
    public JSONObject fetchServers(Context context, String path, long elapse) {
        // Without a session nothing is built or sent.
        if (NodeCache.currentSession == null) return null;

        JSONObject response = null;

        try {
            // Random nonce in 0..9999999; the same value goes into the body and into the signature
            // computation.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));

            String country = VpnUtils.getNetworkCountryIso(context);
            // Anything but a two-letter code, including null or empty, is sent as "default"; for
            // example "usa" becomes "default".
            if (TextUtils.isEmpty(country) || country.length() != 2)
                country = "default";

            JSONObject jObj = new JSONObject();
            jObj.put("app_type", AppTypeHelper.getAppType().getCode());
            jObj.put("user_id", NodeCache.currentSession == null ? "null" : NodeCache.currentSession.userId);
            jObj.put("user_name", VpnPreferences.getInstance().getAccount());
            jObj.put("user_passwd", VpnPreferences.getInstance().getPassword());
            jObj.put("country", country);
            jObj.put("app_package_name", context.getPackageName());
            jObj.put("app_ver_code", String.valueOf(VpnUtils.getAppVersionCode(context)));
            jObj.put("app_ver_name", VpnUtils.getAppVersionName(context));
            jObj.put("nonce", nonce);

            String sign = VpnUtils.computeApiSign(context, nonce);
            // A "-" from the signer stops the request before any network call.
            if ("-".equals(sign)) {
                return null;
            }

            Map<String, String> headers = new HashMap<>();
            // The signature travels as a header, not in the JSON body.
            headers.put("X-Auth-Token", sign);
            headers.put("Accept-Encoding", "gzip");

            String content = JsonHttpClient.getInstance().postJsonWithHeaders(path, headers, jObj);
            if (DebugLog.isEnabled()) {
                DebugLog.debug("RobotHelper", "getServersFromApi(), post: URL" + path + "\nRESULT=" + content);
            }

            // Whitespace-only replies are handled like empty ones.
            if (TextUtils.isEmpty(content.trim())) {
                return null;
            }

            response = new JSONObject(content);
            // The reply is cached under the same name getOfflineConfigName returns, and the
            // current version code is stored next to it.
            FileUtils.writeString(VpnUtils.getFilePath(context, "offline_serv.conf"), response.toString(), "UTF-8");
            VpnPreferences.getInstance().setCacheServerVersionCode(VpnUtils.getAppVersionCode(context));
        } catch (AuthException e) {
            // The auth failure is tracked with the caller's elapsed time, and an empty list is
            // saved in place of the previous one.
            ActivateTracker.trackWithElapsed(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", elapse);
            VpnUtils.saveServerList(context, new ArrayList<>());
            response = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Map<String, String> params = new HashMap<>();
            // getMessage can be null; HashMap accepts it, so the event then carries a null value.
            params.put("exception", throwable.getMessage());
            params.put("country", VpnUtils.getCountryCode(context));
            params.put("url", ServerHostManager.getUrl(ApiPath.SERVERS_LIST_OPT));
            StatAgent.onEvent(context, "vpn_x_server_api_exception", params);
            response = null;
        }
        return response;
    }

    /**
     * The path getters return fixed relative API paths, the same constant on every call.
     */
    @Override
    public String getServerListPath() {
        return "/servers_list/";
    }

    @Override
    public String getPingReportPath() {
        return "/reports/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v2/query/data/remains/";
    }

    @Override
    public String getConnReportPath() {
        return "/reports/conn/";
    }

    /**
     * Offline fallback and retries are both off for this app type, while ServerListOptV2 turns
     * retries on.
     */
    @Override
    public boolean isOfflineAllowed() {
        return false;
    }

    @Override
    public boolean isRetryEnabled() {
        return false;
    }

    /**
     * getInt and getString throw JSONException when user_id or token is missing, so a partial
     * activation reply fails instead of giving a half-filled status.
     */
    @Override
    public ConnectionStatus parseUser(JSONObject activateResp) throws JSONException {
        ConnectionStatus user = new ConnectionStatus();
        user.userId = activateResp.getInt("user_id");
        user.token = activateResp.getString("token");
        return user;
    }

    /**
     * Pads a load out to three seconds: a load that took 1200 ms gives a 1800 ms delay, 3000 ms or
     * more gives 1 ms, and a non-positive interval gives 0. retryCount has no effect.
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

    /**
     * Describes the port at the given index of the server for a ping report. Identity comes from
     * the shared NodeCache session rather than the user argument, and app_type is read from
     * manifest meta-data, not from AppTypeHelper. Any failure, such as an index out of range or no
     * session, is printed and the partly filled object is returned.
     */
    @Override
    public JSONObject buildPingJson(Context context, ConnectionStatus user, ServerInfo server, int index) {
        JSONObject result = new JSONObject();
        try {
            Port port = server.getServers().get(index);
            result.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
            result.put("user_id", NodeCache.currentSession.userId);
            result.put("token", NodeCache.currentSession.token);
            result.put("user_country", VpnUtils.getCountryCode(context));
            result.put("host", server.name);
            result.put("port", port.port);
            result.put("protocol", port.protocol);
            result.put("app_pkg_name", context.getPackageName());
            result.put("version", VpnUtils.getAppVersionName(context));
            result.put("network_type", VpnUtils.getNetworkTypeName(context));
            result.put("network_name", VpnUtils.getNetworkOperatorName(context));
            result.put("sys_lang", Locale.getDefault().toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    @Override
    public List<ServerInfo> shuffleServers(List<ServerInfo> list) {
        // Shuffles the caller's list in place with a time-seeded Random and returns that same list
        // object.
        Collections.shuffle(list, new Random(System.currentTimeMillis()));
        return list;
    }

    /**
     * Remaining time above zero makes it valid at once. Otherwise an auto-renewing subscription
     * lasts until two days past its expire time, so one expiring at noon Monday holds until noon
     * Wednesday; a non-renewing one holds while its expire time is after the start of today, so it
     * lasts through its expiry day. Expire times are compared with currentTimeMillis, as epoch
     * milliseconds.
     */
    @Override
    public boolean isSubscriptionValid(Subscription subscription) {
        boolean valid;
        if (subscription.getRemainTime() > 0)
            valid = true;
        else {
            if (subscription.isAutoRenewing()) {
                long deadline = subscription.getExpireTime() + DateUtils.DAY_IN_MILLIS * 2;// auto-renewing subscriptions stay valid for two days after expiry
                valid = deadline > System.currentTimeMillis();
            } else {
                valid = subscription.getExpireTime() > VpnUtils.getTodayStartMillis();
            }
        }
        return valid;
    }

    /**
     * Applies the same two deadline checks as the fallback branch above without looking at
     * remaining time, and returns true while the deadline is still ahead.
     */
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

    /**
     * The same file name fetchServers writes the reply to.
     */
    @Override
    public String getOfflineConfigName() {
        return "offline_serv.conf";
    }

    @Override
    public boolean isVipApp() {
        return true;
    }

    /**
     * Keeps only servers whose port list is non-null and non-empty, adding the result of copy()
     * for each one rather than the entry itself.
     */
    @Override
    public List<ServerInfo> filterServers(List<ServerInfo> servers) {
        List<ServerInfo> result = new ArrayList<>();
        for (ServerInfo server : servers) {
            if (server.getServers() != null && server.getServers().size() > 0) {
                result.add(server.copy());
            }
        }
        return result;
    }

    /**
     * The config key reuses the offline file name.
     */
    @Override
    public String getConfigKey() {
        return getOfflineConfigName();
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }

    /**
     * Both hosts come from ServerHostManager; the backup host is picked by selectBackupHost on
     * every call.
     */
    @Override
    public String getApiHost() {
        return ServerHostManager.getCurrentServerHost();
    }

    @Override
    public String getBackupApiHost() {
        return ServerHostManager.selectBackupHost();
    }
}
