/*
 * Android VpnService that runs in one of two modes, chosen by each start intent. In normal mode it
 * fills a VpnService.Builder with per-app exclusions from a remote shunt config and hands it to a
 * VpnThread. That thread's status callbacks broadcast each status, start the OpenVpnProcess child
 * when the thread waits for it, and redraw the notification; the child's exit posts stopRunnable,
 * which calls shutdown. In block mode it establishes a tunnel that takes all IPv4 traffic and
 * throws away every packet it reads, so apps outside the whitelist lose connectivity. A static
 * instance and static helpers let other components read status and protect sockets, and shutdown
 * is the teardown path for both modes.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.TrafficMonitor;
import co.mellevel.lib.utils.VpnPreferences;
import co.mellevel.lib.utils.VpnUtils;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnService extends VpnService implements TrafficMonitor.TrafficListener {
    /**
     * Gates verbose logging here and in OpenVpnProcess.
     */
    private static boolean debug = false;
    private LocalBinder binder;
    private static PendingIntent configureIntent;
    /**
     * Static so isConnected and the traffic notification can read it. Set from VpnThread status
     * callbacks and cleared by shutdown.
     */
    private static boolean connected;
    private static Notification notification;
    private static OpenVpnService instance;
    private VpnThread vpnThread;
    private OpenVpnProcess clientThread;
    private Handler handler;
    private boolean started = false;
    /**
     * Read by the pump thread's loop condition on another thread. Clearing it lets that loop exit
     * after its current read returns.
     */
    private volatile boolean blockingMode;
    private NotificationHelper notificationHelper;
    private PackageAddedReceiver packageReceiver;
    /**
     * Five minutes: how long a connected VPN survives losing the network before stopRunnable tears
     * it down. A value of 0 or less disables the delayed stop.
     */
    private static long disconnectDelayMillis = 5 * 60 * 1000;
    /**
     * Marks that the pending stopRunnable came from network loss, so that its run logs a
     * no_network event. Cleared whenever the stop is cancelled or posted for another reason.
     */
    private boolean noNetworkPending = false;

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onTrafficUpdated(long totalRx, long totalTx, long rxPerSecond, long txPerSecond) {

        if (connected && VpnPreferences.getInstance().getNotificationStatus(true)) {
            String title = String.format("\u2193%2$s/s %1$s - \u2191%4$s/s %3$s",
                    NotificationHelper.formatTraffic(totalRx, false),
                    NotificationHelper.formatTraffic(rxPerSecond / 2, true),
                    NotificationHelper.formatTraffic(totalTx, false),
                    NotificationHelper.formatTraffic(txPerSecond / 2, true)
            );
            notificationHelper.showNotification(OpenVpnService.this, title, null, VpnThread.STATUS_CONNECTED);
        }
    }

    /**
     * Every status change updates connected, is broadcast with the extra "status", and redraws the
     * notification. A failure in the notification is reported through StatAgent and not rethrown.
     */
    private VpnThread.StatusCallback vpnStatusCallback = new VpnThread.StatusCallback() {
        @Override
        public void onStatusChanged(int status) {
            if (debug) Log.i("openvpn", "Current status:" + status);
            connected = (status == VpnThread.STATUS_CONNECTED);

            Intent intent = new Intent(BroadcastActions.getStatusBroadcastAction());
            intent.putExtra("status", status);
            sendBroadcast(intent);

            // STATUS_WAIT_PROCESS starts the OpenVpnProcess child at most once per session,
            // because clientThread is only cleared by shutdown.
            if (status == VpnThread.STATUS_WAIT_PROCESS) {
                if (clientThread == null) {
                    clientThread = new OpenVpnProcess(OpenVpnService.this);
                    clientThread.setListener(clientListener);
                    clientThread.start();
                }
            } else if (status == VpnThread.STATUS_DISCONNECTED) {
                // A DISCONNECTED status runs shutdown, which clears vpnThread and stops the
                // service; the notification update below still runs afterwards.
                shutdown();
            }

            try {
                notificationHelper.setVisible(connected);
                String state = notificationHelper.getStatusText(OpenVpnService.this, status);
                notificationHelper.showNotification(OpenVpnService.this, state, state, status);
            } catch (Exception e) {
                StatAgent.reportError(getApplicationContext(), "notificationHelper showNotification error");
            }
        }

        @Override
        public void onError(int errStatus, String errMsg) {
            Intent intent = new Intent(BroadcastActions.getStatusBroadcastAction());
            intent.putExtra("status", errStatus);
            intent.putExtra("error", errMsg);
            sendBroadcast(intent);
        }
    };

    /**
     * Both stop and error hand teardown to the main thread through handler. removeCallbacks first
     * cancels any delayed no-network stop so stopRunnable runs once, and clearing noNetworkPending
     * keeps that run from logging a no_network disconnect.
     */
    private OpenVpnProcess.ProcessListener clientListener = new OpenVpnProcess.ProcessListener() {
        @Override
        public void onStarted() {
            if (debug) Log.i("openvpn", "Client thread started");
        }

        @Override
        public void onStopped() {
            if (debug) Log.i("openvpn", "Client thread stopped");
            handler.removeCallbacks(stopRunnable);
            noNetworkPending = false;
            handler.post(stopRunnable);
        }

        @Override
        public void onError(String message) {
            if (debug) Log.w("openvpn", "Client thread error:" + message);
            handler.removeCallbacks(stopRunnable);
            noNetworkPending = false;
            handler.post(stopRunnable);
        }
    };

    /**
     * Shared by immediate and delayed stops. The no_network event fires only when the run came
     * from the delayed stop that networkChangedListener scheduled.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            shutdown();
            if (noNetworkPending) {
                VpnManager.peekInstance().trackEvent("vpn_5_unactive_disconnect", "reason", "no_network");
                noNetworkPending = false;
            }
        }
    };
    /**
     * Posted 10 s after the install handler launches an app: it reconnects to the selected node
     * and records a pending reinstall with the current time.
     */
    private Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            VpnManager manager = VpnManager.peekInstance();
            manager.connect(manager.getSelectedNode());
            manager.setReinstallPending(true);
            manager.setInstallTime(System.currentTimeMillis());
        }
    };

    /**
     * When the network returns, any pending delayed stop is cancelled. When the network is lost
     * while connected, the stop is rescheduled disconnectDelayMillis ahead, so repeated losses
     * restart the five-minute window instead of stacking stops.
     */
    private VpnNetworkChangedReceiver.NetworkChangedListener networkChangedListener = new VpnNetworkChangedReceiver.NetworkChangedListener() {
        @Override
        public void onNetworkChanged(Context context) {
            if (hasNetworkConnection(context)) {
                handler.removeCallbacks(stopRunnable);
                noNetworkPending = false;
                if (debug) Log.i("openvpn", "Network connected");
            } else if (disconnectDelayMillis > 0 && getVpnStatus() == VpnThread.STATUS_CONNECTED) {
                handler.removeCallbacks(stopRunnable);
                handler.postDelayed(stopRunnable, disconnectDelayMillis);
                noNetworkPending = true;
                if (debug) {
                    Log.i("openvpn", String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds", disconnectDelayMillis / 1000));
                }
            }
        }
    };

    private synchronized static void setInstance(OpenVpnService service) {
        instance = service;
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    /**
     * True only when a service instance exists and the last status it saw was CONNECTED.
     */
    public synchronized static boolean isConnected() {
        return instance != null && connected;
    }

    /**
     * Asks the system, not this service, whether any VPN network is connected or connecting.
     * Always false below Lollipop.
     */
    public synchronized static boolean isVpnNetworkConnected(Context context) {
        boolean isVpnNetwork = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            isVpnNetwork = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        return isVpnNetwork;
    }

    public synchronized static boolean isVpnThreadRunning() {
        return instance != null && instance.vpnThread != null;
    }

    /**
     * Returns DISCONNECTED whenever there is no instance or no VpnThread, e.g. after shutdown.
     */
    public static int getVpnStatus() {
        return instance != null && instance.vpnThread != null
                ? instance.vpnThread.getStatus() : VpnThread.STATUS_DISCONNECTED;
    }

    /**
     * Excludes the socket from the tunnel so its traffic bypasses the VPN. Returns false when
     * there is no instance or protect throws.
     */
    public synchronized static boolean protectSocket(DatagramSocket socket) {
        try {
            if (instance != null) {
                return instance.protect(socket);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return false;
    }

    public synchronized static boolean protectSocket(Socket socket) {
        try {
            if (instance != null) {
                return instance.protect(socket);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the service in block mode. onStartCommand passes the whitelist to startVpn, where the
     * listed apps are left out of the blocking tunnel.
     */
    public static void startWithWhiteList(Context context, String[] apps) {
        Intent starter = new Intent(context, OpenVpnService.class);
        starter.putExtra("mode", "block");
        starter.putExtra("whiteList", apps);
        context.startService(starter);
    }

    public synchronized static void stopVpn() {
        if (instance != null) {
            try {
                instance.shutdown();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public synchronized static void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    public synchronized static void setProfileName(String name) {
        // A null name is ignored, so the previous profile name is kept.
        if (name != null) {
            VpnThread.profileName = name;
        }
    }

    @Override
    public void onCreate() {
        // Publishes the static instance, creates the main-thread handler and registers this
        // service for traffic and network updates. BroadcastActions is initialised here, before
        // any status broadcast can be sent.
        super.onCreate();
        notificationHelper = new NotificationHelper();

        TrafficMonitor.addListener(this);

        setInstance(this);

        BroadcastActions.init(this);

        binder = new LocalBinder();
        handler = new Handler();

        VpnNetworkChangedReceiver.register(this, networkChangedListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the library's own bind action gets the LocalBinder; any other intent is passed to
        // VpnService.onBind.
        String action = intent.getAction();
        if (action != null && action.equals(BroadcastActions.getBindServiceAction())) {
            return binder;
        }

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdown();
        VpnNetworkChangedReceiver.unregister(this, networkChangedListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Block mode returns START_STICKY and normal mode START_NOT_STICKY. Normal mode creates a
        // VpnThread only when none is running, so repeated start commands don't open a second
        // tunnel.
        if (intent != null && "block".equalsIgnoreCase(intent.getStringExtra("mode"))) {
            blockingMode = true;
            startVpn(intent.getStringArrayExtra("whiteList"));
        } else {
            blockingMode = false;

            if (vpnThread == null) {
                VpnService.Builder builder = new VpnService.Builder();
                if (configureIntent != null) {
                    builder.setConfigureIntent(configureIntent);
                }
                // started is true only when the shunt config excluded an app through shunt_self or
                // ad_apps. Only then is the install receiver registered.
                started = applyShuntConfig(builder, getPackageName(), isRegionAllowed());
                if (started) {
                    registerPackageReceiver();
                }

                vpnThread = new VpnThread(this, builder, vpnStatusCallback);
                vpnThread.start();
            }

            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    public static void setNotificationVisible(Context context, boolean visible) {
        if (instance != null) {
            // Hiding also takes the service out of the foreground and removes its notification.
            // Showing only sets the flag, and the notification is redrawn on the next status or
            // traffic update.
            instance.notificationHelper.setVisible(visible);

            if (!visible) {
                instance.stopForeground(true);
            }
        }
    }

    /**
     * Reads vpn_shunt_config.json and excludes apps from the tunnel: this package when shunt_self
     * is set, the ad_apps list only when shuntPangle is true, and p2p_apps always. Returns true
     * only if shunt_self or an ad_apps entry was applied; p2p exclusions don't count. Names that
     * aren't installed are skipped one at a time, while any other exception abandons the rest of
     * the config. Below Lollipop nothing is excluded and false is returned.
     */
    public boolean applyShuntConfig(VpnService.Builder builder, String pkgName, boolean shuntPangle) {
        JSONObject config;
        boolean addDisallowedApps = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            config = RemoteConfigManager.getConfigJson("vpn_shunt_config.json");
            if (config != null) {
                try {
                    if (config.optBoolean("shunt_self")) {
                        builder.addDisallowedApplication(pkgName);
                        addDisallowedApps = true;
                    }
                    JSONArray array = config.optJSONArray("ad_apps");
                    if (shuntPangle && array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                builder.addDisallowedApplication(array.optString(i));
                                addDisallowedApps = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    array = config.optJSONArray("p2p_apps");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                builder.addDisallowedApplication(array.optString(i));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return addDisallowedApps;
    }

    @SuppressLint("NewApi")
    boolean startVpn(String[] apps) {
        boolean vpnStarted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
        } else {
            if (VpnService.prepare(this) != null) {
                stopSelf();
            } else {
                Builder builder = new Builder();
                try {
                    if (apps != null) {
                        for (String app : apps) {
                            builder.addDisallowedApplication(app);
                        }
                    } else {
                        builder.addDisallowedApplication(getPackageName());
                    }

                    // A private /24 address plus a default route sends all IPv4 traffic into a
                    // tunnel that pumpTunnel only drains.
                    builder.addAddress("172.31.254.254", 24);
                    builder.addRoute("0.0.0.0", 0); // route all traffic to VPN
                    pumpTunnel(builder.establish());
                    vpnStarted = true;
                } catch (Throwable thr) {
                    thr.printStackTrace();
                    stopSelf();
                }
            }
        }
        return vpnStarted;
    }

    /**
     * Reads and discards packets on an executor thread until blockingMode is false and a further
     * read returns, or until reading fails. It then closes the descriptor and stops the service on
     * the main thread through handler.
     */
    void pumpTunnel(ParcelFileDescriptor pfd) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;
                try {
                    byte buf[] = new byte[4096];
                    in = new FileInputStream(pfd.getFileDescriptor());
                    while (blockingMode && in.read(buf) >= 0) ;
                } catch (Throwable thr) {
                    thr.printStackTrace();
                } finally {
                    if (in != null) {
                        FileUtils.closeQuietly(in);
                    }
                }

                try {
                    pfd.close();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            }
        });
    }

    @Override
    public boolean protect(int socket) {
        if (isDebugEnabled()) Log.i("openvpn", "Protecting fd out of VPN:" + socket);
        return super.protect(socket);
    }

    private synchronized void shutdown() {
        // In block mode this only clears the flag, so the pump loop ends, and stops the service.
        // In normal mode it marks the service disconnected, kills the child process, stops
        // VpnThread, reposts any saved notification, drops both receivers and stops the service.
        // clientThread and vpnThread are set to null, so later calls, e.g. a DISCONNECTED status
        // followed by onDestroy, skip the steps already done.
        if (blockingMode) {
            blockingMode = false;
            stopSelf();
        } else {
            connected = false;
            notificationHelper.setVisible(connected);

            started = false;
            if (clientThread != null) {
                clientThread.stopProcess();
                clientThread = null;
            }

            if (vpnThread != null) {
                vpnThread.stopThread();
                vpnThread = null;
            }

            // A saved notification is reposted under id 10000 once, then dropped.
            if (notification != null) {
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(10000, notification);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
                notification = null;
            }

            VpnNetworkChangedReceiver.unregister(this, networkChangedListener);
            unregisterPackageReceiver();

            stopSelf();
        }
    }

    @Override
    public void onRevoke() {
        // Runs when VPN permission is revoked; after the normal teardown it logs a disconnect with
        // reason revoke.
        shutdown();
        VpnManager.peekInstance().trackEvent("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    private static boolean hasNetworkConnection(Context context) {
        // Starts as true, so if the connectivity query throws, the network counts as present and
        // no delayed stop is scheduled. A null manager or no active network counts as
        // disconnected.
        boolean connected = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                connected = false;
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null) {
                    connected = false;
                } else {
                    connected = ni.isConnected();
                }
            }

        } catch (Throwable e) {
            if (debug) Log.w("openvpn", "Check network exception:" + e.getMessage());
        }
        return connected;
    }

    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new PackageAddedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(packageReceiver, filter);
        }
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    private boolean isRegionAllowed() {
        // Returns false for the country code CN or IR. With an empty code it falls back to the
        // first system locale and returns false for the Chinese language outside a CN region, or
        // for an IR region. Any other code returns true. onStartCommand passes the result as
        // shuntPangle, so ad_apps exclusions apply only in allowed regions.
        String country = VpnUtils.getCountryCode(this);
        //过滤国家和语言设置
        if (country.equals("CN") || country.equals("IR")) {
            return false;
        } else if ("".equals(country)) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else {
                locale = Locale.getDefault();
            }
            String language = locale.getLanguage();
            String slCountry = locale.getCountry();
            if (("zh".equalsIgnoreCase(language) && !slCountry.equalsIgnoreCase("CN"))
                    || "IR".equalsIgnoreCase(slCountry)) {
                return false;
            }
        }
        return true;
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Registered only in normal mode, and only when shunting was applied. Within five minutes of
     * the last connect, a newly added package with a launcher intent makes the service shut down
     * the VPN, launch that app, and reconnect 10 s later through resumeRunnable.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            long duration = System.currentTimeMillis() - VpnManager.peekInstance().getLastConnectTime();
            if (duration <= 5 * 60 * 1000 && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    VpnManager.peekInstance().trackVpnEvent("vpn_8_shunt_install");

                    // The data string has the form package:<name>, and substring(8) drops the
                    // eight-character "package:" prefix.
                    String pkgName = dataString.substring(8);
                    PackageManager pm = getPackageManager();
                    Intent mainIntent = pm.getLaunchIntentForPackage(pkgName);
                    if (mainIntent != null) {
                        shutdown();
                        startActivity(mainIntent);
                        handler.postDelayed(resumeRunnable, 10 * 1000);
                        VpnManager.peekInstance().trackEvent("vpn_6_install_reconnect_start");
                    }
                }
            }
        }
    }
}
