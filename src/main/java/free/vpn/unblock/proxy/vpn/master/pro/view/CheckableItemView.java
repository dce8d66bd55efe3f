/*
 * A centered horizontal layout holding one CheckedTextView, built once by the constructor, usable
 * wherever a Checkable view is expected. setChecked stores the layout's own flag and passes the
 * same value to the child, and toggle goes through setChecked, so the flag and the child's look
 * stay in step.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import co.mellevel.lib.utils.NodeCache;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.util.DeviceUtil;

public class CheckableItemView extends LinearLayout implements Checkable {
    private Context context;
    private CheckedTextView textView;
    /**
     * The layout's own copy of the state, returned by isChecked; the child's checked state is
     * updated alongside it only in setChecked.
     */
    private boolean checked = false;

    public CheckableItemView(Context context, CharSequence text, boolean showIcon) {
        super(context, null);
        this.context = context;
        initView(text, showIcon);
    }

    private void initView(CharSequence title, boolean showIcon) {
        textView = new CheckedTextView(getContext());
        textView.setText(title);
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColorStateList(R.color.color_tab_title_text));

        if (showIcon) {
            // The icon variant is chosen once at construction from the session flag, so it does
            // not follow later changes of that flag.
            int iconId = NodeCache.isSessionActive() ? R.drawable.ic_fastserver_l : R.drawable.ic_fastserver_n;
            // 16 dp between icon and text, converted to pixels for the screen density.
            textView.setCompoundDrawablePadding(DeviceUtil.dpToPx(context, 16));
            textView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        }
        setGravity(Gravity.CENTER);
        addView(textView);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        textView.setChecked(checked);
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
