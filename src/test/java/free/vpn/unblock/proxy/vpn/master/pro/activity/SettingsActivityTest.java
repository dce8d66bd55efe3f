/*
 * Opens the settings screen through the drawer menu and checks that its notification switch starts
 * on. After one click, VpnPreferences must hold the status as off, and a newly built settings
 * activity must read it back as off.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.mellevel.lib.utils.VpnPreferences;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class SettingsActivityTest extends AppTestBase {

    // The drawer's settings item opens the screen; its one toggle turns the traffic notification off and stays off.
    @Test
    public void notificationToggleFromTheDrawer() {
        MainActivity main = launch(true);
        // performIdentifierAction runs the item's menu handling directly, without opening the
        // drawer.
        main.navigationView.getMenu().performIdentifierAction(R.id.item_setting, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CompoundButton toggle = (CompoundButton) settings.findViewById(R.id.notification_switch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(VpnPreferences.getInstance().getNotificationStatus(true));

        // A second activity from the same intent shows that the switch reads the saved preference
        // rather than state kept in the first instance.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.notification_switch)).isChecked());
    }
}
