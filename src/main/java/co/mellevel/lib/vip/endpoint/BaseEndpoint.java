/*
 * Builds the URL for each VipAction. The app-list, buy and bonus actions append a path to the host
 * chosen by ServerHostManager, while the VPN ad action returns a fixed URL instead. Subclasses
 * change only the buy path by overriding getBuyPath. show opens VipWelcomeActivity with free_vip
 * set to false.
 */
package co.mellevel.lib.vip.endpoint;

import android.app.Activity;
import android.content.Intent;

import co.mellevel.lib.utils.ServerHostManager;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.handler.VipActionHandler;

public class BaseEndpoint implements VipActionHandler {
    @Override
    public String getLabel(VipAction vipAction) {
        // For example, BUY with a selected host h gives h followed by /v3/service/buy/. Any action
        // outside these cases returns the bare host.
        String result = ServerHostManager.selectServerHost();
        switch (vipAction) {
            case APP_LIST:
                result += getAppListPath();
                break;
            case BUY:
                result += getBuyPath();
                break;
            case BONUS:
                result += getBonusPath();
                break;
            case VPN_AD:
                result = getVpnAdUrl();
                break;
        }
        return result;
    }

    public String getBuyPath() {
        return "/v3/service/buy/";
    }

    public String getBonusPath() {
        return "/service/bonus/";
    }

    public String getAppListPath() {
        return "/query/support_apps/";
    }

    public String getVpnAdUrl() {
        return "http://promo.example/get_list";
    }

    @Override
    public void show(Activity activity) {
        Intent intent = new Intent(activity, VipWelcomeActivity.class);
        intent.putExtra("free_vip", false);
        activity.startActivity(intent);

    }
}
