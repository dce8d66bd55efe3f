/*
 * Writes a debug log line; a null message is logged as "null".
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
