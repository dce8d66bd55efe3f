/*
 * Picks the VIP server endpoint from the configured app type. Type 103 gets DefaultEndpoint and
 * 104 gets PurchaseV2Endpoint; any other type throws AppTypeNotFoundException naming it, which
 * callers must handle.
 */
package co.mellevel.lib.vip.manager;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.stat.AppTypeConfig;
import co.mellevel.lib.vip.endpoint.DefaultEndpoint;
import co.mellevel.lib.vip.endpoint.PurchaseV2Endpoint;
import co.mellevel.lib.vip.handler.VipActionHandler;

/**
 * The VIP server API of the app type (the same types as {@code helper.AppTypeHelper}).
 */
public class VipFactory {
    /**
     * A new endpoint object is made on every call.
     */
    public static VipActionHandler create() throws AppTypeNotFoundException {
        int type = AppTypeConfig.getInstance().getAppType();
        switch (type) {
            case 103:
                return new DefaultEndpoint();
            case 104:
                return new PurchaseV2Endpoint();
            default:
                throw new AppTypeNotFoundException("unknown app type " + type);
        }
    }
}
