/*
 * Tests the server picker that the main screen's location view opens. A shared helper waits for
 * the node session, forces a list refresh and returns the captured startActivityForResult request.
 * Each test builds ServerListActivity from that request. One test follows a free pick back to the
 * main screen; the other taps a VIP row.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.utils.NodeCache;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;

public class ServerListActivityTest extends AppTestBase {

    /**
     * Returns the captured request, whose intent is later passed back to receiveResult so the main
     * screen gets the result for this same request.
     */
    private ShadowActivity.IntentForResult openServerList(MainActivity main) {
        // the first start lists the bundled servers; the API's list (with its VIP servers) comes with a refresh
        waitFor(() -> NodeCache.currentSession != null && !ServerListThread.isRunning(), 20000);
        // run() executes the refresh on the test thread, so it has finished before the location
        // view is clicked.
        new ServerListThread(app).setForceRefresh(true).run();
        run(100);
        main.findViewById(R.id.server_location_tv).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals(ServerListActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    // The location opens the list; the picked free node is recorded and comes back to the main screen, which connects to it.
    @Test
    public void pickedNodeComesBackToTheMainScreen() {
        MainActivity main = launch(true);
        ShadowActivity.IntentForResult request = openServerList(main);
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, request.intent).setup().get();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.server_list_layout);
        // The first tab must show exactly one row per node from getFreeNodes(true).
        assertEquals(VpnManager.peekInstance().getFreeNodes(true).size(), rows.getChildCount());

        rows.getChildAt(0).performClick();
        // A free pick must finish the list with RESULT_OK and store the node's city and country
        // code in AppPrefs before returning.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        VpnNode node = result.getParcelableExtra("selected_node");
        assertFalse(node.isVip());
        assertEquals(node.getCity(), AppPrefs.getInstance().getCheckedArea());
        assertEquals(node.getCountryCode(), AppPrefs.getInstance().getCheckedCountry());

        // Hands the list's result back through the original request. The main screen must then
        // show the node's city and select a node with the same host.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        run(100);
        assertEquals(node.getCity(), ((TextView) main.findViewById(R.id.server_location_tv)).getText().toString());
        assertEquals(node.getHost(), VpnManager.peekInstance().getSelectedNode().getHost());
    }

    // VIP nodes stay VIP: a free user is led to the VIP screen and nothing is picked.
    @Test
    public void vipNodeLeadsFreeUserToVipScreen() {
        MainActivity main = launch(true);
        ServerListActivity list =
            Robolectric.buildActivity(ServerListActivity.class, openServerList(main).intent).setup().get();
        ((ViewGroup) list.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.server_list_layout);
        assertEquals(VpnManager.peekInstance().getVipNodes(true).size(), rows.getChildCount());

        rows.getChildAt(0).performClick();
        // The list stays open, VipPurchaseActivity is started, and the checked area stays empty.
        assertFalse(list.isFinishing());
        assertEquals(VipPurchaseActivity.class.getName(),
            shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppPrefs.getInstance().getCheckedArea());
    }
}
