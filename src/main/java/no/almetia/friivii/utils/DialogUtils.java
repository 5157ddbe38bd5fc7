package no.almetia.friivii.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows the app's common dialogs.
 */
public class DialogUtils {

    /**
     * Shows a progress dialog that the caller dismisses when the work is done.
     */
    public static ProgressDialog showProgressDialog(Context context, int titleResId, int messageResId) {
        return ProgressDialog.show(context, context.getString(titleResId), context.getString(messageResId), true);
    }

    public static AlertDialog showAlertDialogWithOkButton(Context context, int titleResId, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
