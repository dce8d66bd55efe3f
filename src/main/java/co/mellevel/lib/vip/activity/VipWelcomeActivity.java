package co.mellevel.lib.vip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.vip.R;

/**
 * Greets a user who has just become VIP; extra {@code free_vip} when the VIP time was given, not bought.
 */
public class VipWelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);
        // When the extra is missing, the welcome is for a bought VIP.
        boolean freeVip = getIntent().getBooleanExtra("free_vip", false);
        ((TextView) findViewById(R.id.vip_welcome_title)).setText(
                freeVip ? R.string.vip_welcome_free_title : R.string.vip_welcome_title);
        findViewById(R.id.vip_welcome_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
