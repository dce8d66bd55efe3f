/*
 * Holds one feedback category with its hint, the user's detail text and a selection status that
 * starts at 1 and is set to 9 for the preselected category.
 */
package co.mellevel.lib.fb.other;

public class FeedbackItem {
    private String category;
    private String hint;
    /**
     * Null until setDetail is called; send() in the feedback screen sends null as an empty string.
     */
    private String detail;
    // 1 = not selected, 9 = selected
    private int status = 1;

    public FeedbackItem(String category, String hint) {
        this.category = category;
        this.hint = hint;
    }

    public String getCategory() {
        return category;
    }

    public String getHint() {
        return hint;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
