/*
 * Maps VpnThread statuses to texts and keeps the VPN service in the foreground with an ongoing
 * low-importance notification, or takes it out of the foreground when the notification is hidden.
 * Strings are looked up by name in the host app's resources, and formatTraffic turns byte counts
 * into short labels.
 */
package co.mellevel.lib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.openvpn.VpnThread;

import java.util.Locale;

/**
 * The VPN service's notification: in the foreground while connected, with the state or the traffic.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "vpn_status";
    /**
     * Starts false, so showNotification only removes the foreground notification until
     * setVisible(true) is called.
     */
    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getStatusText(Context context, int status) {
        switch (status) {
            case VpnThread.STATUS_CONNECTED:
                return getString(context, "vpn_status_connected");
            case VpnThread.STATUS_CONNECTING:
            // Status 4 (waiting for the openvpn process) reads as connecting; every status other
            // than 3, 4 and 8 reads as disconnected.
            case VpnThread.STATUS_WAIT_PROCESS:
                return getString(context, "vpn_status_connecting");
            default:
                return getString(context, "vpn_status_disconnected");
        }
    }

    public void showNotification(Service service, String title, String text, int status) {
        // Passing true also removes the notification.
        if (!visible) {
            service.stopForeground(true);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed on Android O and later, so this
            // can run on every call.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(service, "vpn_status_channel"), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setOngoing(true);
        if (text != null) {
            builder.setContentText(text);
        }
        // The fixed id makes each call replace the same notification instead of adding another.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    // the strings of res/values/core.xml, in the app's resources
    private static String getString(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * @param rate whether the amount is a per second rate, shown without decimals
     */
    public static String formatTraffic(long bytes, boolean rate) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Divides by 1024 while the value is at least 1024 and TB is not reached; 1536 bytes
        // becomes 1.5 with unit KB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Rates and plain bytes print without decimals: 1536 gives 1.5KB as an amount but 2KB as a
        // rate, since %.0f rounds 1.5 up.
        return String.format(Locale.US, rate || unit == 0 ? "%.0f%s" : "%.1f%s", value, units[unit]);
    }
}
