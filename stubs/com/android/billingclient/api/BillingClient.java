// Stand-in for Play Billing 1.x's BillingClient (com.android.billingclient:billing 1.x is not served with
// Purchase.getSku()): no Play Store behind it. It connects only when the Play Store package is installed,
// holds no product catalogue, and every purchase flow ends unpaid (user cancelled). Purchases are only
// those a test hands it through addOwnedPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String PLAY_STORE = "com.android.vending";
    /**
     * Static, so purchases added by a test are shared by every client instance and remain until
     * consumeAsync removes them.
     */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The only way a purchase comes into being here: a test's own call. */
    public static synchronized void addOwnedPurchase(String skuType, Purchase purchase) {
        ownedTypes.add(skuType);
        ownedPurchases.add(purchase);
    }

    /**
     * Only OK or BILLING_UNAVAILABLE ever arrives here. This stub never calls
     * onBillingServiceDisconnected, while the library calls it when its connection to the Play
     * service is lost.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
                    ready = true;
                    stateListener.onBillingSetupFinished(BillingResponse.OK);
                } catch (PackageManager.NameNotFoundException e) {
                    ready = false;
                    stateListener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
                }
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (TextUtils.isEmpty(params.getSku()) || !isSkuType(params.getSkuType())) {
            return BillingResponse.DEVELOPER_ERROR;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        if (!isSkuType(skuType)) {
            return new Purchase.PurchasesResult(BillingResponse.DEVELOPER_ERROR, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (int i = 0; i < ownedPurchases.size(); i++) {
                if (skuType.equals(ownedTypes.get(i))) {
                    list.add(ownedPurchases.get(i));
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : isSkuType(params.getSkuType()) ? BillingResponse.OK : BillingResponse.DEVELOPER_ERROR;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // no catalogue: no product is known here
                detailsListener.onSkuDetailsResponse(code, code == BillingResponse.OK ? new ArrayList<SkuDetails>() : null);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                Iterator<Purchase> it = ownedPurchases.iterator();
                for (int i = 0; it.hasNext(); i++) {
                    if (TextUtils.equals(it.next().getPurchaseToken(), purchaseToken)) {
                        it.remove();
                        ownedTypes.remove(i);
                        code = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int result = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    private static boolean isSkuType(String skuType) {
        return SkuType.INAPP.equals(skuType) || SkuType.SUBS.equals(skuType);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, while the library's build() throws
         * IllegalArgumentException for it.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
