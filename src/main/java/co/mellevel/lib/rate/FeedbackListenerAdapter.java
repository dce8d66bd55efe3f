/*
 * A no-op base implementation of the feedback callback, meant for subclassing.
 */
package co.mellevel.lib.rate;

public abstract class FeedbackListenerAdapter implements FeedbackListener {
    @Override
    public void onFeedback() {

    }
}
