package co.mellevel.lib.utils;

import android.content.Context;

/**
 * init must run before any getter. Until then appContext is null and is passed to buildVpnSdkKey
 * as is.
 */
public class BroadcastActions {
    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so this static field does not hold on to an
        // Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * 监听连接状态变化广播的Action
     *
     * @return The broadcast action for action status
     */
    public static String getStatusBroadcastAction() {
        return VpnUtils.buildVpnSdkKey(appContext, "openvpn_broadcast_status");
    }

    /**
     * 监听连接后流量统计广播的Action
     *
     * @return The broadcast action for traffic status
     */
    public static String getTrafficBroadcastAction() {
        return VpnUtils.buildVpnSdkKey(appContext, "openvpn_broadcast_traffic");
    }

    public static String getActivateBroadcastAction() {
        return VpnUtils.buildVpnSdkKey(appContext, "openvpn_activate");
    }

    /**
     * The action to monitor service bound
     */
    public static String getBindServiceAction() {
        return VpnUtils.buildVpnSdkKey(appContext, "openvpn_bind_service");
    }

    /**
     * The action to notify that the user info has changed
     **/
    public static String getUserInfoChangedAction() {
        return VpnUtils.buildVpnSdkKey(appContext, "user_info_changed");
    }
}
