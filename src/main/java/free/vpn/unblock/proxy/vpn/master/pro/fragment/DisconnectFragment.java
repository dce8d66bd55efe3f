/*
 * Shows a confirmation dialog before the VPN is disconnected, with a native ad when one is ready.
 * onResume takes a ready ad unless NodeCache reports an active session, then binds it to
 * nativeAdView or hides that view. onStop asks the ad to reload while the VPN still reports
 * connected. The done button stops the VPN before the dialog is dismissed.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.utils.NodeCache;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;

public class DisconnectFragment extends BaseDialogFragment {

    @BindView(R.id.native_ad_view)
    NativeAdView nativeAdView;
    @BindView(R.id.disconnect_done_tv)
    TextView disconnectDoneTv;
    @BindView(R.id.disconnect_cancel_tv)
    TextView disconnectCancelTv;
    @BindView(R.id.disconnect_dialog_view)
    RelativeLayout disconnectDialogView;
    /**
     * Kept across onResume calls. When a session is active it is not fetched again, so the ad from
     * an earlier resume, or null, is shown.
     */
    private BaseAd vpnDisconnectAd;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title-less dialog; onStart then widens it to the display width.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // Takes the host activity's display width so the dialog spans the screen while its
            // height fits the content. The transparent background lets the layout's own background
            // show.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so neither the back key nor an outside touch closes it; it closes
            // through its buttons.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reloads only when the VPN still reports connected and an ad was taken in onResume.
        if (VpnManager.peekInstance().isConnected() && vpnDisconnectAd != null) {
            vpnDisconnectAd.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!NodeCache.isSessionActive()) {
            vpnDisconnectAd = AdDisplayer.getReadyAd(context, "vpn_disconnected");
        }

        if (vpnDisconnectAd == null) {
            // INVISIBLE rather than GONE keeps the ad's space in the layout, so the dialog's size
            // does not change.
            nativeAdView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.initViews(R.layout.layout_native_ad_view);
            // The cast assumes the ready ad for this placement is a NativeAdBase; any other BaseAd
            // subtype would throw ClassCastException.
            nativeAdView.bindAd("disconnect", (NativeAdBase) vpnDisconnectAd);
        }

    }

    @OnClick({R.id.disconnect_done_tv, R.id.disconnect_cancel_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.disconnect_done_tv:
                VpnManager.peekInstance().stop();
                // falls through: the dialog is dismissed after disconnecting
            case R.id.disconnect_cancel_tv:
                dismiss();
                break;
            default:
                break;
        }
    }
}
