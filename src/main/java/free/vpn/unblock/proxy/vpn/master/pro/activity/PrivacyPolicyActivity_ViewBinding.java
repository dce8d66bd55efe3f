/*
 * ButterKnife binding for PrivacyPolicyActivity: the constructor finds the required text view in
 * source and assigns it to privacyPolicyTv, and unbind clears that field.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class PrivacyPolicyActivity_ViewBinding implements Unbinder {
  private PrivacyPolicyActivity target;

  @UiThread
  public PrivacyPolicyActivity_ViewBinding(PrivacyPolicyActivity target, View source) {
    this.target = target;

    target.privacyPolicyTv = Utils.findRequiredViewAsType(source, R.id.privacy_policy_tv, "field 'privacyPolicyTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyPolicyActivity target = this.target;
    // A second unbind throws, because the first one nulls target before clearing the field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.privacyPolicyTv = null;
  }
}
