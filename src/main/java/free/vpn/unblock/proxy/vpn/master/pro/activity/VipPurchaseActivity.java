package free.vpn.unblock.proxy.vpn.master.pro.activity;

import co.mellevel.lib.vip.activity.VipMainActivity;

/** The app's VIP screen is the VIP library's. */
public class VipPurchaseActivity extends VipMainActivity {
}
