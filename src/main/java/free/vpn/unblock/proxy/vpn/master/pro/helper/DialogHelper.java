/*
 * Builds and shows the app's alert dialogs and returns each one, so the caller can dismiss it. The
 * failure dialog maps its three buttons onto DialogCallback: retry passes back the retry count the
 * dialog was built with, while change-server and feedback carry no value.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class DialogHelper {

    /**
     * Receiver of the failure dialog's choices; onPromotion is part of the contract, but neither
     * dialog here calls it.
     */
    public interface DialogCallback {
        void onRetry(int retryCount);

        void onPromotion(String promotionId);

        void onChange();

        void onFeedback();
    }

    /** The VPN is not offered in the user's region. */
    public static AlertDialog showBlockDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setMessage(R.string.vpn_blocked_region)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
        dialog.show();
        return dialog;
    }

    /** Connecting failed: retry, change the server or send feedback. */
    public static AlertDialog showFailedDialog(Context context, final int retryCount, final DialogCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.connect_failed_title)
            .setMessage(R.string.connect_failed_message)
            .setPositiveButton(R.string.connect_retry, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    // The count is fixed when the dialog is built, so the callback gets the
                    // caller's value unchanged.
                    callback.onRetry(retryCount);
                }
            })
            .setNeutralButton(R.string.connect_change_server, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    callback.onChange();
                }
            })
            .setNegativeButton(R.string.connect_feedback, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    callback.onFeedback();
                }
            })
            .create();
        dialog.show();
        return dialog;
    }
}
