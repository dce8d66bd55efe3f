package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.VpnNode;

/**
 * Process-wide settings. They reset to these values whenever the process restarts.
 */
public class AppConfig {
    /** Node a retry connects to; null lets the VPN core pick the best one. */
    public static VpnNode retryNode = null;
    /** Show the optimal-location text instead of the chosen city. */
    public static boolean hideLocation = false;
    /** A location without a country code shows as the optimal location. */
    public static boolean checkCountryCode = true;
}
