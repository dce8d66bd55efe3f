/*
 * RecyclerView adapter for a feedback form made of a header row, question rows with a checkbox and
 * an expandable detail input, and a footer with an email field and a "contact us" link. Each row's
 * type comes from its entry's getViewType: 0 is the header, 1 a question, anything else the
 * footer. Question rows write user input back into the caller's items list: the checked flag, a
 * status of 9 when checked or 1 when not, and the detail text. The caller reads the form's state
 * from that list and reads the email from getFooterHolder.
 */
package co.mellevel.lib.fb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.activity.ACSendMailActivity;
import co.mellevel.lib.fb.other.ExpandLayout;
import co.mellevel.lib.fb.other.FeedbackEntry;
import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.util.DeviceInfo;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<FeedbackEntry<FeedbackItem>> items = new ArrayList<>();
    private boolean emailRequired;
    private int userId;
    private FooterHolder footerHolder;

    /**
     * Creating this holder stores it in the adapter's footerHolder, so getFooterHolder returns the
     * most recently created footer.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        public EditText emailInput;
        TextView contactText;
        View.OnClickListener contactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a SENDTO mail to the first address in the "ac_fb_email" meta-data, with
                // debug info in the body. If no app can handle it, it logs "fb_no_mail_app" and
                // opens the in-app ACSendMailActivity with the user id instead.
                if (v.getId() == R.id.tv_contact_us) {
                    StatAgent.logEvent(context, "fb_contact_us");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    String message = context.getString(R.string.ac_fb_format_email_content,
                            DeviceInfo.getDebugInfo(context, userId));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, message);

                    String feedEmail = DeviceInfo.getMetaData(context, "ac_fb_email");
                    String[] emailArray = feedEmail.split(" ");
                    Uri data = Uri.parse("mailto:" + emailArray[0]);
                    intent.setData(data);
                    boolean canNavEmail = hasActivityFor(context, intent);
                    if (canNavEmail) {
                        Intent newIntent = Intent.createChooser(intent, "Feedback by");
                        context.startActivity(newIntent);
                    } else {
                        StatAgent.logEvent(context, "fb_no_mail_app");
                        Intent mail = new Intent(context, ACSendMailActivity.class);
                        mail.putExtra("user_id", userId);
                        context.startActivity(mail);
                    }
                }
            }
        };

        FooterHolder(final View itemView) {
            super(itemView);
            emailInput = (EditText) itemView.findViewById(R.id.et_email);
            footerHolder = this;

            // Only when email is required does the hint change; otherwise the layout's own hint
            // stays.
            if (emailRequired)
                emailInput.setHint(context.getString(R.string.fb_text_required));

            contactText = (TextView) itemView.findViewById(R.id.tv_contact_us);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            String allText = context.getString(R.string.fb_contact_us);
            SpannableString spannableString = new SpannableString(allText);
            String clickText = context.getString(R.string.fb_contact_us_item);
            // Colours and underlines just the link text inside the full sentence. For example,
            // "Can't find? Contact us" with "Contact us" gives start 12 and end 22. If the link
            // text is not found, the plain sentence is shown and no click listener is attached.
            int colorStart = allText.indexOf(clickText);
            if (colorStart == -1) {
                contactText.setText(allText);
            } else {
                int colorEnd = colorStart + clickText.length();
                spannableString.setSpan(foregroundColorSpan, colorStart, colorEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), colorStart, colorEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contactText.setText(spannableString);
                contactText.setOnClickListener(contactListener);
            }
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class QuestionHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView categoryText;
        ExpandLayout expandLayout;
        EditText detailInput;

        QuestionHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_question);
            categoryText = (TextView) itemView.findViewById(R.id.tv_category);
            expandLayout = (ExpandLayout) itemView.findViewById(R.id.layout_expand);
            detailInput = (EditText) itemView.findViewById(R.id.et_question_detail);
            // Each edit is stored into the item at this row's current adapter position. This
            // includes the setText calls made while binding, which write the bound model's detail
            // back to itself.
            detailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    items.get(getAdapterPosition()).getData().setDetail(s.toString());
                }
            });

            // A tap anywhere on the row flips the checkbox and mirrors it into the entry. It also
            // toggles the detail area. The cast means the context must be an Activity for the
            // keyboard to be hidden.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceInfo.hideKeyboard((Activity) context);
                    checkBox.setChecked(!checkBox.isChecked());
                    items.get(getAdapterPosition()).setChecked(checkBox.isChecked());
                    items.get(getAdapterPosition()).getData().setStatus(checkBox.isChecked() ? 9 : 1);
                    expandLayout.toggleExpand();
                }
            });
        }
    }

    /**
     * The list is kept by reference, not copied, so the caller sees every change made through the
     * rows. When param is non-null it must hold "email_required", since unboxing a missing value
     * throws. A user_id that is absent or not an Integer leaves userId at 0.
     */
    public FeedbackAdapter(Context context, ArrayList<FeedbackEntry<FeedbackItem>> list, Map<String, Object> param) {
        this.context = context;
        this.items = list;

        if (param != null) {
            emailRequired = (boolean) param.get("email_required");
            Object var = param.get("user_id");
            if (var != null && var instanceof Integer) {
                userId = (int) var;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the layout params of each row XML apply.
        if (viewType == 0) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_header, parent, false));
        } else if (viewType == 1) {
            return new QuestionHolder(LayoutInflater.from(context).inflate(R.layout.item_question, parent, false));
        } else {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionHolder) {
            // Only question rows need binding; the header and footer have no per-item data.
            FeedbackItem model = items.get(position).getData();
            ((QuestionHolder) holder).categoryText.setText(model.getCategory());
            ((QuestionHolder) holder).detailInput.setHint(model.getHint());
            // a recycled holder still shows the choice and detail of the item it showed before
            if (((QuestionHolder) holder).checkBox.isChecked()) {
                ((QuestionHolder) holder).checkBox.setChecked(false);
                ((QuestionHolder) holder).expandLayout.toggleExpand();
            }
            ((QuestionHolder) holder).detailInput.setText(model.getDetail());

            // A question without a hint has no detail to type, so its expandable area is hidden.
            if (TextUtils.isEmpty(model.getHint())) {
                ((QuestionHolder) holder).expandLayout.setVisibility(View.GONE);
            } else {
                ((QuestionHolder) holder).expandLayout.setVisibility(View.VISIBLE);
            }

            // Status 9 is the value a tap sets for "checked", so such items are shown selected
            // when bound. Without a hint the checkbox is just ticked. With a hint, checking and
            // expanding wait in selectWhenLaidOut until the row has a width.
            if (model.getStatus() == 9) {
                if (TextUtils.isEmpty(model.getHint())) {
                    ((QuestionHolder) holder).checkBox.setChecked(true);
                    items.get(position).setChecked(true);
                } else {
                    selectWhenLaidOut(holder.itemView, (QuestionHolder) holder, model);
                }
            } else if (!TextUtils.isEmpty(model.getHint()) && !TextUtils.isEmpty(model.getDetail())) {
                ((QuestionHolder) holder).detailInput.setText(model.getDetail());
                ((QuestionHolder) holder).detailInput.setSelection(((QuestionHolder) holder).detailInput.getText().length());
            }
        }
    }

    /**
     * Polls every 40 ms until the row has been laid out, then restores the detail, ticks the box
     * and expands once. Each retry first re-checks the guard, so polling stops if the holder lost
     * its position, now shows another model, or the Activity is finishing.
     */
    private void selectWhenLaidOut(final View view, final QuestionHolder holder, final FeedbackItem model) {
        // the holder was recycled or shows another item since
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION || items.get(holder.getAdapterPosition()).getData() != model)
            return;
        if (view.getWidth() == 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity && ((Activity) context).isFinishing())
                        return;

                    selectWhenLaidOut(view, holder, model);
                }
            }, 40);
            return;
        }

        // Restores the saved detail and puts the cursor at its end.
        if (!TextUtils.isEmpty(model.getDetail())) {
            holder.detailInput.setText(model.getDetail());
            holder.detailInput.setSelection(holder.detailInput.getText().length());
        }

        holder.checkBox.setChecked(true);
        items.get(holder.getAdapterPosition()).setChecked(true);
        // Same expand call a tap makes, so the row opens exactly as if the user had checked it.
        holder.expandLayout.toggleExpand();
    }

    /** The footer with the email, also while it is scrolled out of sight; null until it was first shown. */
    public FooterHolder getFooterHolder() {
        return footerHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * MATCH_DEFAULT_ONLY lists only activities that accept the default category, the same set
     * startActivity can resolve, so true means the mail intent can be launched.
     */
    private boolean hasActivityFor(Context context, Intent intent) {
        final List otherApps = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return otherApps.size() > 0;
    }
}
