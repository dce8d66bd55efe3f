/*
 * Shows short toasts through one lazily created shared instance that remembers the last toast, so
 * each new message cancels the previous one before appearing.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static ToastUtil instance;
    private Toast toast;

    public static ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /** Shows the text, replacing the toast still on screen. */
    public void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        // Built on the application context, so the remembered toast keeps no reference to the
        // calling activity.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
