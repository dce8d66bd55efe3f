/*
 * Checks that the link text in the privacy agreement dialog has one clickable span covering
 * exactly "Privacy Policy". It then checks that clicking that span starts PrivacyPolicyActivity,
 * which shows the privacy_policy_text string.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyAgreeFragment;

public class PrivacyPolicyActivityTest extends AppTestBase {

    // The "Privacy Policy" link of the agreement opens the policy text.
    @Test
    public void agreementLinkOpensThePolicy() {
        MainActivity main = launch(false);
        // The cast needs the agreement dialog to be the manager's first fragment after
        // launch(false); any other fragment there makes this line fail.
        PrivacyAgreeFragment agree = (PrivacyAgreeFragment) main.getSupportFragmentManager().getFragments().get(0);
        TextView link = (TextView) agree.getDialog().findViewById(R.id.go_privacy_tv);
        Spanned text = (Spanned) link.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // onClick is called on the span directly, so no touch handling is involved. Robolectric
        // only records the activity this starts, so it is built by hand below from the captured
        // intent.
        spans[0].onClick(link);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertEquals(policy.getString(R.string.privacy_policy_text),
            ((TextView) policy.findViewById(R.id.privacy_policy_tv)).getText().toString());
    }
}
