/*
 * Interstitial variant of HomeAppAd that presents itself by opening HomeAdActivity for its
 * placement, inheriting its other behaviour.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.HomeAppAd;

public class HomeInterstitialAd extends HomeAppAd {

    public HomeInterstitialAd(Context context, String placementAction) {
        super(context, placementAction);
    }

    @Override
    public String getAdType() {
        return "full_home";
    }

    @Override
    public boolean show() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        // The activity receives the placement under the "ad_placement" extra.
        intent.putExtra("ad_placement", getPlacement());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
