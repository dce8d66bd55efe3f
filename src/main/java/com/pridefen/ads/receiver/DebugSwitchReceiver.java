/*
 * Listens for a debug broadcast that toggles logging or test mode, or forces which ad source
 * CTService uses. Each broadcast changes one setting: the LOG extra is checked first, then TEST,
 * then PRI, and the first one present wins. register attaches the single static receiver once per
 * process and never unregisters it.
 */
package com.pridefen.ads.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pridefen.ads.config.DebugConfig;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.utils.YeLog;

public final class DebugSwitchReceiver {

    /**
     * Intent extra names and the action the receiver filters on.
     */
    private static String priorityKey = "PRI";
    private static String logKey = "LOG";
    private static String testKey = "TEST";
    private static String debugAction = "com.pridefen.ads.Debug";

    /**
     * Guards register so that repeated calls do not attach the same receiver twice.
     */
    private static boolean registered = false;

    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String v;
            // Returning after each setting means an intent carrying several extras applies only
            // the first one found, in LOG, TEST, PRI order.
            if (intent.hasExtra(logKey)) {
                // A missing or non-boolean value reads as false.
                boolean enableLog = intent.getBooleanExtra(logKey, false);
                v = Boolean.toString(enableLog);
                YeLog.dp("DebugSwitchReceiver::LogSwitch %s", "--"+v);
                DebugConfig.logEnabled = enableLog;
                return;
            }

            if (intent.hasExtra(testKey)) {
                boolean enableTest = intent.getBooleanExtra(testKey, false);
                v = Boolean.toString(enableTest);
                YeLog.dp("DebugSwitchReceiver::TestSwitch %s", "--"+v);
                DebugConfig.testEnabled = enableTest;
                return;
            }

            if (intent.hasExtra(priorityKey)) {
                String priority = intent.getStringExtra(priorityKey);
                YeLog.dp("DebugSwitchReceiver::AdsPriority %s", "--"+priority);
                // A null priority is treated as default, which clears the forced source. Any
                // unlisted value leaves CTService.adSourceType unchanged.
                switch (priority == null?"default":priority) {
                    case "default":
                        CTService.adSourceType = null;
                        break;
                    case "fb":
                        CTService.adSourceType = "fb";
                        break;
                    case "ct":
                        CTService.adSourceType = "ct";
                        break;
                    case "ad_c":
                        CTService.adSourceType = "ad_c";
                        break;
                    case "ad_d":
                        CTService.adSourceType = "ad_d";
                        break;
                    default:
                }
            }

        }
    };

    public static void register(Context context) {
            if(!registered) {
                registered = true;
                YeLog.i("DebugSwitchReceiver >> registerReceiver");
                IntentFilter filter = new IntentFilter();
                filter.addAction(debugAction);
                // On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED,
                // so broadcasts from other apps do not reach it. Older versions use the form
                // without a flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            }
    }
}
