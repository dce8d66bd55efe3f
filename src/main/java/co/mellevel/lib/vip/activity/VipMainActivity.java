/*
 * Shows the VIP plans, prices them from the store, starts a purchase when one is tapped and greys
 * out plans already owned. Three parallel arrays tie each plan view to a sku. The first
 * SUB_SKUS.length entries of PLAN_IDS are subscriptions and the rest are in-app items, each in the
 * order of its sku array; both the click wiring and findPlan rely on that layout. The activity
 * adds itself to the billing agent in onCreate and removes itself in onDestroy. Prices arrive
 * asynchronously through priceListener, and owned plans through onPurchasesChanged.
 */
package co.mellevel.lib.vip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseListener;
import co.mellevel.lib.vip.fragment.VipAdFragment;
import co.mellevel.lib.vip.manager.VipStatistics;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

/**
 * The VIP screen: the plans on sale, a purchase started from one of them, and the ad panel that
 * gives way to the trial offer when no ad comes.
 */
public class VipMainActivity extends AppCompatActivity implements PurchaseListener {
    /**
     * Index i here pairs with PLAN_IDS[i], so a new subscription needs its view id inserted at the
     * same position in PLAN_IDS.
     */
    private static final String[] SUB_SKUS = {"vpn_sub_month", "vpn_sub_year", "vpn_sub_1month_trial"};
    private static final String[] INAPP_SKUS = {"vpn_day_30", "vpn_day_180"};
    /**
     * Its length must equal SUB_SKUS.length plus INAPP_SKUS.length, or the index arithmetic in
     * onCreate and findPlan reads past INAPP_SKUS.
     */
    private static final int[] PLAN_IDS = {R.id.vip_plan_month, R.id.vip_plan_year, R.id.vip_trial_offer,
            R.id.vip_plan_day_30, R.id.vip_plan_day_180};

    private BillingAgent billingAgent;
    private VipAdFragment adFragment;
    /**
     * Source of the screen, sent with each purchase launch and with the page and trial-offer
     * events.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main);
        from = getIntent().getStringExtra("from");
        // A missing or empty extra becomes "unknown", so events never carry an empty source.
        if (TextUtils.isEmpty(from)) {
            from = "unknown";
        }

        billingAgent = BillingAgent.getInstance(this);
        for (int i = 0; i < PLAN_IDS.length; i++) {
            // Example: i = 3 is past the three subscriptions, so it takes INAPP_SKUS[0],
            // "vpn_day_30", bought with type "inapp"; subs and sku are final per-iteration copies
            // captured by each listener.
            final boolean subs = i < SUB_SKUS.length;
            final String sku = subs ? SUB_SKUS[i] : INAPP_SKUS[i - SUB_SKUS.length];
            findViewById(PLAN_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    billingAgent.startPurchase(subs ? "subs" : "inapp", sku, from);
                }
            });
        }
        // Paired with removeListener in onDestroy.
        billingAgent.addListener(this);
        billingAgent.querySkuDetails("subs", Arrays.asList(SUB_SKUS), priceListener);
        billingAgent.querySkuDetails("inapp", Arrays.asList(INAPP_SKUS), priceListener);

        // The ad placement name depends on whether the VPN is running at the moment the screen is
        // created.
        new AdDisplayer.Builder(this).setPlacement(VpnManager.peekInstance().isVpnRunning()
                ? "vpn_vip_connected" : "vpn_vip_disconnected").build().show();
        // On recreation the fragment manager has already restored the panel, so adding it again
        // would stack a second one; the restored one is looked up instead.
        if (savedInstanceState == null) {
            adFragment = new VipAdFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.vip_ad_container, adFragment).commit();
        } else {
            adFragment = (VipAdFragment) getSupportFragmentManager().findFragmentById(R.id.vip_ad_container);
        }
        VipStatistics.logEventWithExtra("vip_page_show", "from", from);
    }

    private SkuDetailsResponseListener priceListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // Any response code other than 0, a null list or a screen already finishing leaves the
            // labels unchanged.
            if (responseCode != 0 || skuDetailsList == null || isFinishing()) {
                return;
            }
            for (SkuDetails details : skuDetailsList) {
                TextView plan = findPlan(details.getSku());
                if (plan != null) {
                    // The price is appended to the label's current text through the vip_plan_price
                    // format, so the label must already hold the plan name.
                    plan.setText(getString(R.string.vip_plan_price, plan.getText(), details.getPrice()));
                }
            }
        }
    };

    /**
     * Maps a sku back to its plan view by the same index rule as onCreate; a sku in neither array
     * gives null, which callers skip.
     */
    private TextView findPlan(String sku) {
        for (int i = 0; i < PLAN_IDS.length; i++) {
            String planSku = i < SUB_SKUS.length ? SUB_SKUS[i] : INAPP_SKUS[i - SUB_SKUS.length];
            if (planSku.equals(sku)) {
                return (TextView) findViewById(PLAN_IDS[i]);
            }
        }
        return null;
    }

    /** A plan already owned is not sold again. */
    @Override
    public void onPurchasesChanged(List<Purchase> purchases) {
        // Every plan is enabled first, so a plan missing from the new list becomes purchasable
        // again; a null list leaves all of them enabled.
        for (int id : PLAN_IDS) {
            findViewById(id).setEnabled(true);
        }
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            TextView plan = findPlan(purchase.getSku());
            if (plan != null) {
                plan.setEnabled(false);
            }
        }
    }

    /** No ad came for the panel: offer the free trial in its place. */
    public void showTrialOffer() {
        // The fragment's view is null before it is created or after it is torn down, and hiding is
        // skipped then.
        if (adFragment != null && adFragment.getView() != null) {
            adFragment.setAdHidden(true);
        }
        // The trial plan is already wired as a purchase button in onCreate; here it only becomes
        // visible.
        findViewById(R.id.vip_trial_offer).setVisibility(View.VISIBLE);
        VipStatistics.logEventWithExtra("vip_trial_offer_show", "from", from);
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity so later purchase changes are not delivered to a destroyed
        // screen.
        billingAgent.removeListener(this);
        super.onDestroy();
    }
}
