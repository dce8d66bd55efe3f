/*
 * Connects DisconnectFragment's annotated fields to views in its inflated layout and routes clicks
 * on the done and cancel views to onViewClicked. The constructor runs on the UI thread with the
 * fragment's root view. unbind reverses the binding once and clears the target.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;

public class DisconnectFragment_ViewBinding implements Unbinder {
  private DisconnectFragment target;

  /**
   * Held here so unbind can remove the click listeners after the target's fields are set to null.
   */
  private View disconnectDoneView;
  private View disconnectCancelView;

  @UiThread
  public DisconnectFragment_ViewBinding(final DisconnectFragment target, View source) {
    this.target = target;

    // findRequiredView throws if the id is missing from the layout, and the description string
    // names the field in that message.
    target.nativeAdView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.native_ad_view, "field 'nativeAdView'", NativeAdView.class);
    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.disconnect_done_tv, "field 'disconnectDoneTv' and method 'onViewClicked'");
    target.disconnectDoneTv = butterknife.internal.Utils.castView(view, R.id.disconnect_done_tv, "field 'disconnectDoneTv'", TextView.class);
    disconnectDoneView = view;
    // DebouncingOnClickListener ignores a second click that arrives before its posted reset runs,
    // so a quick double tap on Done does not stop the VPN twice.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.disconnect_cancel_tv, "field 'disconnectCancelTv' and method 'onViewClicked'");
    target.disconnectCancelTv = butterknife.internal.Utils.castView(view, R.id.disconnect_cancel_tv, "field 'disconnectCancelTv'", TextView.class);
    disconnectCancelView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.disconnectDialogView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.disconnect_dialog_view, "field 'disconnectDialogView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisconnectFragment target = this.target;
    // A second unbind throws instead of passing silently, because the first unbind sets target to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nativeAdView = null;
    target.disconnectDoneTv = null;
    target.disconnectCancelTv = null;
    target.disconnectDialogView = null;

    // Removing the listeners stops the views from holding the fragment through the anonymous
    // listener classes.
    disconnectDoneView.setOnClickListener(null);
    disconnectDoneView = null;
    disconnectCancelView.setOnClickListener(null);
    disconnectCancelView = null;
  }
}
