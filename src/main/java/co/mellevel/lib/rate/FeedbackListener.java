/*
 * Callback that the rating dialog fires when its feedback button is tapped.
 */
package co.mellevel.lib.rate;

public interface FeedbackListener {
    public void onFeedback();
}
