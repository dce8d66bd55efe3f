/*
 * Runs the VPN connection lifecycle for the app as one shared instance. On creation it loads the
 * saved session and, on a background task, the cached server lists, then triggers activation or a
 * server-list fetch. A connect request picks a server for the chosen node, writes its config and
 * starts OpenVpnService. Status and traffic broadcasts then drive listener callbacks, stats events
 * and failover to the next port or server. The server cache lives in NodeCache's static fields and
 * is shared with the helper threads. The connecting/userStopped flags decide whether a drop is
 * retried or reported as a disconnect.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeInfo;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.net.ActivationThread;
import co.mellevel.lib.net.ConnRecordTask;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.net.SimpleHttpClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.VpnThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.AppTypeConfig;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.utils.ActivateTracker;
import co.mellevel.lib.utils.AdTools;
import co.mellevel.lib.utils.AppPrefs;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VpnManager {
    /**
     * Created lazily by getInstance; peekInstance and the static findNode methods see null until
     * that first call.
     */
    private static VpnManager instance = null;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that first
     * calls getInstance; every notify task, ReconnectTask and timeoutTask runs on that thread.
     */
    private Handler handler;
    private Context appContext;
    private StatusReceiver statusReceiver;
    private TrafficReceiver trafficReceiver;
    private List<VpnStateListener> listeners;
    /**
     * Conversion of NodeCache.availableServerModels, reassigned by the constructor's background
     * load and by activation step 104; it stays null until one of them runs.
     */
    private List<VpnNode> vpnNodes;
    /**
     * Server whose config is written and started; set by startVpn through resolveServer and
     * replaced during failover by nextServer, which can leave it null.
     */
    private ServerInfo currentServer;
    /**
     * Position in availableServerModels used only by automatic selection in nextServer; it starts
     * at 0, so the first automatic step moves to index 1.
     */
    private int serverIndex;
    /**
     * Index into currentServer.getServers(), selecting the port/protocol variant; reset to 0
     * whenever a new server is chosen.
     */
    private int configIndex;
    private long lastConnectTime;
    /**
     * Time of the last service start; it is 0 until the first start, which keeps isConnectTimedOut
     * false.
     */
    private long lastStartMillis;
    private long timeoutMillis;
    private long installTime;
    /**
     * Set by stop and cleared by connect; while set, startVpn returns early, failover is refused
     * and the traffic and timeout watchdogs stop the service.
     */
    private boolean userStopped;
    private boolean usingFallbackServer;
    /**
     * True from connect until stop; failover and ReconnectTask act only while it is set.
     */
    private boolean connecting = false;
    private boolean connected;
    private boolean reconnectOnInstall = false;
    /**
     * Set when connect found no valid server list; activation step 104 resumes the connect, and
     * startVpn clears it.
     */
    private boolean pendingConnect;
    private boolean serverSwitching = false;
    /**
     * Not assigned elsewhere in this class, so nextServer takes the index-advancing branch.
     */
    private boolean autoSelectServer = true;
    /**
     * Set from outside together with installTime; the next transition to connected reports the
     * seconds elapsed since installTime and clears it.
     */
    private boolean reinstallPending = false;
    /**
     * Node the caller asked for; resolveServer and nextServer match servers against its host name
     * and country code.
     */
    private VpnNode selectedNode;

    /**
     * Receives activation progress steps. Step 104 rebuilds vpnNodes when the list is valid, then
     * resumes a pending connect or announces readiness; an invalid list gives error 2. Step 20
     * marks a server switch, posts error 7 and zeroes the ping time. Step 102 may start a
     * background list refresh.
     */
    private VpnActivateReceiver.ActivateListener activateListener = new VpnActivateReceiver.ActivateListener() {
        @Override
        public void onStep(int step) {
            if (step == 104) {
                if (isServerListValid()) {
                    vpnNodes = VpnUtils.toVpnNodes(NodeCache.availableServerModels);

                    if (pendingConnect) {
                        // -1 means no preferred port, so startVpn keeps configIndex at 0.
                        startVpn(-1);
                    } else {
                        handler.post(new PrepareNotifyTask());
                    }
                } else {
                    handler.post(new ErrorNotifyTask(2));
                }

                // Cleared after either outcome of step 104, ending the switch started by step 20.
                serverSwitching = false;
            } else if (step == 20) {
                serverSwitching = true;
                handler.post(new ErrorNotifyTask(7));
                VpnPreferences.getInstance().setPingServerTime(0);
            } else if (step == 102) {
                long lastPingTime = VpnPreferences.getInstance().getPartPingServerTime();
                // A refresh needs a session with a set user id and no list thread already running.
                // The last partial ping must also be unset or at least 300000 ms old: a ping 4
                // minutes ago skips, one 6 minutes ago refreshes.
                if (NodeCache.currentSession != null
                        && NodeCache.currentSession.userId != ConnectionStatus.UNSET
                        && !ServerListThread.isRunning()
                        && (lastPingTime <= 0 || System.currentTimeMillis() - lastPingTime >= 5 * 60 * 1000)) {
                    TaskExecutor.getInstance().execute(new ServerListThread(appContext));
                }
            }
        }
    };

    /**
     * Double-checked creation under the class lock; only the first caller's context is used, and
     * later contexts are ignored.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }

        return instance;
    }

    public static VpnManager peekInstance() {
        return instance;
    }

    /**
     * The preference, app-type, broadcast-action and host helpers are initialised before anything
     * reads them. The activation receiver is registered only while activation is still needed. The
     * session loads on the calling thread; the server lists load on the executor.
     */
    private VpnManager(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler();
        listeners = new ArrayList<>();
        VpnPreferences.init(context);
        AppTypeConfig.init(context);
        setTimeoutSeconds(20);
        BroadcastActions.init(context);
        ServerHostManager.init(context);

        if (ActivationThread.needsActivation(context)) {
            VpnActivateReceiver.register(context, activateListener);
        }

        // Loaded synchronously so fetchUserInfo and activation step 102 can read the session right
        // away.
        NodeCache.currentSession = VpnUtils.loadUserInfo(context);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NodeCache.availableServerModels = VpnUtils.loadServerList(context);
                vpnNodes = VpnUtils.toVpnNodes(NodeCache.availableServerModels);
                // Clears and refills the existing visible-server list in place instead of
                // replacing the list reference.
                NodeCache.concurrentServerModels.clear();
                NodeCache.concurrentServerModels.addAll(VpnUtils.loadVisibleServers(context));

                // Runs after the caches are filled, so isServerListValid judges the freshly loaded
                // list.
                refreshServers();
            }
        });

        AdTools.getInstance(context).start(true);
    }

    @Deprecated
    public ServerInfo getCurrentServer() {
        return currentServer;
    }

    public VpnNode getCurrentNode() {
        return VpnUtils.toVpnNode(currentServer);
    }

    /**
     * A null listener is ignored. Adding the same listener twice registers it twice, and it then
     * receives every callback twice.
     */
    public void addListener(VpnStateListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    /**
     * Matches by reference, not equals, and removes only the first match; a listener added twice
     * needs two calls.
     */
    public boolean removeListener(VpnStateListener listener) {
        boolean removed = false;
        if (listener == null) {
            return removed;
        }

        synchronized (listenerLock) {
            Iterator<VpnStateListener> iterator = listeners.iterator();
            removed = false;
            while (iterator.hasNext()) {
                VpnStateListener it = iterator.next();
                if (it == listener) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
        }

        return removed;
    }

    public void refreshServers() {
        updateServers(false);
    }

    /**
     * With no network it returns without any listener callback, so a pendingConnect waits for a
     * later refresh. Otherwise it runs activation when needed, else loads backup servers. It then
     * announces readiness if the cached list is valid and no refresh was forced, or fetches the
     * list on a new thread.
     */
    public void updateServers(boolean forceRefresh) {
        if (!VpnUtils.isNetworkConnected(appContext)) {
            return;
        }

        if (ActivationThread.needsActivation(appContext) || ActivationThread.shouldActivate()) {
            new ActivationThread(appContext).start();
        } else {
            VpnUtils.loadBackupServers();
        }

        if (isServerListValid() && !forceRefresh) {
            handler.post(new PrepareNotifyTask());
        } else {
            new ServerListThread(appContext).start();
        }
    }

    /**
     * Valid only if the cache has servers and the stored version code equals the running app's;
     * for example, a stored 41 after updating to 42 forces a refetch. A missing stored value reads
     * as 0.
     */
    public boolean isServerListValid() {
        return NodeCache.hasAvailableServers() && AppPrefs.getInt(appContext, "version_code_server_valid", 0) == VpnUtils.getAppVersionCode(appContext);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(VpnNode node) {
        connect(node, -1);
    }

    /**
     * Both receivers are registered once, on the first connect, and stay registered for the life
     * of the instance. If the server list is not valid, the connect is deferred through
     * pendingConnect and resumed by activation step 104.
     */
    public void connect(VpnNode node, final int port) {
        connecting = true;
        userStopped = false;
        selectedNode = node;

        if (statusReceiver == null) {
            statusReceiver = new VpnManager.StatusReceiver();
            registerAppReceiver(statusReceiver,
                    new IntentFilter(BroadcastActions.getStatusBroadcastAction()));
        }

        if (trafficReceiver == null) {
            trafficReceiver = new VpnManager.TrafficReceiver();
            registerAppReceiver(trafficReceiver,
                    new IntentFilter(BroadcastActions.getTrafficBroadcastAction()));
        }

        if (!isServerListValid()) {
            pendingConnect = true;
            refreshServers();
        } else {
            startVpn(port);
        }
    }

    /**
     * From Android 13 the receiver is registered as not exported, so only broadcasts sent from
     * within this app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Setting userStopped makes the following disconnect broadcast skip failover and be logged as
     * a shutdown rather than an error.
     */
    public void stop() {
        OpenVpnService.stopVpn();

        connected = false;
        userStopped = true;
        connecting = false;
    }

    public boolean isVpnRunning() {
        return OpenVpnService.isConnected();
    }

    private void setTimeoutSeconds(int seconds) {
        // Integer milliseconds; the constructor's 20 seconds gives 20000.
        this.timeoutMillis = seconds * 1000;
    }

    public void setVpnConfig(String config) {
        OpenVpnService.setProfileName(config);
    }

    public void setLaunchIntent(PendingIntent intent) {
        OpenVpnService.setConfigureIntent(intent);
    }

    /**
     * Returns the live list reference, which is null until the background load or activation step
     * 104 fills it.
     */
    public List<VpnNode> getServerList() {
        return vpnNodes;
    }

    public List<VpnNode> getAllServers() {
        return NodeCache.selectedNodes;
    }

    public List<VpnNode> getFreeNodes(boolean skipDupCountry) {
        return VpnUtils.collectNodes(NodeCache.nodesByCountry, false, skipDupCountry);
    }

    public List<VpnNode> getVipNodes(boolean skipDupRegion) {
        return VpnUtils.collectNodes(NodeCache.nodesByRegion, true, skipDupRegion);
    }

    public VpnNode getSelectedNode() {
        return selectedNode;
    }

    public static VpnNode findNode(String lastCountry, String lastCity, boolean isLastServerVip) {
        return findNode(null, lastCountry, lastCity, isLastServerVip);
    }

    public static VpnNode findNode(VpnNode lastNode, String lastCountry, String lastCity, boolean isLastServerVip) {
        return findNode(lastNode, lastCountry, lastCity, isLastServerVip, false);
    }

    /**
     * Requires getInstance to have run, because it dereferences peekInstance. A VIP request is
     * downgraded when no session is active. If lastNode's host is in the list, the search starts
     * just after it, otherwise at 0. When nothing matches it returns lastNode, which may be null.
     */
    public static VpnNode findNode(VpnNode lastNode, String lastCountry, String lastCity, boolean isLastServerVip, boolean findNearest) {
        List<VpnNode> vpnNodes = VpnManager.peekInstance().getServerList();
        if (vpnNodes == null || vpnNodes.size() == 0) {
            return null;
        }

        if (isLastServerVip && !NodeCache.isSessionActive()) {
            isLastServerVip = false;
        }

        if (lastNode != null) {
            for (int i = 0; i < vpnNodes.size(); i++) {
                VpnNode tmpNode = vpnNodes.get(i);
                if (lastNode.getHost().equalsIgnoreCase(tmpNode.getHost())) {
                    // For example, with nodes [A, B, C] and lastNode B, this searches from index
                    // 2. If that fails, the loop breaks and the search reruns from index 0.
                    VpnNode foundNode = VpnUtils.findNodeWithFallback(isLastServerVip, lastCountry, lastCity, vpnNodes, i + 1, findNearest);
                    if (foundNode != null) {
                        return foundNode;
                    }

                    // Stops at the first host match even when the search after it failed, so
                    // duplicate hosts are never tried.
                    break;
                }
            }
        }

        VpnNode foundNode = VpnUtils.findNodeWithFallback(isLastServerVip, lastCountry, lastCity, vpnNodes, 0, findNearest);
        if (foundNode != null) {
            lastNode = foundNode;
        }
        return lastNode;
    }

    public void setReinstallPending(boolean flag) {
        reinstallPending = flag;
    }

    public void setInstallTime(long time) {
        installTime = time;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public void runAsync(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * Tells listeners a connect can begin and logs the prepare event with the device country.
     */
    private class PrepareNotifyTask implements Runnable {

        @Override
        public void run() {
            for (VpnStateListener listener : listeners) {
                listener.onConnectStart();
            }

            StatAgent.onEventPair(appContext, "vpn_4_connect_prepare", "country", VpnUtils.getCountryCode(appContext));
        }
    }

    /**
     * VpnService.prepare returns an intent only when the user has not yet granted VPN consent;
     * listeners receive it so they can launch the consent screen.
     */
    private class PrepareIntentTask implements Runnable {

        @Override
        public void run() {
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                for (VpnStateListener listener : listeners) {
                    listener.onIntentReceived(intent);
                }
            }
        }
    }

    private class ReconnectTask implements Runnable {

        @Override
        public void run() {
            // Rechecked because stop may run during the one-second delay before this task
            // executes.
            if (connecting) {
                startVpnService();
            }
        }
    }

    /**
     * Static and public, so every instance and any outside code share one monitor for listener
     * add/remove and the error and connecting notifications.
     */
    public static Object listenerLock = new Object();

    /**
     * Carries a numeric code into onConnectError. Code 2 is posted when no server resolves or the
     * list is invalid after activation, 3 when the service fails to start, and 4 when prepare
     * throws. Code 5 is posted when consent is missing at service start, and 7 on activation step
     * 20.
     */
    private class ErrorNotifyTask implements Runnable {
        private int errorCode;

        public ErrorNotifyTask(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            synchronized (listenerLock) {
                for (VpnStateListener listener : listeners) {
                    String err = VpnErrorMessages.getErrorMessage(errorCode);
                    listener.onConnectError(errorCode, err);
                }
            }

            ActivateTracker.track(appContext, "vpn_4_connect_error");
        }
    }

    /**
     * Posted only after startVpnService succeeds, and passes listeners the node built from
     * currentServer as it stands when the task runs.
     */
    private class ConnectingNotifyTask implements Runnable {

        @Override
        public void run() {
            connected = true;

            VpnNode node = VpnUtils.toVpnNode(currentServer);
            synchronized (listenerLock) {
                for (VpnStateListener listener : listeners) {
                    listener.onNodeSelected(node);
                }
            }
            ActivateTracker.trackWithValue(appContext, "vpn_4_connect_start_include_cancel", "host", currentServer.name);
        }
    }

    /**
     * Posted once per transition to connected; the start event carries the host only when a
     * current server exists, and the success event always follows.
     */
    private class ConnectedNotifyTask implements Runnable {
        @Override
        public void run() {
            connected = false;

            VpnNode node = VpnUtils.toVpnNode(currentServer);
            for (VpnStateListener listener : listeners) {
                listener.onNodeConnected(node);
            }

            if (currentServer != null) {
                ActivateTracker.trackWithValue(appContext, "vpn_4_connect_start", "host", currentServer.name);
            } else {
                ActivateTracker.track(appContext, "vpn_4_connect_start");
            }
            ActivateTracker.track(appContext, "vpn_4_connect_succ");
        }
    }

    private class DisconnectedNotifyTask implements Runnable {

        @Override
        public void run() {
            connected = false;

            VpnNode node = VpnUtils.toVpnNode(currentServer);
            for (VpnStateListener listener : listeners) {
                listener.onNodeDisconnected(node);
            }
        }
    }

    /**
     * Relays byte counts from the "sent" and "recv" extras, with 0 for a missing extra. Each
     * update also acts as a watchdog that stops the service once the user stopped or the start
     * timed out.
     */
    private class TrafficReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnStateListener listener : listeners) {
                long up = intent.getLongExtra("sent", 0);
                long down = intent.getLongExtra("recv", 0);
                listener.onTrafficUpdate(up, down);
            }

            if (userStopped || isConnectTimedOut()) {
                OpenVpnService.stopVpn();
            }

        }
    }

    /**
     * Scheduled timeoutMillis after each service start and cancelled on connect or on the next
     * start. It stops the service only if it is still not connected and the user stopped or the
     * start timed out.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            boolean running = OpenVpnService.isConnected();
            if (!running && (userStopped || isConnectTimedOut())) {
                OpenVpnService.stopVpn();
            }
        }
    };

    /**
     * Tracks the last status so connected and disconnected notifications fire only on a change.
     * statusStartMillis marks the start of the current attempt and is used for reported durations.
     */
    private class StatusReceiver extends BroadcastReceiver {

        private int lastStatus = VpnThread.STATUS_DISCONNECTED;
        private long statusStartMillis = 0;
        int statusCode = -1;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // A missing status extra counts as disconnected.
            int currentStatus = intent.getIntExtra("status", VpnThread.STATUS_DISCONNECTED);
            if (currentStatus == VpnThread.STATUS_CONNECTING) {
                lastStatus = VpnThread.STATUS_CONNECTING;
                statusStartMillis = System.currentTimeMillis();
            } else if (currentStatus == VpnThread.STATUS_CONNECTED) {
                // Repeated connected broadcasts skip notification and reporting but still cancel
                // the timeout, recheck the package list and fetch user info.
                if (lastStatus != VpnThread.STATUS_CONNECTED) {
                    lastStatus = VpnThread.STATUS_CONNECTED;
                    lastConnectTime = System.currentTimeMillis();

                    handler.post(new ConnectedNotifyTask());
                    AppTypeInfo appTypeInfo = null;
                    // If the app type lookup throws, the handler returns here. The stats event,
                    // timeout cancel, reinstall report and user info fetch are then skipped for
                    // this broadcast.
                    try {
                        appTypeInfo = AppTypeHelper.getInfo();
                    } catch (AppTypeNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Special app types record the connection through the MTU probe; all others
                    // record it directly as successful.
                    if (appTypeInfo.isSpecialType()) {
                        checkMtuAndReport(statusStartMillis);
                    } else {
                        runAsync(new ConnRecordTask(context, statusStartMillis, currentServer, configIndex, true));
                    }

                    if (currentServer != null) {
                        Map<String, String> params = new HashMap<>();
                        // Duration in whole seconds, rounded; for example, 4600 ms gives 4.6,
                        // which rounds to 5.
                        params.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartMillis) / 1000.0f));
                        params.put("host", currentServer.name);
                        params.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        params.put("type", "success");
                        StatAgent.onEvent(context, "vpn_5_connection_info", params);
                    }
                }

                handler.removeCallbacks(timeoutTask);

                // Clears connecting when any listed package is installed, so later drops neither
                // fail over nor reconnect.
                if (isOtherVpnInstalled(context)) {
                    connecting = false;
                }

                if (reinstallPending) {
                    reinstallPending = false;
                    // Whole seconds since installTime, truncated by integer division.
                    long time = (System.currentTimeMillis() - installTime) / 1000;
                    trackEvent("vpn_6_install_reconnect_succ", "time", String.valueOf(time));
                }

                fetchUserInfo();
            } else if (currentStatus == VpnThread.STATUS_DISCONNECTED) {
                // For app type 103 the failure records also carry the server's mtu.
                int type = AppTypeConfig.getInstance().getAppType();
                if (currentServer != null) {

                    JSONObject configJson = RemoteConfigManager.getConfigJson("connect_vpn_param.json");
                    // Remote "timeout" setting, falling back to 9000 ms when the config or key is
                    // absent.
                    long excludeTimeout = configJson != null ? configJson.optLong("timeout", 9 * 1000) : 9 * 1000;

                    // Any disconnect the user did not request is recorded and reported as an
                    // error; the start time is then reset so a failover attempt measures from now.
                    if (!userStopped) {
                        // unexpected disconnect
                        if (type == 103) {
                            runAsync(new ConnRecordTask(context, statusStartMillis, currentServer, configIndex, currentServer.mtu, false));
                        } else {
                            runAsync(new ConnRecordTask(context, statusStartMillis, currentServer, configIndex, false));
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartMillis) / 1000.0f));
                        params.put("host", currentServer.name);
                        params.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        params.put("type", "error");
                        StatAgent.onEvent(context, "vpn_5_connection_info", params);
                        statusStartMillis = System.currentTimeMillis();
                    } else {
                        // A user stop is reported as shut_down only if this attempt never
                        // connected and lasted longer than excludeTimeout. For example, with the
                        // default 9000 ms, a stop after 12 s is reported and a stop after 5 s is
                        // not.
                        if (lastStatus != VpnThread.STATUS_CONNECTED
                                && (System.currentTimeMillis() - statusStartMillis) > excludeTimeout) {
                            if (type == 103) {
                                runAsync(new ConnRecordTask(context, statusStartMillis, currentServer, configIndex, currentServer.mtu, false));
                            } else {
                                runAsync(new ConnRecordTask(context, statusStartMillis, currentServer, configIndex, false));
                            }
                            Map<String, String> params = new HashMap<>();
                            params.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartMillis) / 1000.0f));
                            params.put("host", currentServer.name);
                            params.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                            params.put("type", "shut_down");
                            StatAgent.onEvent(context, "vpn_5_connection_info", params);
                            statusStartMillis = System.currentTimeMillis();
                        }
                    }
                }


                // If a retry was scheduled, the status resets quietly with no disconnect callback.
                // Otherwise listeners hear one disconnect per transition and the session is saved.
                if (tryNextServer()) {
                    lastStatus = VpnThread.STATUS_DISCONNECTED;
                } else {
                    if (lastStatus != VpnThread.STATUS_DISCONNECTED) {
                        lastStatus = VpnThread.STATUS_DISCONNECTED;

                        handler.post(new DisconnectedNotifyTask());

                        VpnUtils.saveUserInfo(context, NodeCache.currentSession);
                    }
                }
            }
        }
    }

    /**
     * Returns true on the first listed package the PackageManager knows. A missing package throws
     * NameNotFoundException, which is caught so the loop moves on to the next name.
     */
    private boolean isOtherVpnInstalled(Context context) {
        String[] vpnPackages = new String[]{
                "free.vpn.unblock.proxy.vpnmaster",
                "free.vpn.unblock.proxy.vpnpro",
                "co.acnet.hotvpn",
                "free.vpn.unblock.proxy.vpnmonster",
                "free.vpn.unblock.proxy.freenetvpn"
        };

        for (String pkg : vpnPackages) {
            try {
                if (context.getPackageManager().getApplicationInfo(pkg, 0) != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void trackEvent(String event) {
        trackEvent(event, null, null);
    }

    /**
     * Every event carries the tunnel state, Wi-Fi state and country; the extra pair is added only
     * when both key and value are non-null.
     */
    public void trackEvent(String event, String key, String value) {
        Map<String, String> params = new HashMap();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", VpnUtils.isWifiConnected(appContext) ? "yes" : "no");
        params.put("country", VpnUtils.getCountryCode(appContext));
        if (key != null && value != null) {
            params.put(key, value);
        }

        StatAgent.onEvent(appContext, event, params);
    }

    public boolean isServiceRunning() {
        OpenVpnService service = OpenVpnService.getInstance();
        return (service != null) ? service.isStarted() : false;
    }

    /**
     * Logs the event only while the service instance exists and reports itself started.
     */
    public void trackVpnEvent(String event) {
        if (isServiceRunning()) {
            Map<String, String> params = new HashMap<>();
            params.put("country", VpnUtils.getCountryCode(appContext));
            StatAgent.onEvent(appContext, event, params);
        }
    }

    /**
     * Order of preference: NodeCache.currentServer if its name matches the selected host, then
     * null if no servers are cached, then a name match in the available list, then the first
     * entry. With no selected node the first entry is used.
     */
    private ServerInfo resolveServer() {
        ServerInfo selected = null;

        if (selectedNode != null
                && NodeCache.currentServer != null
                && NodeCache.currentServer.name.equals(selectedNode.getHost())) {
            selected = NodeCache.currentServer;
        }

        if (selected != null) {
            return selected;
        }

        if (!NodeCache.hasAvailableServers()) {
            return null;
        }

        if (selected == null && selectedNode != null) {

            List<ServerInfo> list = NodeCache.availableServerModels;
            for (ServerInfo server : list) {
                if (server.name.equals(selectedNode.getHost())) {
                    selected = server;
                    break;
                }
            }

            if (selected == null) {
                selected = NodeCache.availableServerModels.get(0);
            }
        }

        if (selected == null) {
            selected = NodeCache.availableServerModels.get(0);
        }

        return selected;
    }

    /**
     * Returns null when the cache is empty, when there is no current server, or when the current
     * server is the cached NodeCache.currentServer, so a server picked that way is never failed
     * over.
     */
    private ServerInfo nextServer() {
        ServerInfo next = null;

        if (!NodeCache.hasAvailableServers()) {
            return null;
        }

        //找不到当前服务器
        if (currentServer == null) {
            return null;
        }

        //the current server is the cached one, do not retry any server
        if (currentServer == NodeCache.currentServer) {
            return null;
        }

        if (!autoSelectServer) {
            //在已有国家列表里找到已连接的服务器
            String country = selectedNode == null ? null : selectedNode.getCountryCode();
            boolean findCurrent = false;
            // Finds the current server by name, then takes the next entry in the selected country.
            // If the current server is missing or last, this yields nothing and the loops below
            // fall back.
            for (ServerInfo item : NodeCache.availableServerModels) {
                if (findCurrent) {
                    if (country == null || item.countryCode.equalsIgnoreCase(country)) {
                        next = item;
                        usingFallbackServer = false;
                        break;
                    }
                }

                if (!findCurrent) {
                    if (item.name.equalsIgnoreCase(currentServer.name)) {
                        findCurrent = true;
                    }
                }
            }

            if (next == null) {
                // Wraps to the first server of the selected country, or to any server when no
                // country is known.
                for (ServerInfo item : NodeCache.availableServerModels) {
                    if (country == null || item.countryCode.equalsIgnoreCase(country)) {
                        next = item;
                        usingFallbackServer = true;
                        break;
                    }
                }
            }

            if (next == null) {
                next = NodeCache.availableServerModels.get(0);
                usingFallbackServer = true;
            }
        } else {
            //get next server
            serverIndex = serverIndex + 1;
            //serverIndex reach end, set to 0
            if (serverIndex >= NodeCache.availableServerModels.size() || serverIndex < 0) {
                serverIndex = 0;
                usingFallbackServer = true;
            }

            next = NodeCache.availableServerModels.get(serverIndex);
        }

        return next;
    }

    /**
     * Cancels any pending timeout first, so only one is ever scheduled. Missing consent posts
     * error 5 and returns without also posting error 3. A failed config write or any exception
     * posts error 3. On success it starts the service, stamps the start time and schedules the
     * timeout.
     */
    private boolean startVpnService() {
        boolean success = false;

        try {
            handler.removeCallbacks(timeoutTask);
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                handler.post(new ErrorNotifyTask(5));
                return false;
            }

            if (VpnUtils.writeVpnConfig(appContext, currentServer, configIndex)) {
                // A VIP server started without an active session is logged with the user id and
                // server name.
                if (currentServer.vip && !NodeCache.isSessionActive()) {
                    HashMap<String, String> para = new HashMap<>();
                    para.put("country", VpnUtils.getCountryCode(appContext));
                    para.put("user_id", String.valueOf(NodeCache.currentSession.userId));
                    para.put("server", String.valueOf(currentServer.name));
                    StatAgent.onEvent(appContext, "non_vip_on_vip", para);
                }

                appContext.startService(new Intent(appContext, OpenVpnService.class));
                lastStartMillis = System.currentTimeMillis();
                handler.postDelayed(timeoutTask, timeoutMillis);

                success = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!success) {
            handler.post(new ErrorNotifyTask(3));
        }

        return success;
    }

    private boolean isConnectTimedOut() {
        // False before any start and whenever the tunnel is up. For example, with a 20000 ms
        // timeout it turns true 20 s after the last start if still not running.
        return !isVpnRunning() && lastStartMillis > 0 && (System.currentTimeMillis() - lastStartMillis) >= timeoutMillis;
    }

    /**
     * Declines when there is no current server, the user stopped, connecting is off or VPN consent
     * is missing. Otherwise it first offers the next port of the same server, then the next
     * server; the first listener returning true accepts, and a reconnect follows one second later.
     */
    private boolean tryNextServer() {
        if (currentServer == null || userStopped || !connecting) {
            return false;
        }

        try {
            Intent intent = VpnService.prepare(appContext);
            //如果VpnService还没有获得权限则先不尝试换服务器
            if (intent != null) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // For example, a server with 3 ports at configIndex 2 gives 3, which is not below 3, so
        // failover moves on to the next server.
        int index = configIndex + 1;
        if (index < currentServer.getServers().size()) {
            configIndex = index;

            Port port = currentServer.getServers().get(configIndex);
            usingFallbackServer = false;
            for (VpnStateListener listener : listeners) {
                if (listener.onNodeError(port.port, port.protocol)) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // Reached when no port remained or no listener accepted. The server is replaced even if no
        // listener accepts it, and a null result ends later failover.
        configIndex = 0;
        currentServer = nextServer();
        if (currentServer != null) {
            for (VpnStateListener listener : listeners) {
                if (listener.onNodeTestRequired(VpnUtils.toVpnNode(currentServer))) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears pendingConnect before anything else so a deferred connect runs at most once, and
     * returns quietly if the user stopped or a VPN thread is already running.
     */
    private void startVpn(final int port) {
        pendingConnect = false;
        if (userStopped) {
            return;
        }

        // is already running
        if (OpenVpnService.isVpnThreadRunning()) {
            return;
        }

        currentServer = resolveServer();

        if (currentServer == null) {
            handler.post(new ErrorNotifyTask(2));
            return;
        }

        try {
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                // The consent intent is fetched again on the handler and given to listeners;
                // nothing starts until the user grants consent and connects again.
                handler.post(new PrepareIntentTask());
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            handler.post(new ErrorNotifyTask(4));
            return;
        }

        configIndex = 0;
        // The last port entry matching the request wins, and an unmatched port keeps 0. For
        // example, ports [443 udp, 1194 tcp, 443 tcp] with port 443 give configIndex 2.
        if (port != -1) {
            List<Port> ports = currentServer.getServers();
            for (int i = 0; i < ports.size(); ++i) {
                Port candidate = ports.get(i);
                if (candidate.port == port) {
                    configIndex = i;
                }
            }
        }

        if (startVpnService()) {
            handler.post(new ConnectingNotifyTask());
        }
    }

    /**
     * Shared with the probe task; validMtu is assigned only after a successful download, so after
     * a failure it still holds the value from an earlier successful probe.
     */
    private boolean mtuTested = false;
    private int validMtu = -1;

    //test for check mtu
    private void checkMtuAndReport(final long startTime) {
        mtuTested = false;
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String vpnHost = (currentServer == null) ? "" : currentServer.name;
                    String url = "http://" + vpnHost + "/test.conf";
                    SimpleHttpClient.getInstance().get(url, null);
                    validMtu = AppPrefs.getInt(appContext, "valid_mtu", -1);
                    mtuTested = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (validMtu > 0 && !mtuTested) {
                    runAsync(new ConnRecordTask(appContext, startTime, currentServer, configIndex, -validMtu, true));
                } else {
                    runAsync(new ConnRecordTask(appContext, startTime, currentServer, configIndex, validMtu, true));
                }
                if (validMtu > 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", VpnUtils.getCountryCode(appContext));
                    params.put("isWifi", String.valueOf(VpnUtils.isWifiConnected(appContext)));
                    if (mtuTested) { //valid mtu success
                        StatAgent.onEvent(appContext, "mtu_download_success", params);
                    } else {
                        int lastValidMtu = AppPrefs.getInt(appContext, "valid_mtu", -1);
                        List<String> allMtus = new ArrayList<>(Arrays.asList(AppPrefs.getString(appContext, "all_mtus").split(",")));
                        int index = allMtus.indexOf(String.valueOf(lastValidMtu));
                        // For example, with "1500,1400,1300" and a stored 1400, the index is 1, so
                        // 1500 becomes the stored value. A stored 1500 at index 0 is left
                        // unchanged.
                        if (index - 1 >= 0) {
                            int nextValidMtu = Integer.valueOf(allMtus.get(index - 1));
                            AppPrefs.putInt(appContext, "valid_mtu", nextValidMtu);
                            AppPrefs.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        StatAgent.onEvent(appContext, "mtu_download_failed", params);
                        if(RemoteConfigManager.getConfigJson("mtu_test").optBoolean("mtu_reconnect")){
                            Intent intent = new Intent(BroadcastActions.getStatusBroadcastAction());
                            intent.putExtra("status", 999);
                            appContext.sendBroadcast(intent);
                        }
                    }

                }
            }
        });

    }

    /**
     * Starts an activation run when there is no session, the test user name equals the fixed
     * literal or is empty, or the session's user id is 0.
     */
    public void fetchUserInfo() {
        String userName = VpnUtils.getTestUser();
        if (NodeCache.currentSession == null || userName.equals("testuser2cc245c4-e790-4e42") || TextUtils.isEmpty(userName) || NodeCache.currentSession.userId == 0) {
            TaskExecutor.getInstance().execute(new ActivationThread(appContext));
        }
    }

}
