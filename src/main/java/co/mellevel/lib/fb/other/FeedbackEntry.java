/*
 * Pairs a list row's view type with its data and a checked flag; rows without data hold null, and
 * the flag stays false until setChecked is called.
 */
package co.mellevel.lib.fb.other;

public class FeedbackEntry<T> {
    private int viewType;
    private T data;
    private boolean checked;

    public FeedbackEntry(int viewType, T data) {
        this.viewType = viewType;
        this.data = data;
    }

    public int getViewType() {
        return viewType;
    }

    public T getData() {
        return data;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
