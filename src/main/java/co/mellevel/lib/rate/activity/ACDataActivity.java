package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.os.Bundle;

import co.mellevel.lib.rate.anim.RateLogger;

/**
 * An invisible page opened under the store page: when the user comes back from the store,
 * it logs whether they stayed there long enough to rate (extra "back_seconds_limit") and closes.
 */
public class ACDataActivity extends Activity {
    private long leftMillis = 0;
    private int backSecondsLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 15);
    }

    @Override
    protected void onPause() {
        super.onPause();
        leftMillis = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (leftMillis != 0) {
            long seconds = (System.currentTimeMillis() - leftMillis) / 1000;
            RateLogger.log("back from market after " + seconds + "s");
            RateLogger.logEvent(this, "rate_back_from_market_", seconds < backSecondsLimit ? "fast" : "slow");
            finish();
        }
    }
}
