/*
 * Screen that shows the privacy policy text in one text view. BaseActivity binds privacyPolicyTv
 * before onCreate sets its text.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class PrivacyPolicyActivity extends BaseActivity {
    @BindView(R.id.privacy_policy_tv)
    TextView privacyPolicyTv;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_privacy_policy);
        privacyPolicyTv.setText(R.string.privacy_policy_text);
    }

    @Override public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }
}
