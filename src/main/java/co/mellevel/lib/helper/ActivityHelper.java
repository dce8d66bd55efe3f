package co.mellevel.lib.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.openvpn.OpenVpnService;

/**
 * Remembers the activity a VPN connection was made from: the system's VPN dialog ("configure")
 * opens it for the connections that follow.
 */
public class ActivityHelper {
    public static void recordActivity(Class<? extends Activity> activity) {
        // Does nothing while the service is not running, so it only takes effect once the service
        // exists.
        Context context = OpenVpnService.getInstance();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the earlier pending intent.
        // Android 12 and later require the mutability flag.
        OpenVpnService.setConfigureIntent(PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
