/*
 * Receives the purchase list each time the billing side reports it.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseListener {
    void onPurchasesChanged(List<Purchase> purchases);
}
