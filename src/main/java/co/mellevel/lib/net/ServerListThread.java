/*
 * Loads the VPN server list, narrows it, pings a subset, and stores the reachable servers,
 * reporting progress by broadcast steps 103/104 and 120/121. fetchServerList tries its sources in
 * order: the API, a cached file, remote config, and a bundled asset. Each source's JSON goes
 * through parseRegionJson, parseServerConfig, parseServers and parsePorts. The result becomes
 * NodeCache.serverModels; after app-type filtering, groupServers keeps up to three servers per
 * country:city key and fills NodeCache.concurrentServerModels. pingServers then starts PingTester
 * batches, merges earlier results, and saves the available servers, falling back to random rescue
 * servers. A static running flag and a five-minute throttle in start() limit overlapping and
 * repeated runs.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeInfo;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.SimplePort;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AppTypeProvider;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.DebugLog;
import co.mellevel.lib.utils.AppPrefs;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListThread extends Thread {
    private String logTag;
    
    /**
     * Static, so it is shared by every instance; start() sets it and run() clears it at the end.
     */
    private static volatile boolean running;
    private Context context;
    private long startTime;
    private boolean forceRefresh;
    /**
     * Default port config for servers without their own "config" block. Once set, later parses by
     * this instance reuse it when a region has no "config" of its own.
     */
    private JSONObject commonConfig;

    int appType;

    public ServerListThread(Context context) {
        this.logTag = this.getClass().getSimpleName();
        // Keeps the application context, so the thread holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns this so it can be chained before start(); forceRefresh also makes shouldRefreshPing
     * return true.
     */
    public ServerListThread setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start() {
        long partPingTime = VpnPreferences.getInstance().getPartPingServerTime();
        // 5 * 60 * 1000 = 300,000 ms. For example, if the last partial ping was 2 minutes ago and
        // nothing is forced, start() does nothing.
        boolean expire = System.currentTimeMillis() - partPingTime >= 5 * 60 * 1000;
        if ((forceRefresh || partPingTime <= 0 || expire) && !running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        appType = AppTypeProvider.getAppType().getCode();
        startTime = System.currentTimeMillis();
        logEvent("vpn_2_get_server_list_start");
        sendStep(103);
        // Assigned even when null, so a failed fetch clears the previous list.
        NodeCache.serverModels = fetchServerList();
        if (NodeCache.serverModels != null) {
            logEventWithExtra("vpn_2_get_server_list_succ", "count", String.valueOf(NodeCache.serverModels.size()));
            VpnUtils.saveCountryList(context, NodeCache.serverModels);
            VpnUtils.saveServerAreas(context, NodeCache.serverModels);
            try {
                // If the app type lookup throws, no grouping or pinging happens, but step 104 is
                // still sent.
                List<ServerInfo> availableList = AppTypeHelper.getInfo().filterServers(NodeCache.serverModels);
                List<ServerInfo> sessionServers = groupServers(availableList);
                pingServers(sessionServers);
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            logEvent("vpn_2_get_server_list_fail");
        }
        sendStep(104);
        running = false;
    }

    private List<ServerInfo> fetchServerList() {
        List<ServerInfo> list = null;
        // A session with an UNSET user id saves an empty list and returns null without trying any
        // other source.
        if (NodeCache.currentSession != null
                && NodeCache.currentSession.userId == ConnectionStatus.UNSET) {
            logEventWithExtra("vpn_2_get_server_list_error", "reason", "Auth Exception");
            VpnUtils.saveServerList(context, new ArrayList());
        } else {
            try {
                AppTypeInfo info = AppTypeHelper.getInfo();
                // This always uses the primary host URL, never the backup one.
                String fetchUrl = ServerHostManager.getUrl(ServerHostManager.ApiPath.SERVERS_LIST_OPT);
                JSONObject jsonServers = info.fetchServers(context, fetchUrl, startTime);
                // copyLoadValues updates the load of already-available cached servers whose names
                // match before the new list is returned.
                list = copyLoadValues(parseRegionJson(jsonServers));
                if (list != null) {
                    logEvent("vpn_2_get_server_list_from_api");
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }

            // The fallback sources are tried only while every earlier source has produced no list.
            if (list == null) {
                list = loadCachedServers();
                if (list != null) {
                    logEvent("vpn_2_get_server_list_from_cache");
                }
            }
            if (list == null) {
                list = fetchRemoteServers();
                if (list != null) {
                    logEvent("vpn_2_get_server_list_from_firebase");
                }
            }
            if (list == null) {
                list = loadBundledServers();
                if (list != null) {
                    logEvent("vpn_2_get_server_list_from_apk");
                }
            }
        }
        return list;
    }

    private List<ServerInfo> fetchRemoteServers() {
        List<ServerInfo> list = null;
        try {
            // Reads the server JSON stored under the app type's config key in remote config.
            JSONObject jsonServers = RemoteConfigManager.getConfigJsonFallback(
                    AppTypeHelper.getInfo().getConfigKey(),
                    false);
            list = parseRegionJson(jsonServers);
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<ServerInfo> loadCachedServers() {
        List<ServerInfo> list = null;
        int cachedServerVersion = VpnPreferences.getInstance().getCacheServerVersionCode();
        // The cached file is used only when the installed version code is not above the version
        // recorded with the cache, so a higher installed version skips it.
        if (VpnUtils.getAppVersionCode(context) <= cachedServerVersion) {
            String cachePath = VpnUtils.getFilePath(context, "offline_serv.conf");
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                try {
                    String content = FileUtils.readString(cachePath, "UTF-8");
                    JSONObject jsonServers = new JSONObject(content);
                    list = parseRegionJson(jsonServers);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return list;
    }

    private List<ServerInfo> loadBundledServers() {
        List<ServerInfo> list = null;
        // Reads the asset that has the same file name as the offline cache file.
        String content = VpnUtils.readAssetText(context, "offline_serv.conf");
        if (content != null) {
            try {
                JSONObject jsonServers = new JSONObject(content);
                list = parseRegionJson(jsonServers);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return list;
    }

    private List<ServerInfo> copyLoadValues(List<ServerInfo> newServerList) {
        if (NodeCache.availableServerModels == null || newServerList == null) {
            return newServerList;
        }
        // Mutates the cached entries in place, matching servers by host name; the new list itself
        // is returned unchanged.
        for (ServerInfo cache : NodeCache.availableServerModels) {
            for (ServerInfo server : newServerList) {
                if (cache.name.equals(server.name)) {
                    cache.load = server.load;
                }
            }
        }
        return newServerList;
    }

    private List<ServerInfo> parseRegionJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A lowercase code such as "us" becomes "US" to match the region keys.
        String countryCode = VpnUtils.getNetworkCountryIso(context);
        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase(Locale.US);
        }
        JSONObject serverJson = null;
        boolean gotJson = false;
        if (!TextUtils.isEmpty(countryCode)) {
            serverJson = json.optJSONObject(countryCode);
            if (serverJson != null) {
                gotJson = true;
            }
        }
        // Falls back to the "DEFAULT" region when the country code is empty or has no entry.
        if (!gotJson) {
            serverJson = json.optJSONObject("DEFAULT");
        }
        List<ServerInfo> serverList = null;
        try {
            // Parse errors are caught here and turn into a null list, which lets fetchServerList
            // fall back to the next source.
            serverList = parseServerConfig(serverJson);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return serverList;
    }

    private List<ServerInfo> parseServerConfig(JSONObject serverConfig) throws JSONException {
        if (serverConfig == null) {
            return null;
        }
        if (serverConfig.has("config")) {
            // A region's own "config" replaces any earlier commonConfig; the remote
            // common_config.json is loaded only when nothing has been set yet.
            commonConfig = serverConfig.getJSONObject("config");
        }
        if (commonConfig == null) {
            commonConfig = RemoteConfigManager.getConfigJson("common_config.json");
        }
        JSONArray allMtus = serverConfig.optJSONArray("all_mtus");
        if (allMtus != null && allMtus.length() != 0) {
            StringBuilder mtuStr = new StringBuilder();
            // Stored in reverse order with a trailing comma: for example, [1500, 1400, 1300] is
            // saved as "1300,1400,1500,".
            for (int i = allMtus.length() - 1; i >= 0; i--) {
                mtuStr.append(allMtus.optInt(i)).append(",");
            }
            AppPrefs.putString(context, "all_mtus", mtuStr.toString());
            // valid_mtu is set to the array's first element only when the MTU check is due; an
            // absent or empty array always resets it to -1.
            if (VpnUtils.isMtuCheckDue(context, 2)) {
                int mtu = allMtus.optInt(0);
                AppPrefs.putInt(context, "valid_mtu", mtu);
                AppPrefs.putLong(context, "save_valid_mtu_millis", System.currentTimeMillis());
            }
        } else {
            AppPrefs.putInt(context, "valid_mtu", -1);
        }
        // getJSONArray throws when "servers" is missing, which makes parseRegionJson return null.
        // VIP servers are appended after the regular ones.
        JSONArray serversJson = serverConfig.getJSONArray("servers");
        List<ServerInfo> serverList = parseServers(serversJson, false);
        if (serverConfig.has("vip_servers")) {
            JSONArray vipServerJson = serverConfig.getJSONArray("vip_servers");
            List<ServerInfo> vipServerList = parseServers(vipServerJson, true);
            serverList.addAll(vipServerList);
        }
        return serverList;
    }

    private ArrayList<ServerInfo> parseServers(JSONArray serversJson, boolean isVip) throws JSONException {
        ArrayList<ServerInfo> servers = new ArrayList<>();
        if (serversJson.length() != 0) {
            // parse server list
            JSONObject configSegment;
            for (int i = 0; i < serversJson.length(); i++) {
                JSONObject serverJson = serversJson.getJSONObject(i);
                // "country" and "host" are required, because getString throws when either is
                // missing. load reads "load" or else "server_load" and defaults to 0. city
                // defaults to "", and both MTUs default to -1.
                ServerInfo si = new ServerInfo(serverJson.getString("country"));
                si.name = serverJson.getString("host");
                si.load = serverJson.optInt(serverJson.has("load") ? "load" : "server_load");
                si.group = serverJson.optString("city", "");
                si.mtu = serverJson.optInt("mtu", -1);
                si.controlChannelMtu = serverJson.optInt("control-channel-mtu", -1);
                si.vip = isVip;
                // A server's own "config" block overrides commonConfig for its ports.
                if (serverJson.has("config")) {
                    configSegment = serverJson.getJSONObject("config");
                    parsePorts(si, configSegment);
                } else {
                    parsePorts(si, commonConfig);
                }
                servers.add(si);
            }
        }
        return servers;
    }

    private void parsePorts(ServerInfo serv, JSONObject config) {
        // parse port list
        ArrayList<Port> ports = new ArrayList<>();
        // Ports are collected in this order: plain tcp, plain udp, keyed tcp, keyed udp.
        if (config.has("ports")) {
            JSONObject portJson = config.optJSONObject("ports");
            JSONArray tcp = portJson.optJSONArray("tcp");
            if (tcp != null) {
                for (int j = 0; j < tcp.length(); j++) {
                    ports.add(new SimplePort(serv.name, "tcp", tcp.optInt(j)));
                }
            }
            JSONArray udp = portJson.optJSONArray("udp");
            if (udp != null) {
                for (int j = 0; j < udp.length(); j++) {
                    ports.add(new SimplePort(serv.name, "udp", udp.optInt(j)));
                }
            }
        }

        if (config.has("prior_ports")) {
            JSONObject portJson = config.optJSONObject("prior_ports");
            String tlsKey = portJson.optString("obscure-key");
            // Defaults to 0 when "control-channel-mtu" is missing from prior_ports.
            int controlChannelMtu = portJson.optInt("control-channel-mtu");
            JSONArray tcp = portJson.optJSONArray("tcp");
            if (tcp != null) {
                for (int j = 0; j < tcp.length(); j++) {
                    ports.add(new KeyedPort(tlsKey, controlChannelMtu, serv.name, "tcp", tcp.optInt(j)));
                }
            }
            JSONArray udp = portJson.optJSONArray("udp");
            if (udp != null) {
                // UDP keyed ports use the server's own control-channel MTU only when both its mtu
                // and controlChannelMtu are positive. For example, with server mtu 1400, server
                // value 1200 and config value 1000 the result is 1200; with server mtu -1 it is
                // 1000. TCP keyed ports always use the config value.
                int mtu = serv.mtu > 0 && serv.controlChannelMtu > 0 ? serv.controlChannelMtu : controlChannelMtu;
                for (int j = 0; j < udp.length(); j++) {
                    ports.add(new KeyedPort(tlsKey, mtu, serv.name, "udp", udp.optInt(j)));
                }
            }
        }

        serv.addServers(ports);
    }

    // 按 area:group 分组，每组最多保留 3 个；并修改 concurrentServerModels 的值
    private List<ServerInfo> groupServers(List<ServerInfo> available) {
        // VIP servers are held apart from the area groups and are not capped.
        List<ServerInfo> vipServers = new ArrayList<>();
        Map<String, List<ServerInfo>> groupingServers = new HashMap<>();
        List<ServerInfo> sortedServers = new ArrayList<>();
        // Cleared first so the shared list reflects only this run.
        NodeCache.concurrentServerModels.clear();
        for (ServerInfo si : available) {
            if (si.vip) {
                vipServers.add(si);
                continue;
            }

            String key = si.countryCode + ":" + si.group;
            if (!groupingServers.containsKey(key)) {
                groupingServers.put(key, new ArrayList<>());
            }
            List<ServerInfo> serverInfoList = groupingServers.get(key);
            // The first three servers in list order win; for example, a fourth "US:New York"
            // server is dropped.
            if (serverInfoList.size() < 3) {
                serverInfoList.add(si);
            }
        }
        // With an active session, VIP servers lead the returned list and are pinged. Otherwise
        // they go only into concurrentServerModels, and only for VIP apps, and are not pinged.
        if (NodeCache.isSessionActive()) {
            sortedServers.addAll(vipServers);
        } else {
            try {
                if (AppTypeHelper.getInfo().isVipApp()) {
                    NodeCache.concurrentServerModels.addAll(vipServers);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }
        // HashMap iteration order, so the order of the groups in the result is unspecified.
        for (List<ServerInfo> serverInfoList : groupingServers.values()) {
            sortedServers.addAll(serverInfoList);
        }
        NodeCache.concurrentServerModels.addAll(sortedServers);
        String path = VpnUtils.getFilePath(context, "server_visible.ser");
        // The visible list is persisted to server_visible.ser on every run.
        FileUtils.writeList(path, NodeCache.concurrentServerModels);
        return sortedServers;
    }

    // 判断是否需要重新 ping 全部 server（强制刷新、无可用缓存或上次 ping 不在同一天）
    private boolean shouldRefreshPing() {
        if (forceRefresh
                || NodeCache.availableServerModels == null
                || NodeCache.availableServerModels.size() == 0) {
            return true;
        }
        // Reached only when availableServerModels is non-empty, which splitServers(false) relies
        // on.
        long pingTime = VpnPreferences.getInstance().getPingServerTime();
        return !VpnUtils.isSameDay(pingTime);
    }

    private void pingServers(List<ServerInfo> servers) {
        // Empty input or no network returns before any step broadcast, so neither 120 nor 121 is
        // sent.
        if (servers == null || servers.size() == 0) {
            return;
        }
        if (!VpnUtils.isNetworkConnected(context)) {
            return;
        }

        final long pingStart = System.currentTimeMillis();
        List<ServerInfo> refreshServers = servers;
        List<List<ServerInfo>> previousServers = null;
        boolean resetPart = true;
        // Partial refresh: known servers reuse their cached delay and ports and only new ones are
        // pinged, and the daily ping time is not reset. A full refresh with an active session
        // pings one server per area plus the VIP servers. A full refresh without a session pings
        // them all.
        if (!shouldRefreshPing()) {
            previousServers = splitServers(servers, false);
            if (previousServers != null) {
                refreshServers = previousServers.get(0);
            }
            resetPart = false;
        } else if (NodeCache.isSessionActive()) {
            previousServers = splitServers(servers, true);
            if (previousServers != null) {
                refreshServers = previousServers.get(0);
            }
        }

        if (refreshServers == null || refreshServers.size() == 0) {
            return;
        }

        logEvent("vpn_3_ping_server_list_start");
        // Batches of 50: for example, 120 servers start three testers covering 0–49, 50–99 and
        // 100–119. Each batch is a subList view of refreshServers.
        for (int i = 0; i < refreshServers.size(); ) {
            int next = i + 50;
            if (next > refreshServers.size()) {
                next = refreshServers.size();
            }
            PingTester tester = new PingTester();
            tester.setServers(refreshServers.subList(i, next));
            tester.start();
            i = next;
        }

        if (previousServers != null && !previousServers.get(1).isEmpty()) {
            List<ServerInfo> previous = previousServers.get(1);
            // With an active session, servers that were not pinged copy the delay and ports of the
            // matching pinged server, but only when its delay is not -1. They are not added to
            // refreshServers, so they are not saved.
            if (NodeCache.isSessionActive()) {
                for (ServerInfo s1 : previous) {
                    for (ServerInfo s2 : refreshServers) {
                        if (s1.isSameServer(s2)) {
                            if (s2.getDelay() != -1) {
                                s1.setDelay(s2.getDelay());
                                s1.setServers(s2.getServers());
                            }
                        }
                    }
                }
            } else {
                // Without a session, already-known servers are appended so they are saved with the
                // newly pinged ones.
                refreshServers.addAll(previous);
            }
        }

        List<ServerInfo> availableServers = new ArrayList<>();
        JSONArray valid = new JSONArray();
        JSONArray invalid = new JSONArray();
        HashSet<String> nodeIdSet = new HashSet<>();
        for (ServerInfo serv : refreshServers) {
            // A server with no ports counts as invalid and is recorded in NodeCache.nodeIdSet; the
            // rest are kept as available.
            if (serv.getServers() == null || serv.getServers().size() <= 0) {
                invalid.put(serv.name);
                nodeIdSet.add(serv.name);
            } else {
                availableServers.add(serv);
                valid.put(serv.name);
            }
        }

        NodeCache.nodeIdSet = nodeIdSet;
        reportPingResult(valid, invalid);
        // Rescue servers are added to availableServers before saving, but a rescue result is still
        // reported as a failure through step 121.
        boolean mockModel = fillRescueServers(availableServers);
        VpnUtils.saveServerList(context, availableServers);
        if (mockModel || availableServers.size() <= 0) {
            sendStep(121);
            logEvent("vpn_3_ping_server_list_fail");
        } else {
            // Whole seconds: for example, 4,700 ms becomes 4.
            long pingTime = (System.currentTimeMillis() - pingStart) / 1000;
            logEventWithExtra("vpn_3_ping_server_list_succ", "pingTime", String.valueOf(pingTime));
            sendStep(120);
            // Only a full refresh updates the daily ping time. The partial ping time, which drives
            // the throttle in start(), is updated on every success.
            if (resetPart) {
                VpnPreferences.getInstance().setPingServerTime(System.currentTimeMillis());
            }
            VpnPreferences.getInstance().setPartPingServerTime(System.currentTimeMillis());
        }
    }

    // 对 ping 不通的服务器进行兜底处理
    private boolean fillRescueServers(List<ServerInfo> availableServers) {
        boolean mockModel = false;
        // Any real result clears the rescue flag. With no servers loaded at all, nothing is added
        // and false is returned, so the caller reports failure.
        if (availableServers.size() != 0) {
            VpnPreferences.getInstance().setRescue(false);
        } else if (NodeCache.serverModels == null || NodeCache.serverModels.size() == 0) {
            // do nothing
        } else {
            int maxSize = NodeCache.serverModels.size();
            JSONObject appConfig = RemoteConfigManager.getConfigJson("app_config");
            // A missing app_config or a rescue_count of 0 gives 4, capped at the list size; for
            // example, rescue_count 10 with 6 servers gives 6.
            int rescueCount = appConfig == null ? 4 : appConfig.optInt("rescue_count");
            if (rescueCount == 0) {
                rescueCount = 4;
            }
            if (rescueCount > maxSize) {
                rescueCount = maxSize;
            }
            ArrayList<Integer> indexes = new ArrayList<>();
            Random random = new Random();
            // The loop stops once rescueCount distinct indexes are drawn, whether or not those
            // servers have ports, so fewer servers than that may be added.
            for (int i = 0; indexes.size() < rescueCount; i++) {
                int next = random.nextInt(maxSize);
                if (!indexes.contains(next)) {
                    indexes.add(next);
                    ServerInfo si = NodeCache.serverModels.get(next);
                    if (si.getServers() != null && si.getServers().size() > 0) {
                        // Picked servers get a fixed delay of 100 and a load of 50.
                        si.setDelay(100);
                        si.load = 50;
                        availableServers.add(si);
                    }
                }
            }
            mockModel = true;
            VpnPreferences.getInstance().setRescue(true);
        }
        return mockModel;
    }

    /**
     * Returns [new, old]. The caller pings the new list and fills the old list from cached or
     * pinged results.
     */
    private List<List<ServerInfo>> splitServers(List<ServerInfo> servers, boolean checkArea) {
        List<ServerInfo> newServers = new ArrayList<>();
        List<ServerInfo> oldServers = new ArrayList<>();
        boolean found;
        List<ServerInfo> availableServers = NodeCache.availableServerModels;
        List<String> areaList = new ArrayList<>();
        boolean vipConnected = NodeCache.isSessionActive();
        for (ServerInfo server : servers) {
            // The first server per country:city key, plus every VIP server, is new; the rest of
            // each area is old.
            if (checkArea && vipConnected) {
                if (server.vip) {
                    newServers.add(server);
                    continue;
                }

                String key = server.countryCode + ":" + server.group;
                if (!areaList.contains(key)) {
                    newServers.add(server);
                    areaList.add(key);
                } else {
                    oldServers.add(server);
                }
            } else if (!checkArea) {
                found = false;
                // A name match with an available server copies its cached delay and ports and
                // marks the server old. Unmatched servers are split by area when a session is
                // active, and are all new otherwise.
                for (ServerInfo serverInfo : availableServers) {
                    if (server.name.equals(serverInfo.name)) {
                        server.setDelay(serverInfo.getDelay());
                        server.setServers(serverInfo.getServers());
                        oldServers.add(server);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (vipConnected) {
                        if (server.vip) {
                            newServers.add(server);
                            continue;
                        }

                        String key = server.countryCode + ":" + server.group;
                        if (!areaList.contains(key)) {
                            newServers.add(server);
                            areaList.add(key);
                        } else {
                            oldServers.add(server);
                        }
                    } else {
                        newServers.add(server);
                    }
                }
            }
        }

        List<List<ServerInfo>> ret = new ArrayList<>();
        ret.add(newServers);
        ret.add(oldServers);
        return ret;
    }

    private void logEvent(String event) {
        logEventWithExtra(event, null, null);
    }

    private void logEventWithExtra(String event, String key, String value) {
        // Seconds since run() started. Within 0–120 s the event is logged with context extras and
        // the elapsed time as its value. Later, for example at 130 s, a timeout event is logged
        // carrying the original event name instead.
        int time = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (time >= 0 && time <= 120) {
            Map<String, String> extra = new HashMap<>();
            extra.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
            extra.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
            extra.put("country", VpnUtils.getCountryCode(context));
            if (key != null && value != null) {
                extra.put(key, value);
            }
            StatAgent.onEventValue(context, event, extra, time);
        } else {
            StatAgent.onEvent(context, "vpn_4_connect_fail_timeout", event);
        }
    }

    private void sendStep(int step) {
        // Same broadcast as the activation flow; this thread uses steps 103, 104, 120 and 121.
        Intent intent = new Intent(BroadcastActions.getActivateBroadcastAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    private void reportPingResult(JSONArray valid, JSONArray invalid) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("country", VpnUtils.getCountryCode(context));
            obj.put("network", VpnUtils.getNetworkOperatorName(context));
            obj.put("valid", valid);
            obj.put("invalid", invalid);
        } catch (JSONException ignored) {
        }
        final JSONObject body = obj;
        // Posted on the shared executor, so run() does not wait for the report. Failures are
        // printed only when debug logging is enabled.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ServerHostManager.getUrl(ServerHostManager.ApiPath.SERVER_PING);
                    JsonHttpClient.getInstance().postJson(url, body);

                } catch (URISyntaxException e) {
                    if (DebugLog.isEnabled()) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    if (DebugLog.isEnabled()) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    if (DebugLog.isEnabled()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
}
