/*
 * Settings screen with one switch for the VPN notification. onCreate shows the stored preference,
 * which defaults to on. Each toggle saves the new value in VpnPreferences and tells OpenVpnService
 * to show or hide the notification at once.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnCheckedChanged;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnPreferences;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class SettingsActivity extends BaseActivity {
    @BindView(R.id.notification_switch)
    SwitchCompat notificationSwitch;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_settings);
        // OpenVpnService shows the traffic notification unless it was turned off.
        notificationSwitch.setChecked(VpnPreferences.getInstance().getNotificationStatus(true));
    }

    /**
     * Binding happens before onCreate sets the stored state, so that setChecked call also runs
     * this method whenever it changes the switch.
     */
    @OnCheckedChanged(R.id.notification_switch)
    public void onNotificationChanged(CompoundButton button, boolean checked) {
        VpnPreferences.getInstance().setNotificationStatus(checked);
        OpenVpnService.setNotificationVisible(context, checked);
    }

    @Override public int getLayoutId() {
        return R.layout.activity_settings;
    }
}
