/*
 * Expandable list adapter that shows FAQ questions as groups, each with its answer as the single
 * child. The constructor loads all entries once from the remote "faq.json" string, taking the
 * array under the given locale key. questions and answers are parallel lists filled together, so
 * index i of each belongs to the same entry. Both getter pairs and the view builders read them by
 * group position.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();
    private LayoutInflater inflater;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getAnswer(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getQuestion(groupPosition);
    }

    /**
     * A null config string is parsed as "{}", and a missing locale array leaves both lists empty.
     * A JSONException is only printed, keeping any entries added before it. An entry lacking Q or
     * A gets "" from optString.
     */
    public FaqAdapter(Context context, String locale) {
        inflater = LayoutInflater.from(context);

        try {
            String content = RemoteConfigManager.getConfigString("faq.json");
            JSONObject jFaq = new JSONObject(content == null ? "{}" : content);
            JSONArray faq = jFaq.optJSONArray(locale);
            for (int i = 0; faq != null && i < faq.length(); i++) {
                JSONObject entry = faq.optJSONObject(i);
                questions.add(entry.optString("Q"));
                answers.add(entry.optString("A"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the answer, unless the list is empty.
        return (answers.size() == 0) ? 0 : 1;
    }

    public String getQuestion(int position) {
        // Null only for an empty list; any other out-of-range position throws from ArrayList.get.
        return questions.size() == 0 ? null : questions.get(position);
    }

    public String getAnswer(int groupPosition, int childPosition) {
        // each group has a single answer child, stored at the group's index
        return answers.size() == 0 ? null : answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String question = questions.get(groupPosition);
        QuestionHolder holder;
        if (convertView == null) {
            holder = new QuestionHolder();
            convertView = inflater.inflate(R.layout.item_ac_faq_question, null);
            holder.questionText = (TextView) convertView.findViewById(R.id.tv_faq_question);
            convertView.setTag(holder);
        } else {
            holder = (QuestionHolder) convertView.getTag();
        }

        holder.questionText.setText(question);
        // The collapse icon is the default; the expand icon is drawn left of the text only while
        // the group is open.
        int drawable = R.drawable.ic_ac_fb_collapse;
        if (isExpanded) {
            drawable = R.drawable.ic_ac_fb_expand;
        }
        holder.questionText.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The childPosition is ignored because each group has only its one answer.
        String answer = answers.get(groupPosition);
        AnswerHolder holder;
        if (convertView == null) {
            holder = new AnswerHolder();
            convertView = inflater.inflate(R.layout.item_ac_faq_answer, null);
            holder.answerText = (TextView) convertView.findViewById(R.id.tv_faq_answer);
            convertView.setTag(holder);
        } else {
            holder = (AnswerHolder) convertView.getTag();
        }
        holder.answerText.setText(answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected, so tapping them does nothing.
        return false;
    }

    private static class QuestionHolder {
        private TextView questionText;
    }

    private static class AnswerHolder {
        private TextView answerText;
    }
}
