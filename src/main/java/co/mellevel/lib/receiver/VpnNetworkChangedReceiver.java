/*
 * Keeps at most one connectivity receiver per listener in a static map, so repeated register calls
 * for the same listener add nothing. register and unregister are synchronized on the class.
 * unregister removes the map entry before it detaches the receiver.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener when the device's network connectivity changes.
 */
public class VpnNetworkChangedReceiver extends BroadcastReceiver {
    /**
     * Keyed by the listener's equals and hashCode. An entry exists exactly while its receiver is
     * registered.
     */
    private static final Map<NetworkChangedListener, VpnNetworkChangedReceiver> receivers = new HashMap<>();
    private final NetworkChangedListener listener;

    public interface NetworkChangedListener {
        void onNetworkChanged(Context context);
    }

    private VpnNetworkChangedReceiver(NetworkChangedListener listener) {
        this.listener = listener;
    }

    public static synchronized void register(Context context, NetworkChangedListener listener) {
        if (receivers.containsKey(listener)) {
            return;
        }
        VpnNetworkChangedReceiver receiver = new VpnNetworkChangedReceiver(listener);
        // The given context is used as it is, so unregister should get the same context the
        // registration was made on.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receivers.put(listener, receiver);
    }

    public static synchronized void unregister(Context context, NetworkChangedListener listener) {
        VpnNetworkChangedReceiver receiver = receivers.remove(listener);
        // A listener that is unknown or already removed is ignored.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every connectivity broadcast is forwarded, with no check of what changed.
        listener.onNetworkChanged(context);
    }
}
