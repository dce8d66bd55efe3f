/*
 * Registers a receiver for the activation broadcast action and passes each integer step extra to a
 * single listener. register builds the receiver, attaches it to the application context and
 * returns it, so the caller holds the handle this registration is tied to.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import co.mellevel.lib.utils.BroadcastActions;

/**
 * Hands the steps that activation and the server list broadcast (101/102 activation, 103/104 server list,
 * 120/121 ping test) to a listener.
 */
public class VpnActivateReceiver extends BroadcastReceiver {
    private final ActivateListener listener;

    public interface ActivateListener {
        void onStep(int step);
    }

    private VpnActivateReceiver(ActivateListener listener) {
        this.listener = listener;
    }

    public static VpnActivateReceiver register(Context context, ActivateListener listener) {
        VpnActivateReceiver receiver = new VpnActivateReceiver(listener);
        IntentFilter filter = new IntentFilter(BroadcastActions.getActivateBroadcastAction());
        // Registering on the application context keeps the receiver alive past the caller's
        // Activity.
        Context appContext = context.getApplicationContext();
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it; older versions use the plain two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a step extra are dropped, so the default 0 below is never passed on.
        // The listener runs on the main thread, where Android delivers broadcasts to registered
        // receivers by default.
        if (intent.hasExtra("step")) {
            listener.onStep(intent.getIntExtra("step", 0));
        }
    }
}
