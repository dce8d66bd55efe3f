/*
 * Shows a full-screen guide offering a VIP trial subscription. Creating it records in AppPrefs
 * that the guide was shown. The trial button opens a terms AlertDialog whose AGREE button starts a
 * subscription purchase through BillingAgent; both buttons log the choice with StatAgent. The
 * static VpnState.termsDialogOpen flag records whether the terms dialog is up, so onResume can
 * show it again. The close button forwards to the host activity's back handling.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.VpnState;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;

public class VipGuideFragment extends BaseDialogFragment {

    @BindView(R.id.close_iv)
    ImageView closeIv;
    @BindView(R.id.vip_trial_tv)
    TextView vipTrialTv;
    /**
     * The most recently created terms dialog. It is null until showTermsDialog first runs on this
     * instance, which is why onResume also checks the static flag.
     */
    AlertDialog purchaseDialog;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Recorded in onCreate, so the flag is set even if the user closes the guide at once.
        AppPrefs.getInstance().setShownVipGuide(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // show the terms dialog again if it was open and is not showing now
        if ((purchaseDialog == null || !purchaseDialog.isShowing()) && VpnState.termsDialogOpen) {
            showTermsDialog();
        }
    }

    @OnClick({R.id.close_iv, R.id.vip_trial_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                ((Activity) (context)).onBackPressed();
                break;
            case R.id.vip_trial_tv:
                showTermsDialog();
                break;
            default:
                break;
        }
    }

    private void showTermsDialog() {
        // Inflated with a null parent because the AlertDialog hosts the view; the layout's root
        // must be a TextView or the cast throws.
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.dialog_purchase_permission, null);
        tv.setText(buildPermissionText());
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ACCEPT TERMS");
        // This and setCanceledOnTouchOutside(false) below block the back key and outside taps. The
        // dialog therefore leaves through AGREE or CANCEL, and each clears
        // VpnState.termsDialogOpen.
        builder.setCancelable(false);
        builder.setView(tv);
        builder.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BillingAgent billingAgent = BillingAgent.getInstance(activity);
                billingAgent.startPurchase("subs", "vpn_sub_1month_trial", "vip_guide");
                // Cleared after the purchase starts; if starting it pauses this screen, the flag
                // is already false when onResume runs again, so the terms do not reopen.
                VpnState.termsDialogOpen = false;
                StatAgent.onEvent(context, "gmail_agreement", "agree");
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VpnState.termsDialogOpen = false;
                StatAgent.onEvent(context, "gmail_agreement", "disagree");
            }
        });
        purchaseDialog = builder.create();
        purchaseDialog.setCanceledOnTouchOutside(false);
        purchaseDialog.show();
        // Set after show. If the fragment is destroyed while the dialog is up, neither button has
        // run, so the flag stays true and onResume restores the dialog.
        VpnState.termsDialogOpen = true;
    }

    /**
     * Uses the same span layout as the privacy line: underline from "Privacy" to the end,
     * clickable last 14 characters and a dark tint over all. The purchase_permission string must
     * contain "Privacy" and be at least 14 characters long.
     */
    private SpannableString buildPermissionText() {
        String text = context.getString(R.string.purchase_permission);
        SpannableString spannableString = new SpannableString(text);

        int start = text.indexOf("Privacy");
        spannableString.setSpan(new UnderlineSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
            }
        }, text.length() - 14, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorBlack80)),
                0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
