/*
 * Routes clicks on the agree view in PrivacyAgreeFragment's layout to its onViewClicked through a
 * debouncing listener; no fields are bound. unbind clears the target and detaches the listener,
 * and throws if called twice.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class PrivacyAgreeFragment_ViewBinding implements Unbinder {
  private PrivacyAgreeFragment target;

  private View agreeView;

  @UiThread
  public PrivacyAgreeFragment_ViewBinding(final PrivacyAgreeFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the agree view is missing from the layout, naming the click method in the message.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.agree_privacy_tv, "method 'onViewClicked'");
    agreeView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    agreeView.setOnClickListener(null);
    agreeView = null;
  }
}
