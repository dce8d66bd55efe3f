/*
 * Robolectric tests that drive VpnManager end to end against a local API server and VPN nodes.
 * They cover activation, fetching and pinging the server list, connecting after the permission
 * grant, failover across ports and servers, stop, revoke, network loss and per-app shunting. Each
 * test starts from CoreTestEnv.start() and ends with finish(), which waits until the activation
 * and server list threads are idle. A listener and a status broadcast receiver append short tagged
 * strings to the shared events list. Tests wait on that list through CoreTestEnv.waitFor, which
 * also advances the main looper and runs the services the app started. ShadowVpnBuilder hands out
 * the tunnel and records the apps kept out of it.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.SimplePort;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnManagerTest {
    private Application app;
    private VpnManager manager;
    /**
     * A copy-on-write list, so that waits can scan it while callbacks and receivers append
     * entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each callback records one tagged string. onNodeError and onNodeTestRequired both return
     * true, and the failover test expects both of them to be reached.
     */
    private final VpnStateListener listener = new VpnStateListener() {
        public void onConnectStart() { events.add("prepared"); }
        public void onConnectError(int errorCode, String errorMsg) { events.add("error " + errorCode); }
        public boolean onNodeError(int port, String protocol) { events.add("next port " + port); return true; }
        public void onNodeSelected(VpnNode node) { events.add("connecting " + node.getHost()); }
        public void onNodeConnected(VpnNode node) { events.add("connected " + node.getHost()); }
        public void onNodeDisconnected(VpnNode node) { events.add("disconnected " + node.getHost()); }
        public void onTrafficUpdate(long outBytes, long inBytes) { events.add("traffic"); }
        public boolean onNodeTestRequired(VpnNode node) { events.add("next server " + node.getHost()); return true; }
        // Recorded when a connect needs the VPN permission; startConnect waits for it before
        // granting.
        public void onIntentReceived(Intent data) { events.add("permission"); }
    };

    @Before
    public void setUp() throws Exception {
        app = CoreTestEnv.start();
        // A non-null prepare intent means the VPN permission is not yet granted, so the first
        // connect in every test asks for it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    }

    @After
    public void tearDown() throws Exception {
        CoreTestEnv.finish();
    }

    /**
     * Gets the shared manager and hooks up the listener and a status receiver. It then waits in
     * order: first for the "prepared" event, then for a session with neither background thread
     * still running.
     */
    private void startManager() throws Exception {
        manager = VpnManager.getInstance(app);
        manager.addListener(listener);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status of -1 would mean the broadcast carried no status extra.
                events.add("status " + intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(BroadcastActions.getStatusBroadcastAction()), Context.RECEIVER_NOT_EXPORTED);
        CoreTestEnv.waitFor("server list", () -> events.contains("prepared"), 30000);
        // Waiting for idle as well as for the session keeps a late server list or activation
        // thread from racing the test's own steps.
        CoreTestEnv.waitFor("activation", () -> NodeCache.currentSession != null && CoreTestEnv.isIdle(), 30000);
    }

    /** Connects as the app does: the first try asks for the VPN permission, the user grants it, the app retries. */
    private void connect(VpnNode node) throws Exception {
        connect(node, node.getHost());
    }

    /**
     * connectedHost differs from the node's host when failover is expected to end on another
     * server.
     */
    private void connect(VpnNode node, final String connectedHost) throws Exception {
        startConnect(node);
        CoreTestEnv.waitFor("connected", () -> events.contains("connected " + connectedHost), 40000);
    }

    private void startConnect(VpnNode node) throws Exception {
        // With the prepare result still set, this first call only triggers the permission request.
        manager.connect(node);
        CoreTestEnv.waitFor("permission request", () -> events.contains("permission"), 5000);
        // Clearing the prepare result stands for the user's grant. Clearing events means later
        // waits only see the second attempt.
        ShadowVpnService.setPrepareResult(null);
        events.clear();
        manager.connect(node);
    }

    @Test
    public void startActivatesTheUserAndPreparesTheBundledServers() throws Exception {
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        // Initialised before the activation receiver registers and before startManager runs, so
        // the steps of this first start are collected.
        BroadcastActions.init(app);
        VpnActivateReceiver.register(app, step -> steps.add(step));
        startManager();
        // Step 102 can arrive after the session is set, so it needs its own wait.
        CoreTestEnv.waitFor("activation", () -> steps.contains(102), 30000);

        assertEquals("http://127.0.0.1:18080", ServerHostManager.getCurrentServerHost());
        assertTrue(steps.contains(101) && steps.contains(103) && steps.contains(120) && steps.contains(104));
        ConnectionStatus session = NodeCache.currentSession;
        assertTrue(session.userId > 0);
        assertFalse(session.token.isEmpty());
        assertEquals(session.userId, VpnUtils.loadUserInfo(app).userId);
        assertTrue(manager.isServerListValid());
        List<String> hosts = new ArrayList<>();
        for (VpnNode node : manager.getServerList()) {
            hosts.add(node.getHost());
        }
        // the first start has no session yet when the list is fetched: the list bundled in the assets
        assertEquals(2, hosts.size());
        assertTrue(hosts.contains("127.0.0.1") && hosts.contains("127.0.0.3"));

        // the next start of the app loads the saved session and list: no activation, no fetch
        CoreTestEnv.finish();
        // reset drops the in-memory singletons and NodeCache, so the second start can only get the
        // session and list from what the first start saved to storage.
        CoreTestEnv.reset();
        steps.clear();
        events.clear();
        startManager();
        // Equal user ids prove the session was read back rather than created anew.
        assertEquals(session.userId, NodeCache.currentSession.userId);
        assertEquals(2, manager.getServerList().size());
        assertFalse(steps.contains(101) || steps.contains(103));
    }

    @Test
    public void apiServerListIsPingedGroupedReportedAndListed() throws Exception {
        startManager();
        // run() is called directly on the test thread, so the fetch has finished before the
        // asserts. setForceRefresh(true) makes it fetch even though a list is already saved.
        new ServerListThread(app).setForceRefresh(true).run();

        assertEquals(6, NodeCache.serverModels.size());
        assertEquals(6, manager.getAllServers().size());
        // Together, the checks require each available server's delay to be positive and no larger
        // than any of its ports' delays.
        for (ServerInfo server : NodeCache.availableServerModels) {
            assertTrue(server.getDelay() > 0);
            for (Port port : server.getServers()) {
                assertTrue(port.delay >= server.getDelay());
            }
        }
        // The newest ping report is the one from this fetch.
        String report = ApiServer.pingReports().get(ApiServer.pingReports().size() - 1);
        assertTrue(report, report.contains("127.0.0.4"));
        assertTrue(new File(VpnUtils.getFilePath(app, "server_visible.ser")).exists());
        // The visible servers saved to file match the in-memory concurrent list one for one.
        assertEquals(NodeCache.concurrentServerModels.size(), VpnUtils.loadVisibleServers(app).size());

        // free nodes one per country, VIP nodes of GB and SG; no VIP session: a VIP search falls back to free nodes
        assertEquals(3, manager.getFreeNodes(true).size());
        assertEquals(4, manager.getFreeNodes(false).size());
        assertEquals(2, manager.getVipNodes(false).size());
        // Replaces the manager's list with all six fetched servers, VIP included, so the findNode
        // calls below search them.
        manager.getServerList().clear();
        manager.getServerList().addAll(VpnUtils.toVpnNodes(NodeCache.serverModels));
        assertEquals("127.0.0.2", VpnManager.findNode("US", "Los Angeles", false).getHost());
        assertEquals("127.0.0.1", VpnManager.findNode("US", "Chicago", true).getHost());
        // With the last flag false there is no fallback, so a VIP search for Paris finds nothing.
        assertNull(VpnManager.findNode(null, "FR", "Paris", false, false));
        assertFalse(VpnManager.findNode(null, "FR", "Paris", false, true).isVip());
        // Nothing has been connected in this test, so no node is selected.
        assertNull(manager.getSelectedNode());
    }

    @Test
    public void whenNoServerAnswersTheListKeepsRescueServers() throws Exception {
        startManager();
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        // Registered after startManager, so only the steps of the fetch below are collected.
        VpnActivateReceiver.register(app, step -> steps.add(step));
        // no session: the list comes from this version's cache file, whose servers do not answer the ping test
        NodeCache.currentSession = null;
        // The cache offers three servers, each with a single UDP port 9.
        FileUtils.writeString(VpnUtils.getFilePath(app, "offline_serv.conf"), "{\"DEFAULT\": {\"config\": {\"ports\": "
                + "{\"udp\": [9]}}, \"servers\": [{\"country\": \"FR\", \"host\": \"127.0.0.9\", \"city\": \"Paris\"}, "
                + "{\"country\": \"IT\", \"host\": \"127.0.0.10\", \"city\": \"Rome\"}], "
                + "\"vip_servers\": [{\"country\": \"ES\", \"host\": \"127.0.0.11\", \"city\": \"Madrid\"}]}}", "UTF-8");
        // Stamping the cache with the running app version makes the thread treat this file as
        // current.
        VpnPreferences.getInstance().setCacheServerVersionCode(VpnUtils.getAppVersionCode(app));
        new ServerListThread(app).setForceRefresh(true).run();
        // Step 121 marks this fetch's outcome; the assert below checks that step 120 never came.
        CoreTestEnv.waitFor("step 121", () -> steps.contains(121), 5000);

        assertFalse(steps.contains(120));
        String report = ApiServer.pingReports().get(ApiServer.pingReports().size() - 1);
        assertTrue(report, report.contains("\"invalid\":[\"127.0.0.9\",\"127.0.0.10\"]"));
        // rescue_count 4 takes all three servers as fetched: the free ones keep the port the ping test failed
        assertEquals(3, NodeCache.availableServerModels.size());
        ServerInfo rescued = null;
        for (ServerInfo server : NodeCache.availableServerModels) {
            if (!server.vip) {
                rescued = server;
            }
        }
        // The rescued free server keeps its one port and is given a delay of 100, even though its
        // ping failed.
        assertEquals(1, rescued.getServers().size());
        assertEquals(100, rescued.getDelay());

        // Nothing answers on port 9, so "connected" never comes. The test waits instead for
        // client.conf to name the rescued host and port 9.
        startConnect(VpnUtils.toVpnNode(rescued));
        final String remote = "remote " + rescued.name + " 9";
        final File config = new File(app.getCacheDir(), "client.conf");
        CoreTestEnv.waitFor("client.conf", () -> config.exists()
                && FileUtils.readString(config.getPath(), "UTF-8").contains(remote), 20000);
        // Stopping and waiting for the VPN thread to end keeps a running connection attempt from
        // outliving the test.
        manager.stop();
        CoreTestEnv.waitFor("the try ends", () -> !OpenVpnService.isVpnThreadRunning(), 10000);
    }

    @Test
    public void connectReachesConnectedWithNotificationTrafficAndMtuCheck() throws Exception {
        startManager();
        new ServerListThread(app).setForceRefresh(true).run(); // the API's list names the MTUs to try
        // The freshly fetched list carries the MTU settings that the check below relies on.
        VpnNode node = VpnUtils.toVpnNode(NodeCache.availableServerModels.get(0));
        connect(node);

        assertTrue(OpenVpnService.isConnected());
        assertEquals(node.getHost(), manager.getCurrentNode().getHost());
        // The service runs in the foreground, and its notification can appear after "connected",
        // so this is a wait rather than an assert.
        CoreTestEnv.waitFor("notification", () -> shadowOf(OpenVpnService.getInstance()).getLastForegroundNotification() != null, 5000);
        String config = FileUtils.readString(new File(app.getCacheDir(), "client.conf").getPath(), "UTF-8");
        // The trailing space makes the match stop at the host, so a longer address starting with
        // the same text cannot pass.
        assertTrue(config.contains("remote " + node.getHost() + " "));
        assertTrue(config.contains("management-client"));
        assertTrue(config.contains("tun-mtu 1500"));
        CoreTestEnv.waitFor("traffic", () -> events.contains("traffic"), 10000);
        // the MTU check fetches the node's /test.conf and records the connection with the MTU it used
        CoreTestEnv.waitFor("connection record", () -> ApiServer.connReports().toString().contains("1500,\"conn_time\""), 15000);
    }

    @Test
    public void portsWithAnObscureKeyArePingedAndConnectedScrambled() throws Exception {
        startManager();
        // The telephony network country decides which country's list the API returns.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("cn"); // the API's list for CN has only scrambled ports
        new ServerListThread(app).setForceRefresh(true).run();
        ServerInfo server = NodeCache.availableServerModels.get(0);
        // The first port carries the key that must reach client.conf below.
        assertEquals("Qx7mE2vL", server.getServers().get(0).key);
        connect(VpnUtils.toVpnNode(server));

        String config = FileUtils.readString(new File(app.getCacheDir(), "client.conf").getPath(), "UTF-8");
        assertTrue(config, config.contains("scramble xormask Qx7mE2vL"));
    }

    @Test
    public void deadPortsFailOverToTheNextPortThenTheNextServer() throws Exception {
        startManager();
        // Taken from the list bundled with the app, because no forced fetch runs in this test.
        ServerInfo first = NodeCache.availableServerModels.get(0);
        ServerInfo second = NodeCache.availableServerModels.get(1);
        List<Port> dead = new ArrayList<>();
        // Two dead ports: the first failure moves to the second port ("next port"), and the second
        // failure moves to the next server.
        for (int i = 0; i < 2; i++) {
            DatagramSocket socket = new DatagramSocket(); // a port nothing answers on once closed
            dead.add(new SimplePort(first.name, "udp", socket.getLocalPort()));
            socket.close();
        }
        // Only the first server's ports are replaced; the second keeps its working ones.
        first.setServers(dead);
        // Waits for "connected" on the second server, not the first.
        connect(VpnUtils.toVpnNode(first), second.name);

        assertTrue(events.toString(), events.contains("next port " + dead.get(1).port));
        assertTrue(events.toString(), events.contains("next server " + second.name));
        assertTrue(events.contains("connected " + second.name));
        // The trailing comma stops a shorter port from matching a longer one. For example,
        // "port":1234, does not match a record with port 12345.
        final String deadRecord = "\"port\":" + dead.get(0).port + ",";
        CoreTestEnv.waitFor("failed connection record", () -> ApiServer.connReports().toString().contains(deadRecord), 10000);
        for (String record : ApiServer.connReports()) {
            if (record.contains(deadRecord)) {
                // Every record for the dead port must carry a negative connection time.
                assertTrue(record, record.contains("\"conn_time\":-"));
            }
        }
    }

    @Test
    public void stopDisconnects() throws Exception {
        startManager();
        VpnNode node = manager.getServerList().get(0);
        connect(node);
        manager.stop();
        CoreTestEnv.waitFor("disconnected", () -> events.contains("disconnected " + node.getHost()), 15000);
        // Checks that both the connected flag and the VPN thread have gone, not just the listener
        // event.
        assertFalse(OpenVpnService.isConnected());
        assertFalse(OpenVpnService.isVpnThreadRunning());
    }

    @Test
    public void noNetworkForFiveMinutesStopsTheTunnel() throws Exception {
        startManager();
        VpnNode node = manager.getServerList().get(0);
        connect(node);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored at the end.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast tells the app that connectivity changed; clearing the shadow's network
        // alone would not reach it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four minutes without a network is not yet enough, so no "status 0" may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(events.contains("status 0"));
        // The fifth minute reaches the five-minute limit (4 + 1), after which the tunnel must
        // stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        CoreTestEnv.waitFor("tunnel stopped", () -> events.contains("status 0"), 15000);

        shadowOf(cm).setActiveNetworkInfo(network);
    }

    @Test
    public void revokeDisconnects() throws Exception {
        startManager();
        VpnNode node = manager.getServerList().get(0);
        connect(node);
        // A revoked permission has to be asked for again, so the prepare result is set back.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Called directly, as the system does when another app takes over the VPN.
        OpenVpnService.getInstance().onRevoke();
        CoreTestEnv.waitFor("disconnected", () -> events.contains("disconnected " + node.getHost()), 15000);
    }

    @Test
    public void shuntedAppsThatAreInstalledStayOutOfTheTunnel() throws Exception {
        // Only these two apps are installed; com.example.gone in the config below is not.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.game", "com.example.game.Main"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.p2p", "com.example.p2p.Main"));
        AdTestSupport.remoteValue("vpn_shunt_config", "{\"ad_apps\": [\"com.example.gone\", \"com.example.game\"], "
                + "\"p2p_apps\": [\"com.example.gone\", \"com.example.p2p\"]}");
        // The list is static and outlives each test, so it is emptied first.
        ShadowVpnBuilder.disallowed.clear();
        try {
            startManager();
            connect(manager.getServerList().get(0));
        } finally {
            // Reset in finally so that later tests never see this shunt config.
            AdTestSupport.remoteValue("vpn_shunt_config", "");
        }
        List<String> installed = Arrays.asList("com.example.game", "com.example.p2p");
        // Only installed apps are checked. ShadowVpnBuilder refuses com.example.gone with
        // NameNotFoundException instead of recording it.
        assertTrue(ShadowVpnBuilder.disallowed.toString(), ShadowVpnBuilder.disallowed.containsAll(installed));
    }

    @Test
    public void anAppInstalledSoonAfterConnectingIsOpenedAndTheShuntedTunnelComesBack() throws Exception {
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter makes the game launchable, which the app needs in order to open it
        // after install.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        AdTestSupport.remoteValue("vpn_shunt_config", "{\"shunt_self\": true}");
        try {
            startManager();
            connect(manager.getServerList().get(0));
            events.clear();
            // Announces the game's install in the same way the system does for a newly added
            // package.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
            CoreTestEnv.waitFor("tunnel stopped", () -> events.contains("status 0"), 15000);
            // While the tunnel is down, the app opens the new game's launcher activity.
            assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
            // Any host counts here, since the reconnect may pick a different node.
            CoreTestEnv.waitFor("reconnected", () -> events.stream().anyMatch(e -> e.startsWith("connected ")), 40000);
        } finally {
            AdTestSupport.remoteValue("vpn_shunt_config", "");
        }
    }
}
