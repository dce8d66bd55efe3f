/*
 * Like BaseEndpoint, but posts purchases to /v2/purchase/ and show opens nothing.
 */
package co.mellevel.lib.vip.endpoint;

import android.app.Activity;

public class PurchaseV2Endpoint extends BaseEndpoint {
    @Override
    public String getBuyPath() {
        return "/v2/purchase/";
    }

    @Override
    public void show(Activity activity) {
        // no-op
    }
}
