/*
 * Runs the main screen of the VPN client. It sets up the drawer and the options menu, registers a
 * listener on the shared VPN manager, mirrors each connection callback onto the status view, and
 * starts connections from server picks, permission results and remembered nodes. One main-thread
 * Handler carries the timed messages: scan-dialog text, the connect timeout, a polled rate-us ad
 * and the connected ad. The VPN listener, both broadcast receivers and the order listener are
 * attached in onCreate and released in onDestroy. Splash, privacy, VIP-guide and exit flows and an
 * app-wall menu item are layered over this.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.VpnStateListener;
import co.mellevel.lib.ad.AdDisplayer;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.helper.ActivityHelper;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.rate.anim.RateLogger;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.VpnState;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyAgreeFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.SplashDialogFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideFragment;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdManager;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AppPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.helper.DialogHelper;
import free.vpn.unblock.proxy.vpn.master.pro.helper.TrialChecker;
import free.vpn.unblock.proxy.vpn.master.pro.util.DeviceUtil;
import free.vpn.unblock.proxy.vpn.master.pro.util.LogUtil;
import free.vpn.unblock.proxy.vpn.master.pro.util.ToastUtil;
import free.vpn.unblock.proxy.vpn.master.pro.view.VpnStatusView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the drawer's item listener itself, so onNavigationItemSelected gets drawer picks once
 * onResume installs this activity as the listener.
 */
public class MainActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Node chosen by the server list result or by onNodeTestRequired. When it is non-null,
     * startVpnConnect uses it instead of currentNode.
     */
    private VpnNode selectedNode;
    /**
     * Fallback node for startVpnConnect. It is refreshed from DeviceUtil on connect start and on
     * the broadcast whose step is 104.
     */
    private VpnNode currentNode;
    /**
     * Makes the ready-to-connect event fire at most once. startVpnConnect sets it after tracking,
     * and checkLaunchState may reset it or set it.
     */
    private boolean readyToConnect = false;
    /**
     * Holds the last status this class pushed to the view: 102 on node selection, 103 on
     * connection, 105 on error, and 101 after any disconnect. onResume forces 103 when the tunnel
     * is already running. onNodeDisconnected branches on whether it was 103.
     */
    private int connectState;
    private VpnManager vpnAgent;
    /**
     * Latched to true on the first touch of the app-wall icon on a promotion day. Nothing in this
     * class sets it back to false.
     */
    private boolean appWallTouched;
    /**
     * Volatile because the app-wall thread writes it while the main thread reads and quits it in
     * loadAppWall and onDestroy.
     */
    private volatile Looper wallLooper;
    /**
     * Created lazily by the first showSplash and reused by later calls. While it exists and no
     * dismissal has been requested, the menu shows the splash icon instead of the app wall.
     */
    private SplashDialogFragment splashFragment;
    @BindView(R.id.splash_layout)
    FrameLayout splashLayout;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.navigation_view)
    NavigationView navigationView;
    @BindView(R.id.vpn_status_view)
    VpnStatusView vpnStatusView;
    ActionBarDrawerToggle drawerToggle;
    /**
     * A new instance is built by showScanDialog whenever none is showing. dismissScanDialog only
     * hides it and keeps the reference.
     */
    ProgressDialog scanDialog;
    ProgressDialog exitDialog;
    // handler --------------------------------------------------------------------------------------
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 101:    // Update scanning message.
                    // The text updates queued by showScanDialog are not removed on dismiss. Ones
                    // that arrive while no dialog is showing are ignored here.
                    if (scanDialog != null && scanDialog.isShowing()) {
                        if (message.obj != null) {
                            scanDialog.setMessage((String) message.obj);
                        }
                    }
                    break;

                case 102:    // Connect time out.
                    // Arrives 28 seconds after showScanDialog unless dismissScanDialog removed it
                    // first, which happens on permission intent, node selection or connect error.
                    ToastUtil.getInstance().showToast(context, R.string.error_tips_server_invalid);
                    dismissScanDialog();
                    break;
                case 103:    // Show rate us.
                    // This is a polling loop. The rate ad is shown once ready, re-checked every
                    // 500 ms, and dropped when another ad is showing or the tunnel has stopped.
                    // For example, posted 3200 ms after connecting with the ad ready at 4100 ms,
                    // it shows on the poll at 4200 ms. onNodeDisconnected removes any poll still
                    // pending.
                    if (AppContext.getInstance().isAdShowing() || !vpnAgent.isVpnRunning()) {
                        break;
                    }
                    BaseAd rateAd = AdDisplayer.getReadyAd(context, "vpn_connected_full");
                    if (rateAd != null) {
                        rateAd.show();
                    } else {
                        handler.sendEmptyMessageDelayed(103, 500);
                    }
                    break;
                case 104:    // Load success.
                    // Posted once by onCreate, 800 ms after creation.
                    vpnStatusView.showConnectedAd();
                    break;
            }
            return false;
        }
    });
    /**
     * Shows a dialog that can't be cancelled and whose only button kills this app's process. It is
     * reached when the permission intent from the VPN manager can't be started.
     */
    private void showUnsupportedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setMessage(R.string.vpn_unsupported_system)
            .setPositiveButton(
                R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Registered on the VPN manager in onCreate and removed in onDestroy. Every callback touches
     * views directly, so the manager is expected to call it on the main thread.
     */
    private VpnStateListener vpnListener =
        new VpnStateListener() {
            @Override public void onConnectStart() {
                // Refreshes the fallback node at the start of each attempt, using the current
                // session-active flag.
                currentNode = DeviceUtil.getVpnNode(NodeCache.isSessionActive());
                LogUtil.log("SWAY", "onPrepared: currentVpnNode=" + currentNode);
            }

            @Override
            public void onIntentReceived(Intent intent) {
                dismissScanDialog();
                try {
                    // Request code 100 sends the outcome to onActivityResult, which tracks the
                    // result and calls startVpnConnect again on RESULT_OK.
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                    showUnsupportedDialog();
                }
            }

            @Override
            public void onNodeSelected(VpnNode node) {
                dismissScanDialog();
                vpnStatusView.updateStatus(102);
                AdManager.showAd(context, "vpn_connected_full");
                AdManager.showAd(context, "vpn_connected_native", "vpn_connected_native");
                // Snapshots the persisted failure count at selection time. onNodeDisconnected
                // compares against it to tell an abandoned attempt apart from one whose failure
                // count changed since this point.
                lastFailedTimes = AppPrefs.getInstance().getFailedTimes();
                connectState = 102;

                if (AppPrefs.getInstance().getFailedTimes() > 0) {
                    // Tracks a retry event only when earlier attempts left a non-zero failure
                    // count.
                    vpnAgent.trackEvent("vpn_4_connect_fail_retry", "host", node.getHost());
                }
            }

            @Override
            public void onNodeConnected(VpnNode lastNode) {
                vpnStatusView.updateStatus(103);
                // Queues the first rate-ad poll 3.2 seconds after connecting, only when the rate
                // manager allows it for this trigger.
                if (RateManager.canShowRate(context, "conn_succ")) {
                    handler.sendEmptyMessageDelayed(103, 3200);
                }
                ActivityHelper.recordActivity(MainActivity.class);
                // The success count kept here feeds the VIP-guide rule in onCreate, which needs at
                // least two successful connections.
                int count = AppPrefs.getInstance().getConnectedSuccCount();
                AppPrefs.getInstance().setConnectedSuccCount(count + 1);

                // A successful connection clears both the persisted and the snapshotted failure
                // counts, so the next disconnect takes the path for an established connection.
                AppPrefs.getInstance().setFailedTimes(0);
                lastFailedTimes = 0;
                connectState = 103;

                AdManager.showAd(context, "app_exit");
                AdManager.showAd(context, "vpn_connected_native");
            }

            @Override
            public void onTrafficUpdate(long out, long in) {

            }

            @Override public void onNodeDisconnected(VpnNode node) {
                // A disconnect after a real connection (state 103) sets status 101. Otherwise the
                // view is reset only if the failure count still equals the snapshot. For example,
                // a snapshot of 1 with a current count of 1 resets the view and tracks a
                // disconnect, while a current count of 2 leaves the view unchanged.
                int currentFailed = AppPrefs.getInstance().getFailedTimes();
                LogUtil.log("SWAY", "onDisconnected(): currentFailed=" + currentFailed
                    + "/ lastFailedTimes=" + lastFailedTimes);
                vpnStatusView.hideConnectedAd();
                if (connectState == 103) {
                    vpnStatusView.updateStatus(101);
                } else {
                    if (currentFailed == lastFailedTimes) {
                        vpnStatusView.resetView(false);
                        vpnAgent.trackEvent("vpn_5_disconnect");
                    }
                }
                // Set in every case, so a second disconnect callback never repeats the 103 branch.
                connectState = 101;
                handler.removeMessages(103);
            }


            @Override public void onConnectError(int errorCode, String errorMsg) {
                // The timeout message is removed with the dialog, so no server-invalid toast
                // follows an error that has already been reported.
                dismissScanDialog();
                vpnStatusView.updateStatus(105);
                connectState = 105;
            }

            @Override public boolean onNodeError(int port, String protocol) {
                return true;
            }

            @Override public boolean onNodeTestRequired(VpnNode node) {
                // Stores the node in both fields, so the next startVpnConnect uses it whichever
                // field it checks.
                currentNode = node;
                selectedNode = node;
                return true;
            }
        };

    private int lastFailedTimes;

    /**
     * Registered in onCreate only when no session is active. It shows the VIP welcome screen only
     * after privacy consent, forces a server-list refresh on the executor, sets the static VIP
     * flags and redraws the VIP visuals and the menu.
     */
    private VipOrderVerifiedReceiver.OnOrderVerifiedListener vipOrderListener =
        new VipOrderVerifiedReceiver.OnOrderVerifiedListener() {
        @Override
        public void onOrderVerified() {
            if (VpnPreferences.getInstance().isPrivacyAgreed()) {
                startActivity(new Intent(context, VipWelcomeActivity.class));
            }
            TaskExecutor.getInstance().execute(new ServerListThread(AppContext.getInstance()).setForceRefresh(true));
            // These static flags outlive this activity. onCreate skips restoring the checked
            // location while either is true.
            VpnState.vipOrderVerified = true;
            VpnState.fromAdActivity = false;
            vpnStatusView.setVipHelmets();
            invalidateOptionsMenu();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation because removeSplash, the exit-dialog runnable and the disconnect-ad
        // listener all check it before touching fragments or dialogs.
        destroyed = false;
        AppPrefs.getInstance().setLaunchCount(AppPrefs.getInstance().getLaunchCount() + 1);
        // A null tint list keeps the drawer icons in their own drawable colours instead of the
        // default tint.
        navigationView.setItemIconTintList(null);

        drawerToggle =
            new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        // peekInstance is used directly, so the VPN manager must exist before this activity is
        // created. The listener is added at once so that no callbacks are missed.
        vpnAgent = VpnManager.peekInstance();
        vpnAgent.addListener(vpnListener);

        AdDisplayer.initAds(context, "com_config");      // Loading ads.

        // The VIP guide takes priority: no active session, two or more successful connections, a
        // trial available and the guide not yet shown. For example, with three successes and a
        // trial available, the guide appears and the splash is skipped. Otherwise the splash shows
        // only after privacy consent, without a session, while the app is flagged as foreground.
        if (!NodeCache.isSessionActive() && AppPrefs.getInstance().getConnectedSuccCount() >= 2 && TrialChecker.isTrialAvailable(context) && !AppPrefs.getInstance().isShownVipGuide()) {
            new VipGuideFragment().show(getSupportFragmentManager(), "vip_guide");
        } else if (VpnPreferences.getInstance().isPrivacyAgreed() && !NodeCache.isSessionActive() && ((AppContext) getApplicationContext()).getForeground()) {
            showSplash();
        }

        if (!NodeCache.isSessionActive()) {
            VipOrderVerifiedReceiver.register(context, vipOrderListener);
        }

        LogUtil.log("SWAY", "onCreate: selectedNode=" + vpnAgent.getSelectedNode());
        // Restores the previously selected node's location on the status view, unless a VIP order
        // was just verified or the activity came from the ad screen.
        if (!VpnState.vipOrderVerified && !VpnState.fromAdActivity) {
            if (vpnAgent.getSelectedNode() != null) {
                vpnStatusView.setCheckedLocation(vpnAgent.getSelectedNode());
            }
        }
        // Both receivers listen for the same action and split the work by the step extra: the
        // billing receiver handles 102 and the node receiver handles 104.
        registerReceiver(billingReceiver, new IntentFilter(BroadcastActions.getActivateBroadcastAction()));
        registerReceiver(nodeReceiver, new IntentFilter(BroadcastActions.getActivateBroadcastAction()));

        handler.sendEmptyMessageDelayed(104, 800);
    }

    @Override protected void onDestroy() {
        // Detaching the listener first stops VPN callbacks from reaching views that are being torn
        // down.
        vpnAgent.removeListener(vpnListener);
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }
        if (nodeReceiver != null) {
            unregisterReceiver(nodeReceiver);
        }
        destroyed = true;
        // Failure counts never carry over to the next activity instance. Stored country, flag,
        // area and the checked-server flag are wiped only when no tunnel is running.
        AppPrefs.getInstance().setFailedTimes(0);
        if (!vpnAgent.isVpnRunning()) {
            AppPrefs pref = AppPrefs.getInstance();
            pref.setCheckedCountry("");
            pref.setCheckedFlag("");
            pref.setCheckedArea("");
            pref.setKeyCheckedServer(false);
        }
        dismissScanDialog();
        // Clears every queued scan message, timeout, rate poll and delayed runnable, including the
        // exit dialog's auto-dismiss. That is why exitDialog is dismissed directly below.
        handler.removeCallbacksAndMessages(null);
        if (wallLooper != null) {
            // Ends the app-wall thread's loop, so that thread can finish.
            wallLooper.quit();
        }
        VipOrderVerifiedReceiver.unregister(this, vipOrderListener);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs before the foreground flag is cleared. onCreate reads that flag to decide on the
        // splash, so only the first start after it is set sees it as true.
        checkLaunchState();

        if (((AppContext)getApplicationContext()).getForeground()) {
            ((AppContext)getApplicationContext()).setForeground(false);
        }
        vpnStatusView.setOnViewChangeListener(new VpnStatusView.OnViewChangeListener() {
            @Override public void onViewChanged() {
                // This local shadows the field. It reads the VPN manager's current node, not this
                // activity's fallback.
                VpnNode currentNode = vpnAgent.getCurrentNode();
                String countryCode = "";
                String area = "";
                // Country and region are passed to findNode unless the VIP order is verified and
                // the activity came from the ad screen. In that case empty strings are passed.
                if (!VpnState.vipOrderVerified || !VpnState.fromAdActivity) {
                    countryCode = currentNode.getCountry();
                    area = currentNode.getRegion();
                }
                selectedNode =
                    VpnManager.findNode(currentNode, countryCode, area, NodeCache.isSessionActive(), true);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();

        // Reloads rate defaults and restyles the toolbar on every resume. updateVipTitle recolours
        // the drawer's VIP label according to the session state.
        RateManager.loadDefaultConfig();
        toolbar.setTitle(" ");
        toolbar.setBackgroundResource(android.R.color.transparent);
        updateVipTitle();
        // When resuming into a running tunnel, the view is moved to its connected appearance and
        // connectState is set to match, so a later disconnect takes the 103 branch.
        if (vpnAgent.isVpnRunning()) {
            vpnStatusView.finishDisconnect(true);
            connectState = 103;
        }

        navigationView.setNavigationItemSelectedListener(this);
        // Preloads on every resume. Whether images are preloaded depends on the tunnel state at
        // that moment.
        preloadAppWall();        // Preload appwall.

        vpnStatusView.setOnDisconnectAd(new VpnStatusView.OnDisconnectListener() {
            @Override public void onDisconnectAd() {
                // Reuses a fragment already added under the tag, so repeated disconnect-ad
                // requests never add a second copy. The state-loss commit still works after
                // onSaveInstanceState.
                disconnectFragment =
                    (DisconnectFragment) getSupportFragmentManager().findFragmentByTag("disconnect_dialog");
                if (disconnectFragment == null) {
                    disconnectFragment = new DisconnectFragment();
                }
                if (!destroyed && !disconnectFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                        .add(disconnectFragment, "disconnect_dialog")
                        .commitAllowingStateLoss();
                }
            }
        });
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        // Runs in onPostResume, so the fragment transaction happens once resume has finished.
        // commitNow adds the consent screen before this method returns.
        if (!VpnPreferences.getInstance().isPrivacyAgreed()) {
            getSupportFragmentManager().beginTransaction()
                .add(new PrivacyAgreeFragment(), "")
                .commitNowAllowingStateLoss();
        }
    }

    private void updateVipTitle() {
        Menu navigationMenu = navigationView.getMenu();
        if (navigationMenu != null) {
            MenuItem vipItem = navigationMenu.findItem(R.id.item_vip);
            if (vipItem != null) {
                SpannableString titleVip = null;
                // The item reads the VIP action label during an active session and the upgrade
                // label otherwise. The colour span covers the whole title, from 0 to its length.
                if (NodeCache.isSessionActive()) {
                    titleVip = new SpannableString(getString(R.string.action_vip));
                } else {
                    titleVip = new SpannableString(getString(R.string.menu_upgrade_vip));
                }
                titleVip.setSpan(new ForegroundColorSpan(Color.parseColor("#C9A745")), 0, titleVip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipItem.setTitle(titleVip);
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Appwall render.
        menu.findItem(R.id.action_appwall).setActionView(R.layout.layout_appwall);
        // The action view exists only after setActionView above, so the cast and lookup depend on
        // that order.
        final ViewGroup appwallView = (ViewGroup) menu.findItem(R.id.action_appwall).getActionView();
        final ImageView appwallImg = (ImageView) appwallView.findViewById(R.id.appwall_iv);
        // Normal mode shows the app-wall icon and loads the wall. While the splash is still up and
        // not yet dismissing, a splash icon appears instead and tapping it reopens the splash.
        if (splashFragment == null || splashFragment.isDismissRequested()) {
            appwallImg.setVisibility(View.VISIBLE);
            appwallView.findViewById(R.id.iv_splash_appwall).setVisibility(View.GONE);
            if (DeviceUtil.isPromotionDay()) {
                appwallView.findViewById(R.id.ad_tv).setVisibility(View.VISIBLE);
                // On promotion days an ad label is shown, and the icon is inset by 8 dp on every
                // side to make room for it.
                int padding = DeviceUtil.dpToPx(context, 8.0F);
                appwallImg.setPadding(padding, padding, padding, padding);
            }
            appwallImg.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (DeviceUtil.isPromotionDay() && !appWallTouched) {
                        appWallTouched = true;
                    }
                    // Returning false leaves the touch unconsumed, so the wall's own click
                    // handling still runs.
                    return false;
                }
            });

            loadAppWall(appwallView);
        } else {
            appwallImg.setVisibility(View.INVISIBLE);
            appwallView.findViewById(R.id.ad_tv).setVisibility(View.INVISIBLE);
            ImageView splashIv = (ImageView) appwallView.findViewById(R.id.iv_splash_appwall);
            splashIv.setVisibility(View.VISIBLE);
            splashIv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    showSplash();
                }
            });

            // A zero centre means it has not been measured yet, so it is measured only once. The
            // 1.2-second delay lets the action view be laid out first. Splash code can read the
            // result through the getters.
            if (wallCenterX == 0) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        Rect globalRect = new Rect();
                        appwallView.getGlobalVisibleRect(globalRect);
                        wallCenterX = globalRect.centerX();
                        wallCenterY = globalRect.centerY();
                    }
                }, 1200);
            }
        }
        return true;
    }

    private void preloadAppWall() {
        // The unit id comes from the manifest meta-data key. Images are preloaded only while the
        // tunnel is running.
        MobVistaSDK apm = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> map = new HashMap<>();
        map.put("layout_type", 3);
        String appUnitId = DeviceUtil.getMetaData(this, "mob_vista_app_wall_unit_id");
        map.put("unit_id", appUnitId);

        if (vpnAgent.isVpnRunning()) {
            map.put("isPreloadImg", true);
        } else {
            map.put("isPreloadImg", false);
        }
        apm.preload(map);
    }

    private void loadAppWall(final ViewGroup view) {
        String appUnitId = DeviceUtil.getMetaData(this, "mob_vista_app_wall_unit_id");
        // Wall properties are fetched for the same unit id as the preload, then styled before the
        // handler is built from them.
        final Map<String, Object> properties = MvWallHandler.getWallProperties(appUnitId);
        // Custom style for wall.
        // Title text.
        properties.put("wall_title_logo_text", "Magic Store");
        // Size of title text.
        properties.put("wall_title_logo_text_size", DeviceUtil.dpToPx(context, 20.0F));
        // Status bar's background color.
        properties.put("wall_status_color", R.color.colorPrimary);
        // Navigation bar's color.
        properties.put("wall_navigation_color", R.color.colorPrimary);
        // Background color of title bar.
        properties.put("wall_title_background_color", R.color.colorPrimary);
        // Background color of tab bar.
        properties.put("wall_tab_background_id", R.color.colorPrimary);
        // Color of scroll bar.
        properties.put("wall_tab_line_background_id", R.color.colorAccent);
        // Background color of download button
        properties.put("wall_button_background_id", R.color.colorAccent);

        final MvWallHandler wallHandler = new MvWallHandler(properties, this, view);
        if (wallLooper != null) {
            // Quits the looper of the thread that served the previous menu's wall before a new
            // thread starts. wallLooper is only assigned once that new thread runs, so a fast
            // second call can miss it.
            wallLooper.quit();    // the menu's former wall view is gone
        }
        // load runs on a new thread that prepares its own Looper and then blocks in loop().
        // Messages posted to that thread are delivered, and the thread lives until its looper is
        // quit.
        new Thread(new Runnable() {
            @Override public void run() {
                Looper.prepare();
                wallLooper = Looper.myLooper();
                wallHandler.load();
                Looper.loop();
            }
        }).start();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // While connected, every menu action is refused with a toast, including ones this switch
        // doesn't handle.
        if (vpnAgent.isConnected()) {
            ToastUtil.getInstance().showToast(context, getString(R.string.tips_when_connecting));
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_vip:
                startActivity(new Intent(context, VipPurchaseActivity.class)
                    .putExtra("from", "action_menu"));
                break;
            case R.id.item_help:
                // Go to help.
                Intent intentHelp = new Intent(context, ACFeedbackActivity.class);
                startActivity(intentHelp);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // During an active session the app-wall item is removed before each display, and the super
        // call is skipped.
        if (NodeCache.isSessionActive()) {
            menu.removeItem(R.id.action_appwall);
            return true;
        } else {
            return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {    // Server selected.
            if (resultCode == RESULT_OK) {
                long delay = 0;
                // Switching servers while a tunnel is up or connecting stops it first and delays
                // the reconnect by 400 ms. With no tunnel the delay stays 0. The checked location
                // on the view updates at once, before the delayed connect.
                if (vpnAgent.isVpnRunning() || vpnAgent.isConnected()) {
                    delay = 400;
                    vpnAgent.stop();
                }

                selectedNode = data.getParcelableExtra("selected_node");
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        startVpnConnect();
                    }
                }, delay);
                vpnStatusView.setCheckedLocation(selectedNode);
            }
        } else if (requestCode == 100) {    // VPN permission prepared.
            // A granted permission re-enters startVpnConnect, which calls connect again with the
            // same node choice.
            if (resultCode == RESULT_OK) {
                vpnAgent.trackEvent("vpn_4_vpn_auth_succ");
                startVpnConnect();
            } else {
                vpnAgent.trackEvent("vpn_4_vpn_auth_cancel");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Supplies the layout for the base class to inflate.
     */
    @Override public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_vip) {   // Go to vip.
            startActivity(
                new Intent(context, VipPurchaseActivity.class)
                    .putExtra("from", "navigation_menu"));
        } else if (id == R.id.item_rate) {
            // Go to rate.
            RateLogger.openMarket(context, getPackageName());
        } else if (id == R.id.item_help) {
            // Go to help.
            Intent intent = new Intent(context, ACFeedbackActivity.class);
            // Session credentials are attached to the help screen only when a session object
            // exists. The email-required flag follows whether that session is active.
            if (NodeCache.currentSession != null) {
                intent.putExtra("user_id", NodeCache.currentSession.userId);
                intent.putExtra("token", NodeCache.currentSession.token);
                intent.putExtra("email_required", NodeCache.isSessionActive());
            }
            startActivity(intent);
            StatAgent.onEventPair(context, "stat_5_1_0_setting", "action", "help");
        } else if (id == R.id.item_setting) {
            startActivity(new Intent(context, SettingsActivity.class));
        }

        // Closes the drawer after every pick, including items that start no activity.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * 开始连接VPN
     */
    public void startVpnConnect() {
        LogUtil.log("PRO", "currentNode=" + currentNode + "\nselectedNode=" + selectedNode);
        // Returns silently in a China locale, where isChinaLocale has already shown the block
        // dialog, and also when a tunnel is already running. The offline check comes next, so the
        // no-network status is never set in those cases.
        if (isChinaLocale() || vpnAgent.isVpnRunning()) {
            return;
        }
        if (!DeviceUtil.isNetworkConnected(context)) {
            vpnStatusView.updateStatus(106);
            return;
        }
        if (selectedNode != null) {
            vpnAgent.connect(selectedNode);
        } else {
            vpnAgent.connect(currentNode);
        }
        // The scan dialog opens after connect is called, and only when the server list is not
        // valid. It then relies on a later callback or the 28-second timeout to close.
        if (!vpnAgent.isServerListValid()) {
            showScanDialog();
        }
        if (!readyToConnect) {
            vpnAgent.trackEvent("vpn_4_ready_to_connect");
            readyToConnect = true;
        }
    }

    /**
     * 判断当前语言和国家是否为中国，是则弹出提示
     */
    private boolean isChinaLocale() {
        Locale locale;
        String localeTag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, the first entry of the user's locale list is used. Older versions
            // use the single default locale.
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // A Chinese-mainland locale gives language "zh" and country "CN", which builds "zh-CN".
        // Comparison ignores case. "zh-TW" fails, as does "zh-CN" when the device country code is
        // anything other than "CN" or "??".
        localeTag = locale.getLanguage() + "-" + locale.getCountry();
        String countryTag = DeviceUtil.getCountryCode();
        if ("zh-CN".equalsIgnoreCase(localeTag) && ("CN".equalsIgnoreCase(countryTag)
            || "??".equals(countryTag))) {
            DialogHelper.showBlockDialog(context);
            return true;
        }
        return false;
    }

    @Override public void onBackPressed() {
        // While the splash is visible, back does nothing until a dismissal has been requested.
        // After that it animates the splash out. Otherwise back closes the drawer, or, while
        // connected, moves the task to the background without finishing.
        if (splashFragment != null && splashFragment.isVisible()) {
            if (splashFragment.isDismissRequested()) {
                splashFragment.animateDismiss(0, 0);
            }
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (vpnAgent.isConnected()) {
            moveTaskToBack(true);
        } else {
            vpnAgent.trackEvent("app_0_exit", "exit", "back");
            // An active session exits immediately. Otherwise a ready exit ad decides the path:
            // with none, or with a native one, both exit and return ads are requested through
            // AdManager and back proceeds. With any other ad, it is shown and the exit dialog
            // follows once it closes.
            if (NodeCache.isSessionActive()) {
                super.onBackPressed();
            } else {
                BaseAd backAd = AdDisplayer.getReadyAd(context, "app_exit");
                if (backAd == null || backAd instanceof NativeAdBase) {
                    AdManager.showAd(context, "app_exit");
                    AdManager.showAd(context, "app_return");
                    super.onBackPressed();
                } else {
                    backAd.show();
                    backAd.setListener(new AdListener() {
                        @Override public void onAdClosed() {
                            super.onAdClosed();
                            showExitDialog();
                        }
                    });
                }
            }
        }
    }

    private void showSplash() {
        // Looks up the layout again if binding left it null, so the splash can still be shown.
        if (splashLayout == null) {
            splashLayout = (FrameLayout) findViewById(R.id.splash_layout);
        }

        splashLayout.setVisibility(View.VISIBLE);
        // The first call adds the fragment into the splash layout. Later calls reuse it and replay
        // its entry animation.
        if (splashFragment == null) {
            splashFragment = new SplashDialogFragment();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.splash_layout, splashFragment)
                .commitAllowingStateLoss();
        } else {
            splashFragment.animateIn();
        }
    }

    public void hideSplash() {
        if (splashLayout != null) {
            splashLayout.setVisibility(View.GONE);
        }
    }

    public void removeSplash() {
        try {
            // Skipped after destruction. Any exception from the transaction is printed and
            // swallowed.
            if (!destroyed && splashFragment != null) {
                getSupportFragmentManager().beginTransaction()
                    .remove(splashFragment)
                    .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means the app wall's on-screen centre has not been measured yet.
     */
    private float wallCenterX = 0;
    private float wallCenterY = 0;

    public float getWallCenterX() {
        return wallCenterX;
    }

    public float getWallCenterY() {
        return wallCenterY;
    }

    /**
     * Public, and read by removeSplash, the exit-dialog runnable and the disconnect-ad listener to
     * avoid UI work after onDestroy.
     */
    public boolean destroyed = false;

    private BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only step 102 is handled. An active session refreshes the VIP visuals and the menu.
            // Otherwise purchases are queried again when a session exists with user id 0 and a
            // non-zero status.
            int step = intent.getIntExtra("step", 0);
            if (step == 102) {
                if (NodeCache.isSessionActive()) {
                    vpnStatusView.setVipHelmets();
                    invalidateOptionsMenu();
                } else {
                    if (NodeCache.currentSession != null
                        && NodeCache.currentSession.userId == 0
                        && NodeCache.currentSession.status != 0) {
                        BillingAgent.getInstance(MainActivity.this).queryPurchases();
                    }
                }
            }
        }
    };

    private BroadcastReceiver nodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Step 104 refreshes the fallback node from DeviceUtil. Other steps are ignored.
            int step = intent.getIntExtra("step", 0);
            if (step == 104) {
                currentNode = DeviceUtil.getVpnNode(NodeCache.isSessionActive());
            }
        }
    };
    // disconnect.

    private DisconnectFragment disconnectFragment;

    private void showScanDialog() {
        // A new dialog and a new schedule are created only when none is showing: text changes at
        // 4, 8 and 11 seconds, then a timeout at 28 seconds. If a dialog is already showing, it is
        // shown again and nothing is rescheduled.
        if (scanDialog == null || !scanDialog.isShowing()) {
            scanDialog = new ProgressDialog(context);
            scanDialog.setMessage(getString(R.string.scanning));
            scanDialog.setCanceledOnTouchOutside(false);
            scanDialog.setCancelable(false);
            Message networkMsg = new Message();
            networkMsg.what = 101;
            networkMsg.obj = getString(R.string.checking_network);
            handler.sendMessageDelayed(networkMsg, 4000);
            Message securityMsg = new Message();
            securityMsg.what = 101;
            securityMsg.obj = getString(R.string.checking_security);
            handler.sendMessageDelayed(securityMsg, 8000);
            Message bestServerMsg = new Message();
            bestServerMsg.what = 101;
            bestServerMsg.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(bestServerMsg, 11000);
            Message timeoutMsg = new Message();
            timeoutMsg.what = 102;
            timeoutMsg.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(timeoutMsg, 28000);
        }

        scanDialog.show();
    }

    private void dismissScanDialog() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        // Only the timeout is removed. Pending text updates stay in the queue.
        if (handler.hasMessages(102)) {
            handler.removeMessages(102);
        }
    }

    private void checkLaunchState() {
        long lastPauseTime = AppContext.getInstance().getLastPauseTime();
        // A zero pause time counts as a fresh launch. After a pause, a launch is counted only if
        // an ad is showing and the pause is more than 40 000 ms old. For example, 45 000 ms counts
        // and 30 000 ms does not. In both cases the ready flag is true when either node is set.
        if (0 == lastPauseTime) {
            vpnAgent.trackEvent("vpn_0_launch");
            if (selectedNode == null && currentNode == null) {
                readyToConnect = false;
            } else {
                vpnAgent.trackEvent("vpn_4_ready_to_connect");
                readyToConnect = true;
            }
        } else {
            if (AppContext.getInstance().isAdShowing()
                    && System.currentTimeMillis() - lastPauseTime > 40 * 1000) {
                vpnAgent.trackEvent("vpn_0_launch");
                if (selectedNode == null && currentNode == null) {
                    readyToConnect = false;
                } else {
                    vpnAgent.trackEvent("vpn_4_ready_to_connect");
                    readyToConnect = true;
                }
            }
        }
    }

    public void showExitDialog() {
        // A new dialog is built on each call. Dismissing it in any way finishes the activity.
        exitDialog = new ProgressDialog(context);
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        exitDialog.setMessage(context.getString(R.string.exit_leaving));
        try {
            exitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Auto-dismisses after one second unless the activity has been destroyed. onDestroy
        // dismisses it directly instead.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!destroyed && exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        }, 1000);
    }
}
