/*
 * Maps numeric VPN error codes to fixed string names through a static lookup table that is filled
 * once, when the class loads.
 */
package co.mellevel.lib;

import android.util.SparseArray;

public class VpnErrorMessages {
    private static SparseArray<String> errorMessages = new SparseArray<>();

    static {
        errorMessages.put(1, "VPN_TRAFFIC_OUT");
        errorMessages.put(2, "VPN_SERVER_INVALID");
        errorMessages.put(3, "VPN_CONFIG_INVALID");
        errorMessages.put(4, "OS_INCOMPATIBLE");
        errorMessages.put(5, "VPN_NOT_AUTH");
        errorMessages.put(6, "VPN_NETWORK_INVALID");
        errorMessages.put(7, "FAIL_TO_AUTHORIZE");
    }

    public static String getErrorMessage(int errorCode) {
        String message = errorMessages.get(errorCode);
        // Any code outside 1 to 7, including zero or a negative value, gets UNKNOWN instead of
        // null, so callers never receive a null name.
        if (message == null) {
            message = "UNKNOWN";
        }

        return message;
    }
}
