/*
 * Wraps a store BillingClient that reports to a single callback. It connects on construction,
 * queues queries made while the client is not ready, and replays them once setup answers OK, then
 * queries owned purchases. Purchases go to onPurchasesUpdated and consumes to onConsumeFinished.
 * handleError sorts failures into billing unavailable, console errors or a logged event.
 * connectionState, setupFinished and pendingRequests are shared between the request path and the
 * connection listener. After release, a request only queues and does not reconnect until reconnect
 * is called again.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.text.TextUtils;

import co.mellevel.lib.vip.manager.VipStatistics;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {
    /**
     * Held before the first setup answer and after release; otherwise the field keeps the last
     * code the connection listener reported.
     */
    public static final int STATE_NOT_CONNECTED = -100;

    private BillingClient billingClient;
    private BillingCallback callback;
    private int connectionState = STATE_NOT_CONNECTED;
    /**
     * True once setup has answered, whatever the code; executeRequest clears it when it starts a
     * reconnect, so requests made meanwhile only queue instead of opening another connection.
     */
    private boolean setupFinished;
    private List<Runnable> pendingRequests = new ArrayList<>();

    public interface BillingCallback {
        void onSetupFinished(int resultCode);

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingUnavailable();

        void onConsoleError(int ex);
    }

    public BillingHelper(Activity activity, BillingCallback callback) {
        this.callback = callback;
        // Statistics get their context here, so events logged before any helper exists are
        // dropped.
        VipStatistics.init(activity);
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        reconnect();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Ready once the billing service has answered the connection; a purchase launched while it is
     * unavailable then reports so.
     */
    public boolean isReady() {
        return setupFinished;
    }

    public void reconnect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connectionState = responseCode;
                setupFinished = true;
                // The callback hears every setup answer, failures included, before queued work
                // runs.
                callback.onSetupFinished(responseCode);
                // On a failed answer the queue is kept; the next request that finds the client not
                // ready reconnects, and the whole queue replays on the next OK.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Copied and cleared first, so a request that queues another while running
                    // does not alter the list being iterated, and no request runs twice.
                    List<Runnable> requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                    for (Runnable request : requests) {
                        request.run();
                    }
                    // Each successful connection also refreshes the owned purchases.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // setupFinished stays true, so the next request that finds the client not ready
                // starts a reconnect.
                connectionState = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
                callback.onSetupFinished(connectionState);
            }
        });
    }

    /**
     * Example: after a disconnect, a first query queues and reconnects, a second one sent before
     * the answer only queues, and both run in queue order on OK.
     */
    private void executeRequest(Runnable request) {
        if (billingClient.isReady()) {
            request.run();
        } else {
            pendingRequests.add(request);
            if (setupFinished) {
                setupFinished = false;
                reconnect();
            }
        }
    }

    public void queryPurchases() {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                // In-app first, then subscriptions, merged into one list; the first type that
                // fails reports its error and the callback gets no partial list.
                for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                    if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
                        handleError(result.getResponseCode());
                        return;
                    }
                    // A null list in an OK result counts as no purchases of that type.
                    if (result.getPurchasesList() != null) {
                        purchases.addAll(result.getPurchasesList());
                    }
                }
                callback.onPurchasesUpdated(purchases);
            }
        });
    }

    public void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                // The listener is answered asynchronously; while the connection keeps failing the
                // request stays queued and the listener is not called.
                billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /** Launches the purchase of the plan a sku type sells by default. */
    public void launchPurchase(Activity activity, String skuType, String fromWhere) {
        // Types other than subs and inapp leave the list empty.
        ArrayList<String> skuList = new ArrayList<>();
        if (BillingClient.SkuType.SUBS.equals(skuType)) {
            skuList.add("vpn_sub_month");
        } else if (BillingClient.SkuType.INAPP.equals(skuType)) {
            skuList.add("vpn_day_30");
        }
        launchPurchase(activity, skuType, skuList, fromWhere);
    }

    public void launchPurchase(Activity activity, String skuType, ArrayList<String> skuList, String fromWhere) {
        // Only the first sku is bought; an empty list gives a null sku.
        String sku = skuList.isEmpty() ? null : skuList.get(0);
        VipStatistics.logEventWithExtra("vip_purchase_launch", "from", fromWhere);
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        // Only a failed launch is handled here; the purchase outcome arrives later through
        // onPurchasesUpdated.
        int result = billingClient.launchBillingFlow(activity, params);
        if (result != BillingClient.BillingResponse.OK) {
            handleError(result);
        }
    }

    public void consumePurchase(String token) {
        // A null or empty token is ignored and no callback follows.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        billingClient.consumeAsync(token, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // Reports the token carried by the response together with its code.
                callback.onConsumeFinished(purchaseToken, responseCode);
            }
        });
    }

    public void release() {
        // Cleared first so no queued request runs on a connection that is being ended.
        pendingRequests.clear();
        billingClient.endConnection();
        connectionState = STATE_NOT_CONNECTED;
        setupFinished = false;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // The OK list goes to the callback as given; a user cancel is only logged, and every other
        // code goes through handleError.
        if (responseCode == BillingClient.BillingResponse.OK) {
            callback.onPurchasesUpdated(purchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            VipStatistics.logEventWithExtra("vip_purchase_cancel", "code", String.valueOf(responseCode));
        } else {
            handleError(responseCode);
        }
    }

    private void handleError(int responseCode) {
        // Disconnection and unavailability go to onBillingUnavailable; item, developer and generic
        // errors go to onConsoleError with the code; any other code is only logged.
        switch (responseCode) {
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                callback.onBillingUnavailable();
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
            case BillingClient.BillingResponse.ERROR:
                callback.onConsoleError(responseCode);
                break;
            default:
                VipStatistics.logEventWithExtra("vip_billing_error", "code", String.valueOf(responseCode));
                break;
        }
    }
}
