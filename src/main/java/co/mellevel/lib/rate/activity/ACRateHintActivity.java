package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import co.mellevel.lib.rate.R;

/**
 * A hint shown over the store page telling the user how to rate; a tap closes it.
 */
public class ACRateHintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);
        // Any tap on the hint's layout closes it, uncovering the store page beneath.
        findViewById(R.id.rate_hint_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
