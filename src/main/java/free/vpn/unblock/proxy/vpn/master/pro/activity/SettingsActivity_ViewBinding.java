/*
 * ButterKnife binding for SettingsActivity: it finds the notification switch, stores it in the
 * activity, and forwards every checked change on it to onNotificationChanged. The view is also
 * kept in notificationView, so unbind can detach the listener after clearing the activity's field.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  private View notificationView;

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notification_switch, "field 'notificationSwitch' and method 'onNotificationChanged'");
    // castView checks that the found view is a SwitchCompat before it is assigned.
    target.notificationSwitch = Utils.castView(view, R.id.notification_switch, "field 'notificationSwitch'", SwitchCompat.class);
    notificationView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onNotificationChanged(p0, p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationSwitch = null;

    ((CompoundButton) notificationView).setOnCheckedChangeListener(null);
    notificationView = null;
  }
}
