package co.mellevel.lib.vip.billing;

import android.support.v4.app.FragmentActivity;

/**
 * Back on screen: a purchase whose verification was left in flight (the app went away meanwhile) is
 * looked up again, so that it gets verified.
 */
public class PurchaseResumeHandler {
    /**
     * The store is queried only while some token is still marked pending.
     */
    public static void checkPending(FragmentActivity activity) {
        if (PurchaseRecords.hasPending(activity)) {
            BillingAgent.getInstance(activity).queryPurchases();
        }
    }
}
