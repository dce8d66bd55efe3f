/*
 * ButterKnife binding for ServerListActivity: the constructor looks up the tab row, the server
 * list container and the timeout tip in source and assigns them to the activity. unbind sets those
 * three fields back to null.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class ServerListActivity_ViewBinding implements Unbinder {
  private ServerListActivity target;

  @UiThread
  public ServerListActivity_ViewBinding(ServerListActivity target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", LinearLayout.class);
    target.serverListLayout = Utils.findRequiredViewAsType(source, R.id.server_list_layout, "field 'serverListLayout'", LinearLayout.class);
    target.timeoutTipsTv = Utils.findRequiredViewAsType(source, R.id.timeout_tips_tv, "field 'timeoutTipsTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerListActivity target = this.target;
    // Unbinding a second time throws, since the first call clears target before the fields are
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.serverListLayout = null;
    target.timeoutTipsTv = null;
  }
}
