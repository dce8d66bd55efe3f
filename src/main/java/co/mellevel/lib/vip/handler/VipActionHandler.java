/*
 * Contract for VIP actions: show on an activity, plus a label per action.
 */
package co.mellevel.lib.vip.handler;

import android.app.Activity;

public interface VipActionHandler {
    enum VipAction {
        BUY,
        BONUS,
        APP_LIST,
        VPN_AD
    }

    void show(Activity activity);

    String getLabel(VipAction action);
}
