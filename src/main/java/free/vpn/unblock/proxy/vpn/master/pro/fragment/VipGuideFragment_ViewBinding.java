/*
 * Binds VipGuideFragment's close and trial views to its closeIv and vipTrialTv fields and sends
 * debounced clicks on both to onViewClicked. unbind nulls those fields, detaches both listeners
 * and clears the target. It throws if called a second time.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class VipGuideFragment_ViewBinding implements Unbinder {
  private VipGuideFragment target;

  /**
   * Kept apart from the target's fields so the listeners can still be removed after those fields
   * are set to null.
   */
  private View closeView;
  private View trialView;

  @UiThread
  public VipGuideFragment_ViewBinding(final VipGuideFragment target, View source) {
    this.target = target;

    View view;
    // Throws if close_iv is absent; castView then throws if the view is not an ImageView, naming
    // the field in either message.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.close_iv, "field 'closeIv' and method 'onViewClicked'");
    target.closeIv = butterknife.internal.Utils.castView(view, R.id.close_iv, "field 'closeIv'", ImageView.class);
    closeView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.vip_trial_tv, "field 'vipTrialTv' and method 'onViewClicked'");
    target.vipTrialTv = butterknife.internal.Utils.castView(view, R.id.vip_trial_tv, "field 'vipTrialTv'", TextView.class);
    trialView = view;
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
    // The local copy lets the fields be cleared after this.target is set to null, which marks the
    // binding as used.
    VipGuideFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.closeIv = null;
    target.vipTrialTv = null;

    closeView.setOnClickListener(null);
    closeView = null;
    trialView.setOnClickListener(null);
    trialView = null;
  }
}
