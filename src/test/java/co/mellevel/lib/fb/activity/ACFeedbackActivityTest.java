/*
 * Opens the feedback screen with intent extras and checks its FAQ list, its problem form and the
 * two ways feedback leaves the app. The first test covers the FAQ content, the default problem
 * chosen from an extra, expanding a row on click, and the contact link that opens a page to copy
 * the mail from. The second test chooses a problem, types a detail, scrolls the form so rows are
 * reused, and sends it: a missing required email is refused, and then the JSON body reaches
 * ApiServer. The helper formRow scrolls a row into view and waits so its view holder and expand
 * animation are laid out.
 */
package co.mellevel.lib.fb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FaqAdapter;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import standin.ApiServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ACFeedbackActivityTest {

    @Before
    public void setUp() {
        // Sets up RemoteConfigManager with the application before any activity is built.
        RemoteConfigManager.getInstance(RuntimeEnvironment.getApplication(), 0);
    }

    private ACFeedbackActivity open(Intent intent) {
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the view holder for a form position; the 500 ms idle lets scrolling and the expand
     * animation settle so heights can be checked.
     */
    private RecyclerView.ViewHolder formRow(ACFeedbackActivity activity, int position) {
        RecyclerView form = activity.findViewById(R.id.rv_feedback);
        form.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return form.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsFaqAndFormWithDefaultItemChosen() {
        // default_expand_item matches the text of the problem at form position 3, which is
        // asserted as chosen below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class)
                .putExtra("user_id", 7)
                .putExtra("default_expand_item", "Can't become VIP after payment.")
                .putExtra("fb_source", 9);
        ACFeedbackActivity activity = open(intent);

        ExpandableListView faq = activity.findViewById(R.id.elv_faq);
        assertEquals(3, faq.getExpandableListAdapter().getGroupCount());
        assertEquals("Why can't I connect?", faq.getExpandableListAdapter().getGroup(0));
        faq.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView answer = faq.findViewById(R.id.tv_faq_answer);
        assertTrue(answer.getText().toString().startsWith("Check your network"));
        assertEquals(0, new FaqAdapter(activity, "xx").getGroupCount());    // a language the FAQ lacks

        RecyclerView form = activity.findViewById(R.id.rv_feedback);
        assertEquals(7, form.getAdapter().getItemCount()); // header, 5 problems, footer
        RecyclerView.ViewHolder vip = formRow(activity, 3);
        assertTrue(((CheckBox) vip.itemView.findViewById(R.id.cb_question)).isChecked());
        // A chosen row has its detail area expanded, so its height is above zero; an unchosen
        // row's area has height 0.
        assertTrue(vip.itemView.findViewById(R.id.layout_expand).getHeight() > 0);
        RecyclerView.ViewHolder slow = formRow(activity, 2);
        assertFalse(((CheckBox) slow.itemView.findViewById(R.id.cb_question)).isChecked());
        assertEquals(0, slow.itemView.findViewById(R.id.layout_expand).getHeight());
        // Clicking an unchosen row both checks it and expands its detail area after the animation.
        slow.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(((CheckBox) slow.itemView.findViewById(R.id.cb_question)).isChecked());
        assertTrue(slow.itemView.findViewById(R.id.layout_expand).getHeight() > 0);

        // "contact us" with no mail app: the page to copy the mail from
        formRow(activity, 6).itemView.findViewById(R.id.tv_contact_us).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACSendMailActivity.class.getName(), mail.getComponent().getClassName());
        ACSendMailActivity mailPage = Robolectric.buildActivity(ACSendMailActivity.class, mail).setup().get();
        assertEquals("feedback@example.com", ((TextView) mailPage.findViewById(R.id.tv_mail_address)).getText().toString());
        // The mail body carries the user id from the intent extras.
        assertTrue(((TextView) mailPage.findViewById(R.id.tv_mail_content)).getText().toString().contains("user_id: 7"));
    }

    @Test
    public void sendsTheFormToTheFeedbackEndpointOnceTheRequiredEmailIsGiven() throws Exception {
        // Starts the local services the form posts to; the count taken next is a baseline, since
        // ApiServer may already hold posts from earlier tests.
        StandIns.start();
        int received = ApiServer.feedbacks().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class)
                .putExtra("user_id", 7)
                .putExtra("token", "t0k")
                .putExtra("email_required", true);
        ACFeedbackActivity activity = open(intent);
        RecyclerView.ViewHolder connect = formRow(activity, 1);
        connect.itemView.performClick();
        ((EditText) connect.itemView.findViewById(R.id.et_question_detail)).setText("Paris");
        // scrolled down and back: the rows below show their own (unchosen) state, not that of the row chosen above
        RecyclerView form = activity.findViewById(R.id.rv_feedback);
        // Smooth scrolls to rows 6, 3, 6 and 2, idling 2 s each so every scroll finishes and view
        // holders are recycled between rows, which is what would carry row 1's choice or text into
        // another row.
        for (int row : new int[] {6, 3, 6, 2}) {
            form.smoothScrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        RecyclerView.ViewHolder slow = form.findViewHolderForAdapterPosition(2);
        assertFalse(((CheckBox) slow.itemView.findViewById(R.id.cb_question)).isChecked());
        assertEquals("", ((EditText) slow.itemView.findViewById(R.id.et_question_detail)).getText().toString());
        EditText email = formRow(activity, 6).itemView.findViewById(R.id.et_email);
        assertEquals(activity.getString(R.string.fb_text_required), email.getHint().toString());

        activity.findViewById(R.id.btn_fb_send).performClick();
        assertEquals(activity.getString(R.string.fb_text_required), ShadowToast.getTextOfLatestToast());
        // Sending without an email shows the required toast and keeps the screen open.
        assertFalse(activity.isFinishing());

        email.setText("me@example.com");
        // The email row is off screen at send time, so the address must be read from kept form
        // state, not from a visible view.
        formRow(activity, 1);    // the email row scrolled out of sight
        activity.findViewById(R.id.btn_fb_send).performClick();
        // The request completes off the main thread and posts back, so the loop idles the main
        // looper every 50 ms until the activity finishes, for up to 20 s.
        long deadline = System.currentTimeMillis() + 20000L;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.fb_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The new post is read at index received, the first one after the baseline.
        List<String> feedbacks = ApiServer.feedbacks();
        assertEquals(received + 1, feedbacks.size());
        JSONObject body = new JSONObject(feedbacks.get(received));
        assertEquals("me@example.com", body.getString("email"));
        assertEquals(7, body.getInt("user_id"));
        assertEquals("t0k", body.getString("token"));
        assertEquals(activity.getPackageName(), body.getString("app_package_name"));
        // Only the one chosen problem is sent, with its category and the typed detail.
        assertEquals(1, body.getJSONArray("questions").length());
        assertEquals("Can't connect", body.getJSONArray("questions").getJSONObject(0).getString("category"));
        assertEquals("Paris", body.getJSONArray("questions").getJSONObject(0).getString("detail"));
    }
}
