/*
 * Builds the help screen from launch extras: an FAQ list in the device language and a feedback
 * list of one data-less entry of view type 0, one type-1 entry per category and a closing
 * data-less type-2 entry. The send button turns the checked type-1 entries into a questions array.
 * That array goes into the device info JSON together with user id, token, email and source, and is
 * posted on a background thread. The result comes back on the UI thread: success closes the
 * screen, and failure re-enables the button for another try.
 */
package co.mellevel.lib.fb.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FaqAdapter;
import co.mellevel.lib.fb.adapter.FeedbackAdapter;
import co.mellevel.lib.fb.other.FeedbackEntry;
import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.util.DeviceInfo;
import co.mellevel.lib.fb.util.HttpClient;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help and feedback: the FAQ list and the feedback form, which is posted to the
 * feedback endpoint named by the manifest meta-data "ac_fb_url".
 */
public class ACFeedbackActivity extends AppCompatActivity {
    /**
     * Handed to FeedbackAdapter; send() later scans these same entries for checked type-1 rows.
     */
    private ArrayList<FeedbackEntry<FeedbackItem>> entries = new ArrayList<>();
    private RecyclerView feedbackList;
    private View sendButton;
    private int userId;
    private String token;
    private boolean emailRequired;
    private int source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_feedback);
        userId = getIntent().getIntExtra("user_id", 0);
        token = getIntent().getStringExtra("token");
        emailRequired = getIntent().getBooleanExtra("email_required", false);
        source = getIntent().getIntExtra("fb_source", 0);

        // Only the language part of the locale is used, e.g. "de"; if the remote faq.json is
        // missing or has no key for it, the FAQ falls back to "en".
        String locale = Locale.getDefault().getLanguage();
        JSONObject faq = RemoteConfigManager.getConfigJson("faq.json");
        if (faq == null || !faq.has(locale)) {
            locale = "en";
        }
        ExpandableListView faqList = (ExpandableListView) findViewById(R.id.elv_faq);
        faqList.setAdapter(new FaqAdapter(this, locale));

        entries.add(new FeedbackEntry<FeedbackItem>(0, null));
        String[] categories = getResources().getStringArray(R.array.fb_categories);
        String[] hints = getResources().getStringArray(R.array.fb_hints);
        String defaultItem = getIntent().getStringExtra("default_expand_item");
        boolean found = false;
        // Reads hints[i] for each category, so fb_hints needs at least as many items as
        // fb_categories or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < categories.length; i++) {
            FeedbackItem item = new FeedbackItem(categories[i], hints[i]);
            // The category named by the default_expand_item extra gets status 9 (selected);
            // without the extra defaultItem is null and equals never matches.
            if (categories[i].equals(defaultItem)) {
                item.setStatus(9);
                found = true;
            }
            entries.add(new FeedbackEntry<>(1, item));
        }
        // A default item that matches no category still gets its own selected row with the generic
        // detail hint, inserted at index 1 right after the leading entry so it comes first.
        if (!TextUtils.isEmpty(defaultItem) && !found) {
            FeedbackItem item = new FeedbackItem(defaultItem, getString(R.string.fb_detail_hint));
            item.setStatus(9);
            entries.add(1, new FeedbackEntry<>(1, item));
        }
        entries.add(new FeedbackEntry<FeedbackItem>(2, null));

        // Options for the adapter; the email requirement given here is checked again in send().
        HashMap<String, Object> param = new HashMap<>();
        param.put("email_required", emailRequired);
        param.put("user_id", userId);
        feedbackList = (RecyclerView) findViewById(R.id.rv_feedback);
        feedbackList.setLayoutManager(new LinearLayoutManager(this));
        feedbackList.setAdapter(new FeedbackAdapter(this, entries, param));

        sendButton = findViewById(R.id.btn_fb_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String email = "";
        // The footer holder can be null, for example before the footer row is bound; the email
        // then stays empty.
        FeedbackAdapter.FooterHolder holder = ((FeedbackAdapter) feedbackList.getAdapter()).getFooterHolder();
        if (holder != null) {
            email = holder.emailInput.getText().toString().trim();
        }
        // With email_required set, a blank or whitespace-only email stops the send with a toast.
        if (emailRequired && TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.fb_text_required, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray questions = new JSONArray();
        for (FeedbackEntry<FeedbackItem> entry : entries) {
            // Only type-1 entries carry a FeedbackItem, so type 0 and type 2 are skipped before
            // getData() is called.
            if (entry.getViewType() == 1 && entry.isChecked()) {
                JSONObject question = new JSONObject();
                try {
                    question.put("category", entry.getData().getCategory());
                    // A missing detail is sent as an empty string so the field is always present.
                    question.put("detail", entry.getData().getDetail() == null ? "" : entry.getData().getDetail());
                } catch (Exception ignored) {
                }
                questions.put(question);
            }
        }
        // At least one category must be checked; otherwise nothing is posted.
        if (questions.length() == 0) {
            Toast.makeText(this, R.string.fb_select_question, Toast.LENGTH_SHORT).show();
            return;
        }

        // The device info object is the base of the request body; a failure while filling it ends
        // the send with only a printed stack trace.
        final JSONObject body;
        try {
            body = DeviceInfo.getDeviceInfo(this);
            body.put("user_id", userId);
            body.put("token", token == null ? "" : token);
            body.put("email", email);
            body.put("fb_source", source);
            body.put("questions", questions);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The endpoint comes from manifest meta-data and is read on the UI thread before the
        // worker starts.
        final String url = DeviceInfo.getMetaData(this, "ac_fb_url");
        // Disabled before the request so a second tap cannot post the same feedback twice; it is
        // enabled again only after a failure.
        sendButton.setEnabled(false);
        // The post runs off the main thread, where Android forbids network calls; sent becomes
        // true only if post returns without throwing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    HttpClient.getInstance().post(url, null, body);
                    sent = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = sent;
                // Toasts, finish() and the button must be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Toast.makeText(ACFeedbackActivity.this, R.string.fb_send_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(ACFeedbackActivity.this, R.string.fb_send_failed, Toast.LENGTH_SHORT).show();
                            sendButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }
}
