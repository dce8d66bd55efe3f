package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.os.Bundle;

import co.mellevel.lib.rate.anim.RateLogger;
import co.mellevel.lib.rate.anim.RatePrefs;

/**
 * An invisible page started just under the store page, so it opens when the user comes back
 * from the store: it logs whether they stayed there long enough to rate (extra "back_seconds_limit") and closes.
 */
public class ACDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The limit defaults to 15 s.
        int backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 15);
        // Example: back 20 s after the store opened gives 20, which is not under 15, so the event
        // is logged as "slow".
        long seconds = (System.currentTimeMillis() - RatePrefs.getLong(this, "market_open_millis")) / 1000;
        RateLogger.log("back from market after " + seconds + "s");
        RateLogger.logEvent(this, "rate_back_from_market_", seconds < backSecondsLimit ? "fast" : "slow");
        // Closes at once without ever setting a layout.
        finish();
    }
}
