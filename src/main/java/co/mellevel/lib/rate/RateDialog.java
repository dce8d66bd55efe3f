/*
 * Shows a five-star rating dialog that loops an attract animation until the user taps, then routes
 * the rating. Below four stars it swaps in a feedback panel. Four or five stars open a data screen
 * and the store listing, optionally followed by a delayed hint. A Handler drives the animation as
 * a small state machine of three message codes, and the clicked flag plus resetStarViews stop it.
 * onAttach must run before onViewCreated, because the stored context feeds the show logging and
 * the RatePrefs counters that RateManager reads when deciding later shows.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.anim.RateAnimations;
import co.mellevel.lib.rate.anim.RateLogger;
import co.mellevel.lib.rate.anim.RatePrefs;

import java.util.HashMap;

public class RateDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Optional; onClick calls it only when the feedback text is tapped, right before dismissing.
     */
    private FeedbackListener feedbackListener;
    /**
     * Set in onAttach and used for prefs, logging and intents; null until the fragment is
     * attached.
     */
    private Context context;
    /**
     * Scene name appended to every logged event name; stays main when setScene is never called.
     */
    private String scene = "main";
    /**
     * Set by any tap and cleared in onStart; the animation handler checks it so no new loop starts
     * after the user has interacted.
     */
    private boolean clicked = false;

    public void setScene(String scene) {
        this.scene = scene;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; onStart later makes the window background transparent, so only the
        // layout's own panels show.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }


    private View rootView;
    /**
     * starViews play the staggered fill-in and are hidden between loops; of copyStarViews only the
     * fifth is animated, as a pulse.
     */
    private ImageView[] starViews;
    private ImageView[] copyStarViews;
    /**
     * Rating and feedback panels; submitRating slides the first out and the second in for low
     * ratings, and onClick uses the visible one to name the close event.
     */
    private ConstraintLayout panelLayout;
    private ConstraintLayout feedbackPanelLayout;

    /**
     * Needs rootView from onCreateView. Both star rows share this fragment as click listener, so
     * onClick tells them apart only by view id.
     */
    private void initViews() {
        starViews = new ImageView[5];
        starViews[0] = rootView.findViewById(R.id.rate_star1_iv);
        starViews[1] = rootView.findViewById(R.id.rate_star2_iv);
        starViews[2] = rootView.findViewById(R.id.rate_star3_iv);
        starViews[3] = rootView.findViewById(R.id.rate_star4_iv);
        starViews[4] = rootView.findViewById(R.id.rate_star5_iv);


        panelLayout = rootView.findViewById(R.id.rate_panel_layout);
        feedbackPanelLayout = rootView.findViewById(R.id.rate_feedback_panel_layout);

        copyStarViews = new ImageView[5];
        copyStarViews[0] = rootView.findViewById(R.id.rate_star1_copy_iv);
        copyStarViews[1] = rootView.findViewById(R.id.rate_star2_copy_iv);
        copyStarViews[2] = rootView.findViewById(R.id.rate_star3_copy_iv);
        copyStarViews[3] = rootView.findViewById(R.id.rate_star4_copy_iv);
        copyStarViews[4] = rootView.findViewById(R.id.rate_star5_copy_iv);

        for (int i = 0; i < 5; i++) {
            starViews[i].setOnClickListener(this);
            copyStarViews[i].setOnClickListener(this);
        }
        rootView.findViewById(R.id.feedback_tv).setOnClickListener(this);
        rootView.findViewById(R.id.close_rate_iv).setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rate, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // Logs the show with country and new/old user type, then updates the counters RateManager
        // checks: total shows, time of the last show, and time of the first show, written only
        // while it is still 0.
        HashMap<String, String> map = new HashMap<>();
        map.put("country", RateLogger.getCountry(context));
        map.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        RateLogger.logEventWithParams(context, "rate_show_", scene, map);
        RatePrefs.putInt(context, "rate_show_times", RatePrefs.getInt(context, "rate_show_times") + 1);
        RatePrefs.putLong(context, "last_show_millis", System.currentTimeMillis());
        if (RatePrefs.getLong(context, "new_show_millis") == 0) {
            RatePrefs.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
        // Back presses and outside touches cannot close the dialog; it ends only through the close
        // button, the feedback button or a rating.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Restarting here pairs with the reset in onPause, so the loop runs only between onStart
        // and onPause and begins again on return.
        clicked = false;
        handler.sendEmptyMessage(MSG_ANIM_STATE_ALL_ORIGIN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private static final int MSG_ANIM_STATE_ALL_ORIGIN = 201;
    private static final int MSG_ANIM_STATE_ALL_CHECKED = 202;
    private static final int MSG_ANIM_STATE_ALL_NORMAL_DELAY = 203;
    /**
     * Bound to the looper of the thread that creates the dialog; returning false lets the
     * Handler's own empty handleMessage run too. Cycle: ORIGIN fills the stars one by one, and the
     * fifth star's end sends CHECKED. CHECKED pulses the fifth copy star, whose end sends
     * NORMAL_DELAY 400 ms later. NORMAL_DELAY hides the stars and restarts ORIGIN after 2000 ms.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_ANIM_STATE_ALL_ORIGIN) {
                // Offsets grow by 200 ms, so the stars start at 200, 400, 600, 800 and 1000 ms;
                // interval reaches 1000 only at i == 4, so just the fifth star scales in over 480
                // ms instead of 200.
                long interval = 0;
                int duration = 200;
                for (int i = 0; i < 5; i++) {
                    interval += 200;
                    if (interval == 1000) {
                        duration = 480;
                    }
                    Animation scaleAnimIn = RateAnimations.createScaleIn(duration);
                    scaleAnimIn.setStartOffset(interval);
                    starViews[i].startAnimation(scaleAnimIn);
                    starViews[i].setImageResource(R.drawable.ic_star_checked);
                    starViews[i].setVisibility(View.VISIBLE);
                    // Only the fifth star gets the best icon and the end listener, so CHECKED is
                    // sent once, after the last and slowest star finishes.
                    if (i == 4) {
                        starViews[i].setImageResource(R.drawable.ic_star_best);
                        scaleAnimIn.setAnimationListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                handler.sendEmptyMessage(MSG_ANIM_STATE_ALL_CHECKED);
                            }
                        });
                    }
                }
            } else if (msg.what == MSG_ANIM_STATE_ALL_CHECKED) {
                // Skipped after a tap, which ends the loop here since nothing else sends
                // NORMAL_DELAY.
                if (!clicked) {
                    copyStarViews[4].setImageResource(R.drawable.ic_star_best);
                    Animation scale = RateAnimations.createScaleAnimation(1.02f, 1.8f, 1200);
                    scale.setRepeatCount(2);
                    Animation alpha = RateAnimations.createFadeOut(1200);
                    alpha.setRepeatCount(2);
                    AnimationSet set = new AnimationSet(true);
                    set.addAnimation(scale);
                    set.addAnimation(alpha);

                    copyStarViews[4].startAnimation(set);
                    set.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.sendEmptyMessageDelayed(MSG_ANIM_STATE_ALL_NORMAL_DELAY, 400);
                        }
                    });
                }
            } else if (msg.what == MSG_ANIM_STATE_ALL_NORMAL_DELAY) {
                // Hides the filled row and resets the fifth copy star so the next ORIGIN starts
                // from empty; the restart is skipped once a tap has happened.
                for (ImageView starView : starViews) {
                    starView.setVisibility(View.INVISIBLE);
                }
                copyStarViews[4].setImageResource(R.drawable.ic_star_normal);
                if (!clicked)
                    handler.sendEmptyMessageDelayed(MSG_ANIM_STATE_ALL_ORIGIN, 2000);
            }
            return false;
        }
    });

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop and drops queued animation messages so none fire while paused; onStart
        // starts it again.
        resetStarViews();
    }

    public void setFeedbackListener(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }


    @Override
    public void onClick(View v) {
        // Set first so any animation callback arriving later starts no new loop; resetStarViews
        // also removes queued messages.
        clicked = true;
        resetStarViews();
        int id = v.getId();
        if (id == R.id.feedback_tv) {
            if (feedbackListener != null) {
                feedbackListener.onFeedback();
            }
            dismiss();
        } else if (id == R.id.close_rate_iv) {
            // The event name records which panel was open when closing: the rating panel or, after
            // a low rating, the feedback panel.
            if (panelLayout.isShown()) {
                RateLogger.logEvent(getContext(), "rate_close_rate_", scene);
            } else if (feedbackPanelLayout.isShown()) {
                RateLogger.logEvent(getContext(), "rate_close_feedback_", scene);
            }
            dismiss();
        } else {
            // Both the animated star and its copy map to the same count, e.g. rate_star3_iv or
            // rate_star3_copy_iv gives 3. Only stars reach this branch, as they are the only other
            // views given this listener.
            int num = 0;
            if (id == R.id.rate_star1_iv || id == R.id.rate_star1_copy_iv) {
                num = 1;
            } else if (id == R.id.rate_star2_iv || id == R.id.rate_star2_copy_iv) {
                num = 2;
            } else if (id == R.id.rate_star3_iv || id == R.id.rate_star3_copy_iv) {
                num = 3;
            } else if (id == R.id.rate_star4_iv || id == R.id.rate_star4_copy_iv) {
                num = 4;
            } else if (id == R.id.rate_star5_iv || id == R.id.rate_star5_copy_iv) {
                num = 5;
            }

            submitRating(num);
        }
    }

    private void submitRating(final int starNum) {
        // Stores the attempt counter at click time, which RateManager compares later attempts
        // against to lift the low-rating block, and stores the star count that blocks or allows
        // further shows.
        RatePrefs.putInt(context, "count_click_star", RatePrefs.getInt(context, "rate_try_show_times"));
        RatePrefs.putInt(context, "click_star_num", starNum);
        HashMap<String, String> map = new HashMap<>();
        map.put("country", RateLogger.getCountry(context));
        map.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        map.put("start_num", String.valueOf(starNum));
        RateLogger.logEventWithParams(context, "rate_click_rate_", scene, map);

        // Fills the first starNum stars as visual feedback; the fifth uses the best icon.
        for (int i = 0; i < starNum; i++) {
            if (i == 4) {
                starViews[4].setImageResource(R.drawable.ic_star_best);
            } else {
                starViews[i].setImageResource(R.drawable.ic_star_checked);
                starViews[i].setVisibility(View.VISIBLE);
            }
        }

        // The 320 ms delay lets the filled stars show before the UI changes. Ratings 1 to 3 swap
        // to the feedback panel and keep the dialog open; 4 or 5 open the data page and dismiss.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (starNum < 4) {
                    panelLayout.startAnimation(RateAnimations.createSlideDownHide(panelLayout));
                    feedbackPanelLayout.startAnimation(RateAnimations.createSlideUpShow(feedbackPanelLayout));
                } else {
                    openDataPage();
                    dismiss();
                }
            }
        }, 320);
    }


    /**
     * Called on pause and on every tap. Clears animations and icons on both rows and removes
     * queued messages of the three state codes; runnables posted with postDelayed, such as the
     * rating delay and HintLauncher, are not removed.
     */
    private void resetStarViews() {
        copyStarViews[4].clearAnimation();
        copyStarViews[4].setImageResource(R.drawable.ic_star_normal);
        for (ImageView starView : starViews) {
            starView.clearAnimation();
            starView.setImageResource(R.drawable.ic_star_normal);
        }

        handler.removeMessages(MSG_ANIM_STATE_ALL_ORIGIN);
        handler.removeMessages(MSG_ANIM_STATE_ALL_CHECKED);
        handler.removeMessages(MSG_ANIM_STATE_ALL_NORMAL_DELAY);
    }

    private void openDataPage() {
        // Skipped when the fragment is no longer attached, for example if the delayed rating
        // runnable fires after detachment.
        if (isAdded()) {
            Intent intent = new Intent(context, ACDataActivity.class);
            // Passes a 15 second limit to the data activity as an extra, then opens the store page
            // for this app's own package.
            intent.putExtra("back_seconds_limit", 15);
            startActivity(intent);
            RateLogger.openMarket(context, RateLogger.getAppPackage(context));
            scheduleHintOrDismiss();
        }
    }

    private class HintLauncher implements Runnable {
        /**
         * Captured when the launcher is created, so run still has an activity after the dialog has
         * been dismissed and detached.
         */
        private Context activity;

        HintLauncher() {
            activity = getActivity();
        }

        @Override
        public void run() {
            if (activity != null) {
                Intent hintIntent = new Intent(activity, ACRateHintActivity.class);
                hintIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(hintIntent);
            }
        }
    }

    private void scheduleHintOrDismiss() {
        // The flag comes from the scene's show_market_hint setting as copied by RateManager's
        // latest show check. Without it the dialog closes now; with it the hint activity opens
        // 2000 ms later.
        if (!RateManager.isNeedFeedbackPage()) {
            dismiss();
            return;
        }
        handler.postDelayed(new HintLauncher(), 2000);
    }
}
