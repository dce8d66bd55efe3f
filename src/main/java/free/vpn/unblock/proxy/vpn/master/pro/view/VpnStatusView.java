/*
 * Drives the main connection screen: a rotating earth, helmet pieces that slide open or shut, a
 * timed progress bar, a location label, and slots for a native ad and a rate dialog. The host
 * passes state codes to updateStatus. Depending on the code, it starts the progress animation,
 * finishes it with the helmet-closing sequence, resets the view or runs the failure path. If the
 * progress runs out while the VPN is still not running, connectRetryListener treats it as a failed
 * attempt. One Handler orders the delayed steps. Clicks and message 103 cast the context to
 * MainActivity, so the view must live in that activity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.FeedbackListener;
import co.mellevel.lib.rate.RateDialog;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.NodeCache;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppConfig;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdManager;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AnimationEndListener;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.helper.DialogHelper;
import free.vpn.unblock.proxy.vpn.master.pro.util.AnimationUtil;
import free.vpn.unblock.proxy.vpn.master.pro.util.DeviceUtil;
import free.vpn.unblock.proxy.vpn.master.pro.util.LogUtil;
import free.vpn.unblock.proxy.vpn.master.pro.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class VpnStatusView extends ConstraintLayout {
    @BindView(R.id.earth_iv)
    ImageView earthIv;
    @BindView(R.id.earth_pendant_iv)
    ImageView earthPendantIv;
    @BindView(R.id.shadow_iv)
    ImageView shadowIv;
    @BindView(R.id.top_helmet_iv)
    ImageView topHelmetIv;
    @BindView(R.id.left_helmet_iv)
    ImageView leftHelmetIv;
    @BindView(R.id.right_helmet_iv)
    ImageView rightHelmetIv;
    @BindView(R.id.connect_iv)
    ImageView connectIv;
    @BindView(R.id.eye_iv)
    ImageView eyeIv;
    @BindView(R.id.connecting_progress)
    ProgressBar connectingProgress;
    @BindView(R.id.buy_vip_entrance_layout)
    FrameLayout buyVipEntranceLayout;
    @BindView(R.id.status_tips_tv)
    ImageView statusTipsTv;
    @BindView(R.id.connected_tips_tv)
    ImageView connectedTipsTv;
    @BindView(R.id.connected_ad_layout)
    FrameLayout connectedAdLayout;
    @BindView(R.id.server_location_tv)
    TextView serverLocationTv;

    /**
     * Holds whichever phase of the progress animation was created last; each phase and the final
     * fill replace it, so cancel and listener removal act only on the newest one.
     */
    private Animator progressAnimator;
    private VpnManager vpnManager;
    /**
     * Callbacks handed to the failure dialog that handleConnectFailure shows.
     */
    private DialogHelper.DialogCallback actionListener;

    /**
     * Message 101 hides the connected tip, 102 polls for and shows the native ad, and 103 attaches
     * the RateDialog carried in msg.obj; all run on the looper of the thread that built the view.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // 隐藏已经连接成功及提示文本
                    connectedTipsTv.setVisibility(GONE);
                    break;
                case 102:
                    NativeAdBase nativeAd = (NativeAdBase) AdDisplayer.getAdWithOptions(context, "vpn_connected_native", false, false);
                    if (nativeAd == null) {
                        if (!AppContext.getInstance().isAdDisabled()) {
                            // No ad yet, so ask again in 300 ms; the loop ends when an ad arrives,
                            // when ads are disabled, or when resetView or onDetachedFromWindow
                            // removes message 102.
                            handler.sendEmptyMessageDelayed(102, 300);
                        }
                    } else {
                        showNativeAd(nativeAd);

                        nativeAd.reload();
                    }
                    break;
                case 103:
                    // 显示评分成功之后的好评率调查对话框
                    RateDialog rateDialog = (RateDialog) msg.obj;
                    if (rateDialog != null) {
                        rateDialog.setFeedbackListener(new FeedbackListener() {
                            @Override
                            public void onFeedback() {
                                context.startActivity(new Intent(context, ACFeedbackActivity.class));
                            }
                        });
                        // The dialog is added only while the activity is not destroyed and the
                        // dialog is not already added; commitAllowingStateLoss lets the add go
                        // through even after the activity has saved its state.
                        if (!((MainActivity) context).destroyed && !rateDialog.isAdded()) {
                            ((MainActivity) context).getSupportFragmentManager().beginTransaction().add(rateDialog, "rate_conn_succ").commitAllowingStateLoss();
                        }
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });
    private Context context;
    /**
     * Failed attempts since the last finishDisconnect; the failure dialog receives it and it is
     * saved to preferences.
     */
    private int retryCount = 0;

    /**
     * requestDisconnect calls this without a null check, so it must be set before the button can
     * be tapped while the VPN runs.
     */
    private OnDisconnectListener disconnectListener;
    private OnViewChangeListener viewChangeListener;

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        this.viewChangeListener = listener;
    }

    public VpnStatusView(Context context) {
        this(context, null);
    }

    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VpnStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        // Inflates the layout into this view, then binds the annotated fields; every later method
        // depends on those fields.
        LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this, true);
        ButterKnife.bind(this);

        vpnManager = VpnManager.peekInstance();
        actionListener = new DialogHelper.DialogCallback() {
            @Override
            public void onRetry(int retryCount) {
                vpnManager.connect(AppConfig.retryNode);
            }

            @Override
            public void onPromotion(String promotionId) {
                Map<String, String> map = new HashMap<>();
                map.put("packageName", promotionId);
                StatAgent.onEvent(context, "promotion", map);
            }

            @Override
            public void onChange() {
                Intent intent = new Intent(context, ServerListActivity.class);
                // The timeout extra and request code 101 send the server list result back to the
                // host activity's onActivityResult.
                intent.putExtra("timeout", true);
                ((Activity) context).startActivityForResult(intent, 101);
            }

            @Override
            public void onFeedback() {
                context.startActivity(new Intent(context, ACFeedbackActivity.class));
            }
        };
        serverLocationTv.setText(context.getString(R.string.optimal_location));

        // VIP helmet images are applied once here if a session is already active.
        if (NodeCache.isSessionActive()) {
            setVipHelmets();
        }
    }

    /**
     * 更新按钮的状态
     */
    public void updateStatus(int status) {
        // 101 resets with the helmet-opening animation, 102 starts the progress, 103 fills the bar
        // and closes the helmets, 104 runs the failure path, 105 and 106 only show toasts; other
        // codes are ignored.
        if (status == 101) {
            resetView(true);
        } else if (status == 102) {
            showConnected();
        } else if (status == 103) {
            finishDisconnect(false);
        } else if (status == 105) {
            showInvalidServerTip();
        } else if (status == 104) {
            handleConnectFailure();
        } else if (status == 106) {
            showConnectErrorTip();
        }
    }

    /**
     * With hideHelmet true the helmets slide open, the shadow fades in and the eye fades out; with
     * false they disappear at once, which the failure path uses. Either way, ad polling and a
     * pending progress start are cancelled.
     */
    public void resetView(boolean hideHelmet) {
        if (progressAnimator != null) {
            // Removing the listeners keeps a still-running progress animation from reaching
            // connectRetryListener after a reset; the animator itself keeps running.
            progressAnimator.removeAllListeners();
        }

        connectIv.setAlpha(1.0f);
        connectIv.setImageResource(R.drawable.ic_btn_unconnected);

        if (hideHelmet) {
            AnimationUtil.fadeIn(shadowIv);
            // Cancels a pending fade-in of the eye and tip left by finishDisconnect, so it cannot
            // undo the fade-out below.
            handler.removeCallbacks(clearAnimationsRunnable);
            AnimationUtil.fadeOut(eyeIv);

            playHelmetOpenAnimation();
        } else {
            topHelmetIv.setVisibility(INVISIBLE);
            leftHelmetIv.setVisibility(INVISIBLE);
            rightHelmetIv.setVisibility(INVISIBLE);
            eyeIv.setVisibility(INVISIBLE);
        }
        earthPendantIv.clearAnimation();
        earthPendantIv.setVisibility(INVISIBLE);
        connectingProgress.setVisibility(INVISIBLE);
        handler.removeMessages(102);
        handler.removeCallbacks(startProgressRunnable);
    }

    /**
     * 显示连接中的动画
     */
    private void showConnected() {
        connectIv.setAlpha(0.5f);
        connectIv.setImageResource(R.drawable.ic_btn_connected);
        AnimationUtil.startPendantAnimation(earthPendantIv);
        // The progress bar starts 1 s after the pendant animation; resetView removes this runnable
        // if the state changes first.
        handler.postDelayed(startProgressRunnable, 1000);
    }

    private Runnable startProgressRunnable = new Runnable() {
        @Override
        public void run() {
            startConnectingProgress();
        }
    };

    private void startConnectingProgress() {
        connectingProgress.setVisibility(VISIBLE);
        // Phase one fills 0 to 40% of max in 600 ms on an accelerating curve; with max 100, that
        // is 0 to 40.
        progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress",
                0, (int) (connectingProgress.getMax() * 0.4));
        progressAnimator.setInterpolator(new AccelerateInterpolator());
        progressAnimator.setDuration(600);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Phase two runs from 40% to max in 29.2 s, or 19.2 s on a fast network, so the
                // full bar takes about 29.8 s or 19.8 s before connectRetryListener checks the
                // VPN.
                progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress",
                        (int) (connectingProgress.getMax() * 0.4), connectingProgress.getMax());
                long duration = 29200;
                if (DeviceUtil.isFastNetwork(context)) {
                    duration = 19200;
                }
                progressAnimator.setDuration(duration);
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(connectRetryListener);
                progressAnimator.start();
            }
        });
        // The bar is set back to 0 before starting, so a value from an earlier run is not shown.
        connectingProgress.setProgress(0);
        progressAnimator.start();
    }

    /**
     * With immediate true, the closed state is set at once with no animation. With false, the bar
     * fills in 240 ms. At 400 ms the helmets close and the shadow fades out. The eye and tip fade
     * in at 1400 ms, and message 101 hides the tip at 3200 ms.
     */
    public void finishDisconnect(boolean immediate) {
        setCheckedLocation(null);
        // Clears the failure count, so the next failure dialog starts again from 1.
        retryCount = 0;
        if (!NodeCache.isSessionActive()) {
            buyVipEntranceLayout.setVisibility(VISIBLE);
        }

        if (immediate) {
            leftHelmetIv.setVisibility(VISIBLE);
            rightHelmetIv.setVisibility(VISIBLE);
            topHelmetIv.setVisibility(VISIBLE);
            eyeIv.setVisibility(VISIBLE);
            earthPendantIv.setVisibility(INVISIBLE);
            shadowIv.setVisibility(INVISIBLE);
            connectIv.setAlpha(1.0f);
            connectIv.setImageResource(R.drawable.ic_btn_connected);
        } else {
            handler.sendEmptyMessageDelayed(101, 3200);
            if (progressAnimator != null) {
                progressAnimator.cancel();
                // The listeners are dropped so the short final fill does not reach
                // connectRetryListener.
                progressAnimator.removeAllListeners();

                progressAnimator = ObjectAnimator.ofInt(connectingProgress, "progress",
                        connectingProgress.getProgress(), connectingProgress.getMax());
                progressAnimator.setDuration(240);
                progressAnimator.start();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectingProgress.setVisibility(INVISIBLE);
                    connectIv.setAlpha(1.0f);
                    connectIv.setImageResource(R.drawable.ic_btn_connected);
                    AnimationUtil.fadeOut(shadowIv);
                    handler.postDelayed(clearAnimationsRunnable, 1000);
                    playHelmetCloseAnimation();
                    // The pendant fades in 1200 ms after this point, just after the helmets start
                    // closing.
                    AnimationUtil.fadeInDelayed(earthPendantIv, 1200);
                    AdManager.showAd(context, "vpn_disconnected");
                }
            }, 400);
        }
    }

    /**
     * 开始头盔关闭动画
     */
    private void playHelmetCloseAnimation() {
        AnimationSet helmetAnimationSet = new AnimationSet(true);
        Animation leftAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_RIGHT, AnimationUtil.HELMET_CLOSE, leftHelmetIv);
        Animation rightAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_LEFT, AnimationUtil.HELMET_CLOSE, rightHelmetIv);
        helmetAnimationSet.addAnimation(leftAnimation);
        helmetAnimationSet.addAnimation(rightAnimation);
        Animation topAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_DOWN, AnimationUtil.HELMET_CLOSE, topHelmetIv);
        helmetAnimationSet.addAnimation(topAnimation);
        // Only the top piece has an end listener. When it finishes, a rate dialog is tried first;
        // the native ad is tried only if RateManager returns none.
        topAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                RateDialog rateDialog = RateManager.createRateDialog(context, "conn_succ");
                LogUtil.log("pro", "rateFragment=" + rateDialog);
                if (rateDialog == null) {
                    NativeAdBase nativeAd = (NativeAdBase) AdDisplayer.getAdWithOptions(context, "vpn_connected_native", false, false);
                    if (nativeAd == null) {
                        // With no ad ready, polling starts in 300 ms; with one ready, message 102
                        // fetches and shows it after 400 ms.
                        handler.sendEmptyMessageDelayed(102, 300);
                    } else {
                        handler.sendEmptyMessageDelayed(102, 400);
                    }
                } else {
                    // The dialog rides in msg.obj and is attached by case 103 after 400 ms.
                    handler.sendMessageDelayed(handler.obtainMessage(103, rateDialog), 400);
                }
            }
        });
        helmetAnimationSet.start();
    }

    /**
     * The reverse of the closing animation: the left piece moves left, the right moves right and
     * the top moves up, with no end listener.
     */
    private void playHelmetOpenAnimation() {
        AnimationSet helmetAnimationSet = new AnimationSet(true);
        Animation leftAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_LEFT, AnimationUtil.HELMET_OPEN, leftHelmetIv);
        Animation rightAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_RIGHT, AnimationUtil.HELMET_OPEN, rightHelmetIv);
        helmetAnimationSet.addAnimation(leftAnimation);
        helmetAnimationSet.addAnimation(rightAnimation);
        Animation topAnimation = AnimationUtil.createHelmetAnimation(AnimationUtil.MOVE_UP, AnimationUtil.HELMET_OPEN, topHelmetIv);
        helmetAnimationSet.addAnimation(topAnimation);
        helmetAnimationSet.start();
    }

    // 进度走完仍未连接成功时，按连接失败处理
    private AnimatorListenerAdapter connectRetryListener = new AnimatorListenerAdapter() {
        // Runs when phase two of the progress ends; nothing happens if the VPN is running by then.
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            if (!vpnManager.isVpnRunning()) {
                vpnManager.stop();
                // The count rises before the dialog is shown, so the first timeout shows the
                // dialog with 1.
                retryCount++;
                handleConnectFailure();
                AppPrefs.getInstance().setFailedTimes(retryCount);
                // Records both a failure and a new start event for the current node's host.
                vpnManager.trackEvent("vpn_4_connect_fail", "host", vpnManager.getCurrentNode().getHost());
                vpnManager.trackEvent("vpn_4_connect_start", "host", vpnManager.getCurrentNode().getHost());
            }
        }
    };

    private void handleConnectFailure() {
        // Shows the failure dialog with the current count, notifies the view-change listener, and
        // then hides the helmets at once through resetView(false).
        DialogHelper.showFailedDialog(context, retryCount, actionListener);
        if (viewChangeListener != null) {
            viewChangeListener.onViewChanged();
        }
        resetView(false);
    }

    private void showInvalidServerTip() {
        ToastUtil.getInstance().showToast(context, R.string.error_tips_server_invalid);
    }

    private void showConnectErrorTip() {
        ToastUtil.getInstance().showToast(context, R.string.connect_failed_message);
    }

    @OnClick({R.id.server_location_tv, R.id.earth_iv, R.id.connect_iv, R.id.buy_vip_entrance_layout})
    public void onViewClicked(View view) {
        // A tap on the earth or the button disconnects when the VPN runs. Otherwise, a tap on the
        // button alone stops a connected manager, and any other case asks MainActivity to start
        // connecting.
        switch (view.getId()) {
            case R.id.earth_iv:
            case R.id.connect_iv:
                statusTipsTv.setVisibility(INVISIBLE);
                if (vpnManager.isVpnRunning()) requestDisconnect();
                else if (vpnManager.isConnected() && view.getId() == R.id.connect_iv) vpnManager.stop();
                else ((MainActivity) context).startVpnConnect();
                break;
            // Uses the same request code 101 as the failure dialog's change-server path.
            case R.id.server_location_tv:
                Intent intent = new Intent(context, ServerListActivity.class);
                ((Activity) context).startActivityForResult(intent, 101);
                break;
            case R.id.buy_vip_entrance_layout:
                context.startActivity(new Intent(context, VipPurchaseActivity.class)
                        .putExtra("from", "main"));
                break;
        }
    }

    /**
     * Fades the eye and the connected tip back in; finishDisconnect posts it 1 s into its delayed
     * step, and resetView(true) removes it.
     */
    private Runnable clearAnimationsRunnable = new Runnable() {
        @Override
        public void run() {
            AnimationUtil.fadeIn(eyeIv);
            AnimationUtil.fadeIn(connectedTipsTv);
        }
    };

    public void showConnectedAd() {
        // Starts the message 102 polling loop at once.
        handler.sendEmptyMessage(102);
    }

    public void hideConnectedAd() {
        connectedAdLayout.setVisibility(GONE);
    }

    public void setOnDisconnectAd(OnDisconnectListener listener) {
        this.disconnectListener = listener;
    }

    private void requestDisconnect() {
        // AdManager shows the "vpn_disconnected" ad only when getAdWithOptions returns none for
        // that slot; disconnectListener is notified in both cases.
        if (AdDisplayer.getAdWithOptions(context, "vpn_disconnected", false, false) == null) AdManager.showAd(context, "vpn_disconnected");
        disconnectListener.onDisconnectAd();
    }

    public void setCheckedLocation(VpnNode node) {
        // The stored country and city are used when node is null; a given node replaces them with
        // its own.
        String countryCode = AppPrefs.getInstance().getCheckedCountry();
        String city = AppPrefs.getInstance().getCheckedArea();
        if (node == null) {
            node = vpnManager.getSelectedNode();
        } else {
            countryCode = node.getCountryCode();
            city = node.getCity();
        }
        String pre;
        // The VIP prefix comes from the node, or from the stored flag when there is no node at
        // all.
        if (node != null) pre = node.isVip() ? "VIP - " : "";
        else pre = AppPrefs.getInstance().isKeyCheckedServer() ? "VIP - " : "";

        String optimal = context.getString(R.string.optimal_location);

        // Falls back to the location icon and the optimal-location text when locations are hidden,
        // when a required country code is empty, or when the city is empty. For example, a VIP
        // node with country "FR" and city "Paris" gets the FR flag and "VIP - Paris". The same
        // node with an empty city gets "VIP - " plus the optimal text.
        if (AppConfig.hideLocation || (AppConfig.checkCountryCode && TextUtils.isEmpty(countryCode)) || TextUtils.isEmpty(city)) {
            serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
            city = optimal;
        } else {
            serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(DeviceUtil.getFlagDrawable(context, countryCode), null, null, null);
        }

        // With hideLocation set, the VIP prefix is dropped as well.
        String tips = AppConfig.hideLocation ? city : pre + city;

        serverLocationTv.setText(tips);
    }

    public void setVipHelmets() {
        leftHelmetIv.setImageResource(R.drawable.bg_helmet_left_vip);
        rightHelmetIv.setImageResource(R.drawable.bg_helmet_right_vip);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The earth starts spinning 200 ms after the view is attached; onDetachedFromWindow
        // removes the runnable if it has not run yet.
        handler.postDelayed(earthSpinRunnable, 200);

        // Hides the purchase entrance during an active session; finishDisconnect shows it again
        // only when there is no session.
        if (NodeCache.isSessionActive()) {
            buyVipEntranceLayout.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the earth spin and messages 102 and 103, so ad polling and a queued rate dialog
        // do not run once the view is detached.
        handler.removeCallbacks(earthSpinRunnable);
        handler.removeMessages(102);
        handler.removeMessages(103);
    }

    private Runnable earthSpinRunnable = new Runnable() {
        @Override
        public void run() {
            earthIv.startAnimation(AnimationUtil.createRotateAnimation(64000));
        }
    };

    public void showNativeAd(NativeAdBase nativeAd) {
        // Shows nothing without an ad, during an active session, or while the VPN is not running.
        if (nativeAd == null || NodeCache.isSessionActive() || !vpnManager.isVpnRunning()) return;
        NativeAdView nativeAdView = new NativeAdView(context);
        nativeAdView.initViews(R.layout.layout_native_ad_view);
        nativeAdView.bindAd("", nativeAd);
        // Replaces any earlier ad view, so at most one is shown.
        connectedAdLayout.removeAllViews();
        connectedAdLayout.addView(nativeAdView);
        AnimationUtil.fadeIn(connectedAdLayout);
    }

    public interface OnDisconnectListener {
        void onDisconnectAd();
    }

    public interface OnViewChangeListener {
        void onViewChanged();
    }
}
