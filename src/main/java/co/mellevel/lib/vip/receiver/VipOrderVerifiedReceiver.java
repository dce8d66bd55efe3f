/*
 * Registers one receiver per listener for the order-verified action. The receivers are kept in a
 * static map keyed by listener, so unregister can find the one to remove. register and unregister
 * share the class lock. A listener must be unregistered to drop both the system registration and
 * the map's reference to it.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.vip.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the broadcast {@code <package>.vipsdk.vip_order_verified} (a purchase the server has verified)
 * to each registered listener.
 */
public class VipOrderVerifiedReceiver extends BroadcastReceiver {
    private static final Map<OnOrderVerifiedListener, VipOrderVerifiedReceiver> receivers = new HashMap<>();
    private OnOrderVerifiedListener listener;

    public interface OnOrderVerifiedListener {
        void onOrderVerified();
    }

    private VipOrderVerifiedReceiver(OnOrderVerifiedListener listener) {
        this.listener = listener;
    }

    public static synchronized void register(Context context, OnOrderVerifiedListener listener) {
        // A null or already registered listener is ignored, so repeated registration does not
        // deliver twice.
        if (listener == null || receivers.containsKey(listener)) {
            return;
        }
        VipOrderVerifiedReceiver receiver = new VipOrderVerifiedReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(DeviceUtils.getVipSdkName(context, "vip_order_verified")));
        receivers.put(listener, receiver);
    }

    public static synchronized void unregister(Context context, OnOrderVerifiedListener listener) {
        VipOrderVerifiedReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            // The map entry is already gone at this point; the exception comes from unregistering
            // through a context that does not hold this receiver.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // no-op
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again before the listener is called.
        if (DeviceUtils.getVipSdkName(context, "vip_order_verified").equals(intent.getAction())) {
            listener.onOrderVerified();
        }
    }
}
