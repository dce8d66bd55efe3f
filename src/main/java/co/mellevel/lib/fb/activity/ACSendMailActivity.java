/*
 * Shows the feedback address from the manifest meta-data "ac_fb_email" and a mail text built from
 * the debug info for the user_id extra (0 when absent). A tap on the copy button puts both on the
 * clipboard as one plain-text clip.
 */
package co.mellevel.lib.fb.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.util.DeviceInfo;

/**
 * Shown when no mail app can send the feedback: the address and the mail text to copy.
 */
public class ACSendMailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_send_mail);
        final String address = DeviceInfo.getMetaData(this, "ac_fb_email");
        // The debug info is filled into the ac_fb_format_email_content string resource as its
        // format argument.
        final String content = getString(R.string.ac_fb_format_email_content,
                DeviceInfo.getDebugInfo(this, getIntent().getIntExtra("user_id", 0)));
        ((TextView) findViewById(R.id.tv_mail_address)).setText(address);
        ((TextView) findViewById(R.id.tv_mail_content)).setText(content);
        findViewById(R.id.btn_copy_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Address and text go into one clip labelled "feedback", with the address on the
                // first line.
                clipboard.setPrimaryClip(ClipData.newPlainText("feedback", address + "\n" + content));
                Toast.makeText(ACSendMailActivity.this, R.string.fb_copied, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
