/*
 * Shows a full-screen dialog asking the user to accept the privacy policy. Tapping agree stores
 * the consent in VpnPreferences and dismisses the dialog. The back key is intercepted: one press
 * shows a toast, and a second within 1.5 s finishes the activity and kills the process. onResume
 * also rebuilds a policy line whose trailing part opens PrivacyPolicyActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.OnClick;

import co.mellevel.lib.utils.VpnPreferences;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;
import free.vpn.unblock.proxy.vpn.master.pro.util.ToastUtil;

public class PrivacyAgreeFragment extends BaseDialogFragment {
    /**
     * Epoch milliseconds of the last back press that showed the exit toast. Zero means there has
     * been none yet, so the first press is always far more than 1500 ms after it.
     */
    private long lastBackPressTime = 0L;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_privacy_agree;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a non-dialog Holo theme lays the dialog out to cover the activity.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @OnClick(R.id.agree_privacy_tv)
    public void onViewClicked(View view) {
        if (view.getId() == R.id.agree_privacy_tv) {
            // Consent is saved before dismissing; this is the only place in the class that sets
            // it.
            VpnPreferences.getInstance().setPrivacyAgreed(true);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupPrivacyText();
        // The key listener is set on every resume and replaces the previous one; getDialog is null
        // when the fragment is not shown as a dialog.
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean isHandle = false;
                    // Only the key-down event counts, so the key-up of a single press is not taken
                    // as a second press.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        isHandle = true;
                        // a second back press within 1.5 s closes the app
                        if (System.currentTimeMillis() - lastBackPressTime < 1500L) {
                            // Example: a press at 10000 ms shows the toast and stores 10000. A
                            // press at 11200 gives 1200 < 1500 and exits. A press at 12000 instead
                            // gives 2000, so the toast shows again and the window restarts.
                            activity.finish();
                            // Finishing the activity alone would leave the process running;
                            // killProcess ends it at once.
                            Process.killProcess(Process.myPid());
                        } else {
                            ToastUtil.getInstance().showToast(context, "Click again to exit!");
                            lastBackPressTime = System.currentTimeMillis();
                        }
                    }
                    return isHandle;
                }
            });
        }
    }

    /**
     * Underlines the text from "Privacy" to the end, makes the last 14 characters clickable and
     * tints the whole string. The string resource must contain "Privacy" and be at least 14
     * characters long, or setSpan rejects a negative start. Example: a length of 40 gives a click
     * range of 26 to 40.
     */
    private void setupPrivacyText() {
        String text = context.getString(R.string.privacy_policy_line);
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
                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.white_80)),
                0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // rootView is available because onResume runs after onCreateView. LinkMovementMethod lets
        // the ClickableSpan receive taps.
        TextView linkTv = (TextView) rootView.findViewById(R.id.go_privacy_tv);
        linkTv.setMovementMethod(LinkMovementMethod.getInstance());
        linkTv.setText(spannableString);
    }
}
