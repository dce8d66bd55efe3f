package free.vpn.unblock.proxy.vpn.master.pro.core;

/**
 * Process-wide flags that reset to false when the process restarts.
 */
public class VpnState {
    /** Set once a VIP order is verified. */
    public static boolean vipOrderVerified = false;
    /** The main screen came back from an ad page. */
    public static boolean fromAdActivity = false;
    /** The VIP terms dialog is open and is shown again on resume. */
    public static boolean termsDialogOpen = false;
}
