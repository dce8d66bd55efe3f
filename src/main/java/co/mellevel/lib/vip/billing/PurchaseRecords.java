/*
 * Keeps one int of bit flags per purchase token in the "purchase_records" preferences: 1 for
 * pending, 2 for consume asked and 4 for consume finished, with 0 when the token is absent. Each
 * setter reads the current value, sets or clears one bit and writes it back, so flags from
 * separate calls accumulate.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * What has been done with each purchase, by its token: a verification in flight (pending), a consume
 * asked for, a consume finished.
 */
public class PurchaseRecords {
    private static final int PENDING = 1;
    private static final int CONSUMED = 2;
    private static final int CONSUME_FINISHED = 4;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("purchase_records", Context.MODE_PRIVATE);
    }

    private static int getState(Context context, String token) {
        return getPrefs(context).getInt(token, 0);
    }

    private static void setFlag(Context context, String token, int flag, boolean on) {
        int state = getState(context, token);
        // Example: state 1 (pending) with CONSUMED turned on becomes 3; clearing PENDING then
        // leaves 2.
        state = on ? state | flag : state & ~flag;
        getPrefs(context).edit().putInt(token, state).apply();
    }

    public static void markVerifying(Context context, String token) {
        // Sets the same flag as markPending.
        markPending(context, token);
    }

    public static void markPending(Context context, String token) {
        setFlag(context, token, PENDING, true);
    }

    public static void clearPending(Context context, String token) {
        setFlag(context, token, PENDING, false);
    }

    public static boolean isPending(Context context, String token) {
        return (getState(context, token) & PENDING) != 0;
    }

    public static boolean hasPending(Context context) {
        for (Map.Entry<String, ?> entry : getPrefs(context).getAll().entrySet()) {
            // Scans every stored entry; non-Integer values are skipped, and one entry with bit 1
            // set is enough.
            if (entry.getValue() instanceof Integer && ((Integer) entry.getValue() & PENDING) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void markConsumed(Context context, String token) {
        setFlag(context, token, CONSUMED, true);
    }

    public static void markConsumeFinished(Context context, String token) {
        setFlag(context, token, CONSUME_FINISHED, true);
    }

    /** A consumable once its consume was asked for: it is not verified again. */
    public static boolean isProcessed(Context context, String token) {
        // True for any state with bit 2 or 4 set, such as 2, 4 or 6, whether or not it is pending.
        return (getState(context, token) & (CONSUMED | CONSUME_FINISHED)) != 0;
    }

    public static void removePurchase(Context context, String token) {
        // Also drops the entry under the same token in "billing.prefs".
        getPrefs(context).edit().remove(token).apply();
        context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().remove(token).apply();
    }
}
