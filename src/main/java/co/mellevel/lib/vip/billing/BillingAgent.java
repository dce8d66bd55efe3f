/*
 * Coordinates Google Play purchases for the VIP feature through one process-wide instance. It
 * keeps a stack of the activities that requested it, uses the most recently added one for dialogs,
 * toasts and preferences, and releases the BillingHelper once the stack is empty. A purchase
 * request made before the helper is ready is stored and replayed when setup reports 0. Purchase
 * updates go to the listeners, and each unprocessed purchase is then posted to the server by an
 * OrderVerifier thread, whose reply updates the session's subscription; non-subscription SKUs are
 * consumed afterwards. A transform dialog covers verification, and the unavailable and
 * charge-failed dialogs each close the others before they appear.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.Subscription;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.DebugLog;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.handler.VipActionHandler;
import co.mellevel.lib.vip.util.DeviceUtils;
import co.mellevel.lib.vip.manager.VipFactory;
import co.mellevel.lib.vip.manager.VipStatistics;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every activity in the stack is observed, so each one's ON_RESUME and ON_DESTROY reach this
 * single instance.
 */
public class BillingAgent implements LifecycleObserver {
    /**
     * Set back to null in onDestroy once the activity stack empties, so the next getInstance
     * builds a new agent with a new BillingHelper.
     */
    private static BillingAgent instance;
    /**
     * Set true by startPurchase and false on any observed ON_DESTROY. The show methods do nothing
     * while it is false, so dialogs appear only after a purchase has been started.
     */
    private boolean active = false;
    /**
     * The last list passed to onPurchasesUpdated. It is null until the first update, and listeners
     * added before then receive that null.
     */
    private List<Purchase> purchases;
    /**
     * A purchase request deferred because the helper was not ready. onSetupFinished replays it
     * only when pendingType and pendingSource are both non-empty.
     */
    private String pendingType, pendingSource, pendingSku;
    private BillingHelper billingHelper;
    private Dialog errorDialog;
    private AlertDialog unavailableDialog;
    private Dialog transformDialog;
    /**
     * Activities in the order they first called getInstance, each held at most once; the last
     * element is the one every dialog, toast and preference call uses.
     */
    private LinkedList<FragmentActivity> activities = new LinkedList<>();
    private List<PurchaseListener> purchaseListeners = new ArrayList<>();

    /**
     * Registers the creating activity the same way getInstance does, then binds the helper to that
     * first activity.
     */
    private BillingAgent(FragmentActivity activity) {
        BillingListener billingListener = new BillingListener();
        if (!activities.contains(activity)) {
            activities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        billingHelper = new BillingHelper(activity, billingListener);
    }

    /**
     * There is no synchronization here. A repeated call with an activity already in the stack
     * returns the instance without adding an observer again.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        if (!instance.activities.contains(activity)) {
            instance.activities.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }

        return instance;
    }

    /**
     * Null and duplicate listeners are ignored. A new listener is immediately given the current
     * purchase list, which may still be null.
     */
    public void addListener(PurchaseListener purchaseListener) {
        if (purchaseListener != null && !purchaseListeners.contains(purchaseListener)) {
            purchaseListeners.add(purchaseListener);
            purchaseListener.onPurchasesChanged(purchases);
        }
    }

    public void removeListener(PurchaseListener purchaseListener) {
        if (purchaseListener != null) {
            purchaseListeners.remove(purchaseListener);
        }
    }

    /**
     * Runs when any observed activity resumes. Purchases are re-queried only while the helper's
     * connection state is 0.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingHelper != null && billingHelper.getConnectionState() == 0)
            billingHelper.queryPurchases();

        if (!activities.isEmpty()) {
            // The newest tracked activity, not necessarily the one that resumed, is passed to
            // PurchaseResumeHandler.
            FragmentActivity activity = activities.getLast();
            PurchaseResumeHandler.checkPending(activity);
        }
    }

    /**
     * Any observed destroy clears active and pops the last activity from the stack. When the stack
     * becomes empty, the helper is released and the singleton reference is dropped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        active = false;
        FragmentActivity activity = activities.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }

        if (activities.isEmpty()) {
            if (billingHelper != null) {
                billingHelper.release();
            }
            // A later getInstance call therefore builds a new agent and a new helper.
            instance = null;
        }
    }

    public void queryPurchases() {
        if (billingHelper != null) {
            billingHelper.queryPurchases();
        }
    }

    /**
     * Forwards to the helper; when the helper is null the listener is never invoked.
     */
    public void querySkuDetails(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingHelper != null) {
            billingHelper.querySkuDetails(itemType, skuList, listener);
        }
    }

    /**
     * Reached from the verifier thread, so the work is posted to the UI thread. The other three
     * dialogs are closed first so that only the screen opened by the VipFactory handler remains. A
     * missing app type is only logged.
     */
    @SuppressLint("InflateParams")
    private void showVipResult() {
        if (activities.isEmpty())
            return;

        final Activity activity = activities.getLast();
        // Checked on the calling thread before posting, so nothing is queued for a finishing
        // activity or when no purchase was started.
        if (active && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissTransformDialog();
                    dismissErrorDialog();
                    dismissUnavailableDialog();

                    try {
                        VipFactory.create().show(activity);
                    } catch (AppTypeNotFoundException e) {
                        DebugLog.log(e);
                    }
                }
            });
        }
    }


    /**
     * Returns early if the dialog is already showing, no activity is tracked, the top activity is
     * finishing, or no purchase was started. The dialog is built lazily and kept until
     * dismissTransformDialog nulls it, so the next call rebuilds it against the then-current top
     * activity.
     */
    private void showTransformDialog() {
        // && binds tighter than ||, so this reads: the dialog is already showing, or the stack is
        // empty.
        if (transformDialog != null && transformDialog.isShowing() ||
                activities.isEmpty()) {
            return;
        }

        Activity activity = activities.getLast();
        if (activity.isFinishing() || !active)
            return;

        if (transformDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_dlg_transform, null);
            TextView message = (TextView) view.findViewById(R.id.vip_transform_message);
            TextView title = (TextView) view.findViewById(R.id.vip_transform_title);
            message.setText(activity.getString(R.string.transform_vip_msg));
            title.setText(activity.getString(R.string.transform_vip_title));
            builder.setView(view);
            transformDialog = builder.create();
            // Outside taps do not close it, but back still does because the dialog is cancelable.
            transformDialog.setCanceledOnTouchOutside(false);
        }

        // show can throw if the activity's window is gone; the error is swallowed so verification
        // carries on without the dialog.
        try {
            dismissUnavailableDialog();
            dismissErrorDialog();
            transformDialog.show();
        } catch (Exception e) {
            // no-op
        }

    }

    /**
     * Posted to the UI thread because the verifier thread calls this. transformDialog is nulled
     * only when it was showing.
     */
    private void dismissTransformDialog() {
        if (activities.isEmpty())
            return;

        activities.getLast().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transformDialog != null && transformDialog.isShowing()) {
                    try {
                        transformDialog.dismiss();
                    } catch (Exception e) {
                        // no-op
                    }
                    transformDialog = null;
                }
            }
        });
    }

    /**
     * Launches with no specific SKU through the helper overload that takes none, and logs the
     * click event even when the request is only deferred.
     */
    public void purchase(String skuType, String fromWhere) {
        startPurchase(skuType, null, fromWhere);
        VipStatistics.logEventWithExtra("vip_purchase_click", "type", skuType);
    }

    /**
     * active is set before anything else so that later dialogs for this purchase can appear. With
     * a ready helper the flow launches on the top activity, using a one-element SKU list when
     * skuId is given. Otherwise the request is saved and a not-ready toast is shown, and
     * onSetupFinished replays it after a setup result of 0.
     */
    public void startPurchase(String skuType, String skuId, String fromWhere) {
        if (activities.isEmpty())
            return;

        Activity activity = activities.getLast();
        active = true;

        if (billingHelper != null && billingHelper.isReady()) {
            if (TextUtils.isEmpty(skuId)) {
                billingHelper.launchPurchase(activity, skuType, fromWhere);
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(skuId);
                billingHelper.launchPurchase(activity, skuType, list, fromWhere);
            }

            // Clearing type and source is enough to stop onSetupFinished from replaying, because
            // it checks both.
            pendingType = null;
            pendingSource = null;
        } else {
            pendingType = skuType;
            pendingSource = fromWhere;
            pendingSku = skuId;
            Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every SKU except the two day packs counts as a subscription, so only those two are ever
     * consumed. For example, vpn_sub_month gives true and vpn_day_30 gives false; a null SKU also
     * gives true.
     */
    private static boolean isSubscriptionSku(String sku) {
        return !TextUtils.equals(sku, "vpn_day_30") && !TextUtils.equals(sku, "vpn_day_180");
    }

    /**
     * Receives BillingHelper callbacks. Handlers that need a context take the top activity and
     * stop when the stack is empty.
     */
    private class BillingListener implements BillingHelper.BillingCallback {

        /**
         * Closes the transform dialog first, because the unavailable dialog's retry button opens
         * it before reconnecting. It then stores in billing.prefs whether billing is available
         * (false only for code 3), shows the unavailable dialog for -1, and replays a deferred
         * purchase for 0.
         */
        @Override
        public void onSetupFinished(int resultCode) {
            dismissTransformDialog();

            if (activities.isEmpty()) {
                return;
            }

            final Activity activity = activities.getLast();
            // 3: billing service unavailable
            if (resultCode == 3) {
                Map<String, String> params = new HashMap<>();
                params.put("country", DeviceUtils.getCountryCode(activity));
                StatAgent.onEvent(activity, "vip_billing_service_unavailable", params);
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_billing_available", false).apply();
            } else {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_billing_available", true).apply();
            }

            if (resultCode == -1) {
                // show unavailable dialog
                showUnavailableDialog();
            }

            if (resultCode == 0 &&
                    !activity.isFinishing() &&
                    !TextUtils.isEmpty(pendingType) &&
                    !TextUtils.isEmpty(pendingSource)) {
                // The pending fields are cleared after the replay so that one stored request runs
                // at most once per setup result.
                startPurchase(pendingType, pendingSku, pendingSource);
                pendingType = null;
                pendingSource = null;
                pendingSku = null;
            }
        }

        /**
         * Only a result of 0 updates the local records, marking the token consume-finished and
         * removing it. Any other result leaves the records untouched.
         */
        @Override
        public void onConsumeFinished(String token, int result) {
            if (activities.isEmpty()) return;

            final Activity activity = activities.getLast();
            if (result == 0) {
                PurchaseRecords.markConsumeFinished(activity, token);
                PurchaseRecords.removePurchase(activity, token);
            }
        }

        /**
         * Publishes the list to every listener before the empty-stack check, so listeners hear
         * about updates even with no tracked activity. Each processed purchase then gets cleanup
         * only. Each other purchase is skipped while its time stamp is recent, and is otherwise
         * verified.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            BillingAgent.this.purchases = purchases;
            for (PurchaseListener listener : purchaseListeners) {
                listener.onPurchasesChanged(BillingAgent.this.purchases);
            }

            if (activities.isEmpty())
                return;

            Activity activity = activities.getLast();
            // Nothing more to do for a null or empty list; listeners have already received it.
            if (purchases == null || purchases.isEmpty())
                return;

            for (Purchase purchase : purchases) {
                if (PurchaseRecords.isProcessed(activity, purchase.getPurchaseToken())) {
                    // Processed one-time items are marked consumed and consumed again on each
                    // update in which they still appear.
                    if (!isSubscriptionSku(purchase.getSku())) {
                        // 补充删除一次性商品
                        PurchaseRecords.markConsumed(activity, purchase.getPurchaseToken());
                        billingHelper.consumePurchase(purchase.getPurchaseToken());
                    }

                    // Once a token is processed, any leftover pending mark for it is removed.
                    if (PurchaseRecords.isPending(activity, purchase.getPurchaseToken())) {
                        PurchaseRecords.clearPending(activity, purchase.getPurchaseToken());
                    }
                    continue;
                }

                // Reads the stamp written by the OrderVerifier constructor under the token as key.
                SharedPreferences preferences = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);

                // 0 when the token was never stamped. The elapsed time is then about the whole
                // epoch, so both age checks pass and verification starts.
                long startTime = preferences.getLong(purchase.getPurchaseToken(), 0);
                boolean isPending = PurchaseRecords.isPending(activity, purchase.getPurchaseToken());
                // skip orders that have been pending for at most two minutes
                if (isPending && System.currentTimeMillis() - startTime <= 2 * 60000) {
                    continue;
                }

                // skip without a ping record or when the order was stamped within the last minute
                if (!NodeCache.hasPingRecord() ||
                        ((System.currentTimeMillis() - startTime) <= 60000)) {
                    continue;
                }

                Map<String, String> p = new HashMap<>();
                p.put("country", DeviceUtils.getCountryCode(activity));
                // Logged every time a verifier is about to start, so a token that is still
                // unprocessed is counted again on a later update.
                StatAgent.onEvent(activity, "vip_purchase_success", p);

                // verify purchase data and consume purchase
                PurchaseRecords.markVerifying(activity, purchase.getPurchaseToken());
                // Shown before the thread starts so that it covers the network call; the verifier
                // closes it when it finishes.
                showTransformDialog();
                (new BillingAgent.OrderVerifier(activity, BillingAgent.this, purchase)).start();
            }
        }

        @Override
        public void onBillingUnavailable() {
            showUnavailableDialog();
        }


        /**
         * The dialog is closed and a toast shown only when a verification dialog is up. The error
         * code and country are logged in either case.
         */
        @Override
        public void onConsoleError(int ex) {
            if (activities.isEmpty())
                return;

            final Activity activity = activities.getLast();
            if (transformDialog != null && transformDialog.isShowing()) {
                dismissTransformDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            Map<String, String> params = new HashMap<>();
            params.put("error_code", String.valueOf(ex));
            params.put("country", DeviceUtils.getCountryCode(activity));
            StatAgent.onEvent(activity, "play_billing_console_error", params);
        }
    }

    /**
     * Background thread that posts one purchase to the buy endpoint. It holds the application
     * context and only a weak reference to the agent, so a discarded agent can be collected and
     * its UI steps are then skipped.
     */
    private static class OrderVerifier extends Thread {
        private Context appContext;
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;

        /**
         * Stamps the current time under the purchase token in billing.prefs. onPurchasesUpdated
         * compares against this stamp, so an update arriving within the next minute, or two if the
         * token is pending, does not start another verifier. The stamp is also renewed on each
         * retry.
         */
        OrderVerifier(Context context, BillingAgent agent, Purchase purchase) {
            appContext = context.getApplicationContext();
            agentRef = new WeakReference<>(agent);
            this.purchase = purchase;

            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(purchase.getPurchaseToken(), System.currentTimeMillis())
                    .apply();
        }

        /**
         * Sends a broadcast whose action string comes from DeviceUtils.getVipSdkName for
         * vip_order_verified.
         */
        private void notifyOrderVerified() {
            Intent intent = new Intent(DeviceUtils.getVipSdkName(appContext, "vip_order_verified"));
            appContext.sendBroadcast(intent);
        }

        @Override
        public void run() {
            super.run();

            VpnUtils.loadBackupServers();
            try {
                JSONObject request = new JSONObject();
                // Session fields are added only when a session exists; otherwise the request
                // carries only purchase and device data.
                if (NodeCache.currentSession != null) {
                    request.put("uid", NodeCache.currentSession.uid);
                    request.put("token", NodeCache.currentSession.token);
                    request.put("user_id", NodeCache.currentSession.userId);
                    request.put("google_account", VpnUtils.getGoogleAccountName(appContext));
                }
                // Maps each known SKU to a fixed service_type, with two SKUs sharing 1, and any
                // other SKU falls back to 2. A null SKU makes the switch throw, which ends in the
                // catch block.
                switch (purchase.getSku()) {
                    case "vpn_day_30":
                        request.put("service_type", 30);
                        break;
                    case "vpn_day_180":
                        request.put("service_type", 180);
                        break;
                    case "vpn_sub_month":
                        request.put("service_type", 1);
                        break;
                    case "vpn_sub_year":
                        request.put("service_type", 365);
                        break;
                    case "vpn_sub_year1":
                        request.put("service_type", 3);
                        break;
                    case "vpn_sub_month1":
                        request.put("service_type", 1);
                        break;
                    case "vpn_sub_1month_trial":
                        request.put("service_type", 100007);
                        break;
                    default:
                        request.put("service_type", 2);
                        break;
                }

                request.put("orderId", purchase.getOrderId());
                request.put("packageName", purchase.getPackageName());
                request.put("productId", purchase.getSku());
                request.put("purchaseTime", purchase.getPurchaseTime());
                request.put("purchaseToken", purchase.getPurchaseToken());
                request.put("data_signature", purchase.getSignature());
                request.put("app_version", DeviceUtils.getAppVersion(appContext));
                request.put("gms_version", DeviceUtils.getVersionName(appContext, "com.google.android.gms"));
                request.put("sys_version", DeviceUtils.getSystemVersion());
                request.put("isRoot", String.valueOf(DeviceUtils.isRooted()));
                request.put("country", DeviceUtils.getCountryCode(appContext));

                VpnManager vpnManager = VpnManager.peekInstance();
                boolean isVpnEstablished = vpnManager.isVpnRunning();
                request.put("vpn_connected", String.valueOf(isVpnEstablished));
                // vpn_country is sent only when the tunnel is running and a current server is
                // known.
                if (isVpnEstablished) {
                    ServerInfo currentServer = vpnManager.getCurrentServer();
                    if (currentServer != null) {
                        request.put("vpn_country", currentServer.countryName);
                    }
                }

                // The selected host plus the buy path of whichever VipActionHandler VipFactory
                // returns.
                String host = VipFactory.create().getLabel(VipActionHandler.VipAction.BUY);
                // A failed post or a reply that is not JSON throws and lands in the catch block,
                // which offers a retry.
                String result = JsonHttpClient.getInstance().postJson(host, request);
                JSONObject jsonObject = new JSONObject(result);
                PurchaseRecords.markPending(appContext, purchase.getPurchaseToken());
                PurchaseRecords.clearPending(appContext, purchase.getPurchaseToken());
                // getInt and getJSONObject throw when code or data are missing, which also routes
                // to the catch block.
                int code = jsonObject.getInt("code");
                // Read once after the network call. If the agent is gone by then, the result
                // screen, the consume and the dialog dismissal are skipped.
                BillingAgent agent = agentRef.get();
                JSONObject dataObj = jsonObject.getJSONObject("data");
                // Success needs code 0 or 2 and an expiry accepted by isExpiringLater. optLong
                // returns 0 when expire_time is absent, which falls in 1970 and so fails that
                // check.
                if ((code == 0 || code == 2) && dataObj != null && isExpiringLater(dataObj.optLong("expire_time"))) {
                    // The result screen and the change_ok event happen only while the session is
                    // not already active.
                    if (!NodeCache.isSessionActive()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("country", DeviceUtils.getCountryCode(appContext));
                        params.put("type", purchase.getSku());
                        StatAgent.onEvent(appContext, "vip_purchase_change_ok", params);
                        if (agent != null)
                            agent.showVipResult();
                    }

                    Subscription subscription = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), Subscription.class);
                    if (NodeCache.currentSession.userId == 0) {
                        NodeCache.currentSession.userId = dataObj.optInt("user_id");
                    }

                    if (NodeCache.currentSession != null) {
                        NodeCache.currentSession.setSubscription(subscription);
                    }
                    // The session is saved before the broadcast goes out, so the stored user info
                    // already holds the new subscription.
                    VpnUtils.saveUserInfo(appContext, NodeCache.currentSession);
                    notifyOrderVerified();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", DeviceUtils.getCountryCode(appContext));
                    params.put("type", purchase.getSku());
                    params.put("message", String.valueOf(code));
                    StatAgent.onEvent(appContext, "vip_purchase_change_fail", params);
                }

                // 如果是消耗品需要消耗掉
                if (!isSubscriptionSku(purchase.getSku())) {
                    // Runs after both the success and failure branches, so one-time items are
                    // marked consumed whatever the server answered. The consume request itself
                    // goes out only while the agent still exists.
                    PurchaseRecords.markConsumed(appContext, purchase.getPurchaseToken());
                    if (agent != null) {
                        agent.consumePurchase(purchase);
                    }
                }

                // Closed after both branches; the catch path instead closes it through
                // showChargeFailedDialog.
                if (agent != null) {
                    agent.dismissTransformDialog();
                }
            } catch (Exception e) {
                // Any exception offers the charge-failed dialog if the agent is still alive. That
                // dialog's retry starts a new verifier for the same purchase, and nothing is
                // consumed on this path.
                if (agentRef.get() != null) {
                    agentRef.get().showChargeFailedDialog(purchase);
                }
                Map<String, String> params = new HashMap<>();
                params.put("country", DeviceUtils.getCountryCode(appContext));
                params.put("type", purchase.getSku());
                StatAgent.onEvent(appContext, "vip_purchase_change_fail", params);
            }
        }

        /**
         * Compares calendar fields only, in the device's default time zone. It returns true when
         * the expiry falls in the current year and month and its day of month is at least today's.
         * With today being the 10th: an expiry on the 10th gives 10 + 1 > 10, true; one on the 9th
         * gives false; any date in another month gives false.
         */
        private boolean isExpiringLater(long expireTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(expireTime);
            int expireYear = calendar.get(Calendar.YEAR);
            int expireMonth = calendar.get(Calendar.MONTH);
            int expireDay = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return expireYear == year && expireMonth == month && expireDay + 1 > day;
        }
    }


    /**
     * Posted to the UI thread because the verifier calls it. The consume is skipped without notice
     * when the helper is not ready, even though the record is already marked consumed.
     */
    private void consumePurchase(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingHelper.isReady()) {
                    billingHelper.consumePurchase(purchase.getPurchaseToken());
                }
            }

        });
    }

    /**
     * Always nulls the field, so the next charge-failed dialog is built from scratch.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            try {
                errorDialog.dismiss();
            } catch (Exception e) {
                //ignore exception
            }
        }
        errorDialog = null;
    }

    /**
     * Nulls unavailableDialog only when it was showing; an instance that is not showing is kept
     * and shown again by showUnavailableDialog.
     */
    private void dismissUnavailableDialog() {
        if (unavailableDialog != null && unavailableDialog.isShowing()) {
            try {
                unavailableDialog.dismiss();
            } catch (Exception e) {
                // no-op
            }
            unavailableDialog = null;
        }
    }

    /**
     * Skipped when the dialog is already showing, no activity is tracked, no purchase was started,
     * or the top activity is finishing. The dialog is built once and reused. Retry opens the
     * transform dialog and asks the helper to reconnect; cancel only closes the dialog.
     */
    private void showUnavailableDialog() {
        if ((unavailableDialog != null && unavailableDialog.isShowing()) ||
                activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        if (unavailableDialog == null) {
            unavailableDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry does anything only while a helper exists.
                            if (billingHelper != null) {
                                showTransformDialog();
                                billingHelper.reconnect();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            unavailableDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissErrorDialog();
            dismissTransformDialog();
            unavailableDialog.show();
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Reached from the verifier thread after a failure, so the dialog is built on the UI thread.
     * Retry reopens the transform dialog and starts a new OrderVerifier for the same purchase. The
     * other button opens ACFeedbackActivity with the session ids and a prefilled feedback text.
     */
    private void showChargeFailedDialog(final Purchase purchase) {
        if (activities.isEmpty())
            return;

        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissTransformDialog();
                dismissErrorDialog();
                dismissUnavailableDialog();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // retry
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showTransformDialog();
                            (new BillingAgent.OrderVerifier(activity, BillingAgent.this, purchase)).start();
                        } else {
                            final String defaultFeedback = "Can't become VIP after payment.";
                            // The remote config's premium_plan_default_feedback replaces the
                            // default text whenever the config object exists.
                            JSONObject jsObj = RemoteConfigManager.getFirebaseConfig("premium_plan_feedback_config");
                            String feedbackText = defaultFeedback;
                            if (jsObj != null) {
                                feedbackText = jsObj.optString("premium_plan_default_feedback");
                            }

                            Intent it = new Intent(activity, ACFeedbackActivity.class);
                            // The user id and token are attached only when a session exists.
                            if (NodeCache.currentSession != null) {
                                it.putExtra("user_id", NodeCache.currentSession.userId);
                                it.putExtra("token", NodeCache.currentSession.token);
                            }
                            // The feedback extras are added only when the chosen text is
                            // non-empty.
                            if (!TextUtils.isEmpty(feedbackText)) {
                                it.putExtra("default_expand_item", feedbackText);
                                it.putExtra("fb_source", 9);
                            }
                            activity.startActivity(it);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.transform_error_title);
                builder.setMessage(R.string.error_charge_failed);
                builder.setPositiveButton(R.string.transform_retry, listener);
                builder.setNegativeButton(R.string.transform_feedback, listener);
                // show creates and displays the dialog in one step; keeping the result lets
                // dismissErrorDialog close it later.
                errorDialog = builder.show();
            }
        });
    }
}
