/*
 * Like BaseEndpoint, but posts purchases to /purchase/ and show opens nothing.
 */
package co.mellevel.lib.vip.endpoint;

import android.app.Activity;

public class PurchaseEndpoint extends BaseEndpoint {
    @Override
    public String getBuyPath() {
        return "/purchase/";
    }

    @Override
    public void show(Activity activity) {
        // no-op
    }
}
