/*
 * Lists VPN servers in two tabs, free and VIP, and returns the one the user picks. onCreate builds
 * both tabs and opens the tab that holds the currently selected node. showNodes rebuilds the rows
 * from VpnManager on each tab switch and checks the row whose host matches the selected node.
 * selectNode either sends a user without an active session to the VIP screen or stores the choice
 * in AppPrefs and finishes with the node as the result.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.NodeCache;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.util.ToastUtil;
import free.vpn.unblock.proxy.vpn.master.pro.view.CheckableItemView;

import java.util.List;

public class ServerListActivity extends BaseActivity {
    @BindView(R.id.tab_layout)
    LinearLayout tabLayout;
    @BindView(R.id.server_list_layout)
    LinearLayout serverListLayout;
    @BindView(R.id.timeout_tips_tv)
    TextView timeoutTipsTv;

    private CheckableItemView freeTab;
    private CheckableItemView vipTab;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_server_list);
        // The tip shows only when the launching intent carries timeout=true; without the extra it
        // stays hidden.
        timeoutTipsTv.setVisibility(getIntent().getBooleanExtra("timeout", false) ? View.VISIBLE : View.GONE);

        freeTab = addTab(getString(R.string.tab_free), false);
        vipTab = addTab(getString(R.string.tab_vip), true);
        VpnNode selected = VpnManager.peekInstance().getSelectedNode();
        // Opens the VIP tab only for a selected VIP node; with no selection it opens the free tab.
        showNodes(selected != null && selected.isVip());
    }

    private CheckableItemView addTab(CharSequence title, final boolean vip) {
        CheckableItemView tab = new CheckableItemView(context, title, false);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showNodes(vip);
            }
        });
        // Width 0 with weight 1 splits the tab row evenly between the two tabs.
        tabLayout.addView(tab, new LinearLayout.LayoutParams(0, rowHeight(), 1f));
        return tab;
    }

    private int rowHeight() {
        return getResources().getDimensionPixelSize(R.dimen.server_tab_height);
    }

    private void showNodes(boolean vip) {
        // Both tabs are set on each call, so exactly one of them shows as checked.
        freeTab.setChecked(!vip);
        vipTab.setChecked(vip);
        VpnManager vpnManager = VpnManager.peekInstance();
        List<VpnNode> nodes = vip ? vpnManager.getVipNodes(true) : vpnManager.getFreeNodes(true);
        VpnNode selected = vpnManager.getSelectedNode();
        // Old rows are removed before the null check, so a null list leaves the screen empty.
        serverListLayout.removeAllViews();
        if (nodes == null) {
            return;
        }
        for (final VpnNode node : nodes) {
            CheckableItemView row = new CheckableItemView(context, node.getCity() + ", " + node.getCountry(), true);
            // Rows match the selection by host, not by object identity; with no selected node, no
            // row is checked.
            row.setChecked(selected != null && node.getHost().equals(selected.getHost()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    selectNode(node);
                }
            });
            serverListLayout.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight()));
        }
    }

    private void selectNode(VpnNode node) {
        if (node.isVip() && !NodeCache.isSessionActive()) {
            // VIP servers stay VIP: lead the user to the VIP screen instead.
            ToastUtil.getInstance().showToast(context, R.string.server_vip_only);
            startActivity(new Intent(context, VipPurchaseActivity.class).putExtra("from", "server_list"));
            return;
        }
        AppPrefs prefs = AppPrefs.getInstance();
        // The country code is saved both as the checked country and as the flag, and the area
        // holds the city; DeviceUtil.getVpnNode later reads the country and area back to find the
        // node.
        prefs.setCheckedCountry(node.getCountryCode());
        prefs.setCheckedArea(node.getCity());
        prefs.setCheckedFlag(node.getCountryCode());
        prefs.setKeyCheckedServer(node.isVip());
        setResult(RESULT_OK, new Intent().putExtra("selected_node", node));
        finish();
    }

    @Override public int getLayoutId() {
        return R.layout.activity_server_list;
    }
}
