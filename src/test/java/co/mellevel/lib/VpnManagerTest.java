package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.NodeCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnManagerTest {
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final VpnStateListener listener = new VpnStateListener() {
        public void onConnectStart() { events.add("prepared"); }
        public void onConnectError(int errorCode, String errorMsg) { events.add("error " + errorCode); }
        public boolean onNodeError(int port, String protocol) { events.add("next port " + protocol + ":" + port); return true; }
        public void onNodeSelected(VpnNode node) { events.add("connecting " + node.getHost()); }
        public void onNodeConnected(VpnNode node) { events.add("connected " + node.getHost()); }
        public void onNodeDisconnected(VpnNode node) { events.add("disconnected " + node.getHost()); }
        public void onTrafficUpdate(long outBytes, long inBytes) { events.add("traffic"); }
        public boolean onNodeTestRequired(VpnNode node) { events.add("next server " + node.getHost()); return true; }
        public void onIntentReceived(Intent data) { events.add("permission"); }
    };

    @Before
    public void setUp() throws Exception {
        app = CoreTestEnv.start();
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        final VpnManager manager = VpnManager.getInstance(app);
        co.mellevel.lib.receiver.VpnActivateReceiver.register(app, step -> events.add("step " + step));
        app.registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) { events.add("status " + i.getIntExtra("status", -1) + " " + i.getStringExtra("error")); }
        }, new android.content.IntentFilter(co.mellevel.lib.utils.BroadcastActions.getStatusBroadcastAction()), android.content.Context.RECEIVER_NOT_EXPORTED);
        manager.addListener(listener);
        CoreTestEnv.waitFor("server list", () -> events.contains("prepared"), 20000);
        System.out.println("NODES " + manager.getServerList() + " session " + NodeCache.currentSession);
        VpnNode node = manager.getServerList().get(0);
        manager.connect(node);
        CoreTestEnv.waitFor("permission", () -> events.contains("permission"), 5000);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        manager.connect(node);
        System.out.println("EV0 " + events); try { CoreTestEnv.waitFor("service start", () -> CoreTestEnv.runStartedService(app) != null, 5000); } finally { System.out.println("EV1 " + events + " valid=" + manager.isServerListValid() + " running=" + OpenVpnService.isVpnThreadRunning()); }
        try { CoreTestEnv.waitFor("connected", () -> events.contains("connected " + node.getHost()), 30000); } finally { System.out.println("EV2 " + events); }
        CoreTestEnv.waitFor("traffic", () -> events.contains("traffic"), 10000);
        System.out.println("EVENTS " + events);
        manager.stop();
        CoreTestEnv.waitFor("disconnected", () -> events.contains("disconnected " + node.getHost()), 15000);
        System.out.println("EVENTS " + events);
    }
}
