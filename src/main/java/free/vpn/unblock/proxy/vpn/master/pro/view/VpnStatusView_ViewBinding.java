/*
 * Connects VpnStatusView's annotated fields to the views in its layout and sends clicks on four of
 * them to onViewClicked. The constructor looks up each id under source, checks its type and
 * assigns the field. A missing view or a wrong type throws at that point, with the field named in
 * the message. The four clickable views are also kept here so unbind can remove their listeners.
 * unbind nulls the target's fields and those listeners and may run only once.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class VpnStatusView_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; null marks the bindings as already cleared.
   */
  private VpnStatusView target;

  private View serverLocationView;

  private View earthView;

  private View connectView;

  private View buyVipEntranceView;

  @UiThread
  public VpnStatusView_ViewBinding(final VpnStatusView target, View source) {
    this.target = target;

    View view;
    // The description string only goes into the exception message if the id is not found.
    view = Utils.findRequiredView(source, R.id.server_location_tv, "field 'serverLocationTv' and method 'onViewClicked'");
    target.serverLocationTv = Utils.castView(view, R.id.server_location_tv, "field 'serverLocationTv'", TextView.class);
    serverLocationView = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one's reset, so
    // rapid repeated taps reach onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.earth_iv, "field 'earthIv' and method 'onViewClicked'");
    target.earthIv = Utils.castView(view, R.id.earth_iv, "field 'earthIv'", ImageView.class);
    earthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views without click handling only need a lookup with a type check.
    target.earthPendantIv = Utils.findRequiredViewAsType(source, R.id.earth_pendant_iv, "field 'earthPendantIv'", ImageView.class);
    target.shadowIv = Utils.findRequiredViewAsType(source, R.id.shadow_iv, "field 'shadowIv'", ImageView.class);
    target.topHelmetIv = Utils.findRequiredViewAsType(source, R.id.top_helmet_iv, "field 'topHelmetIv'", ImageView.class);
    target.leftHelmetIv = Utils.findRequiredViewAsType(source, R.id.left_helmet_iv, "field 'leftHelmetIv'", ImageView.class);
    target.rightHelmetIv = Utils.findRequiredViewAsType(source, R.id.right_helmet_iv, "field 'rightHelmetIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.connect_iv, "field 'connectIv' and method 'onViewClicked'");
    target.connectIv = Utils.castView(view, R.id.connect_iv, "field 'connectIv'", ImageView.class);
    connectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.eyeIv = Utils.findRequiredViewAsType(source, R.id.eye_iv, "field 'eyeIv'", ImageView.class);
    target.connectingProgress = Utils.findRequiredViewAsType(source, R.id.connecting_progress, "field 'connectingProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.buy_vip_entrance_layout, "field 'buyVipEntranceLayout' and method 'onViewClicked'");
    target.buyVipEntranceLayout = Utils.castView(view, R.id.buy_vip_entrance_layout, "field 'buyVipEntranceLayout'", FrameLayout.class);
    buyVipEntranceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.statusTipsTv = Utils.findRequiredViewAsType(source, R.id.status_tips_tv, "field 'statusTipsTv'", ImageView.class);
    target.connectedTipsTv = Utils.findRequiredViewAsType(source, R.id.connected_tips_tv, "field 'connectedTipsTv'", ImageView.class);
    target.connectedAdLayout = Utils.findRequiredViewAsType(source, R.id.connected_ad_layout, "field 'connectedAdLayout'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VpnStatusView target = this.target;
    // A second unbind call fails here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.serverLocationTv = null;
    target.earthIv = null;
    target.earthPendantIv = null;
    target.shadowIv = null;
    target.topHelmetIv = null;
    target.leftHelmetIv = null;
    target.rightHelmetIv = null;
    target.connectIv = null;
    target.eyeIv = null;
    target.connectingProgress = null;
    target.buyVipEntranceLayout = null;
    target.statusTipsTv = null;
    target.connectedTipsTv = null;
    target.connectedAdLayout = null;

    // Listeners are removed through the saved views, because the target's fields were already set
    // to null above.
    serverLocationView.setOnClickListener(null);
    serverLocationView = null;
    earthView.setOnClickListener(null);
    earthView = null;
    connectView.setOnClickListener(null);
    connectView = null;
    buyVipEntranceView.setOnClickListener(null);
    buyVipEntranceView = null;
  }
}
