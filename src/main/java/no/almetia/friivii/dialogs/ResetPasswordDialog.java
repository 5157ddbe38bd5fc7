/*
 * Dialog fragment that builds an alert with one email field, checks the address on OK, sends the
 * reset request and closes at once. The answer comes later to this fragment's callbacks, which
 * show it as a toast.
 */
package no.almetia.friivii.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import no.almetia.friivii.app.R;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.InputValidateUtil;

/**
 * Asks for the email address and requests a new password for it. The argument BUNDLE_EDIT_TEXT
 * prefills the address.
 */
public class ResetPasswordDialog extends DialogFragment implements ProfileService.PasswordResetResponseCallback {
    private Context mContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taken from the application so the callbacks still have a context for the toast, since
        // they can arrive after dismiss().
        mContext = getActivity().getApplicationContext();
        final EditText email = new EditText(getActivity());
        email.setHint(R.string.reset_password_hint);
        if (getArguments() != null) {
            // Without arguments the field starts empty.
            email.setText(getArguments().getString("BUNDLE_EDIT_TEXT"));
        }
        // The null listeners give plain buttons. The OK handler is set only in onShow, because the
        // button does not exist before the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password_title)
                .setView(email)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(android.content.DialogInterface d) {
                // The dialog stays open while the address is not valid.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (InputValidateUtil.validateEmailInput(email)) {
                            ProfileService.getInstance().resetPassword(email.getText().toString(),
                                    ResetPasswordDialog.this);
                            // Closes as soon as the request is sent, before any answer, so success
                            // and error appear only as toasts.
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onPasswordReseted() {
        Toast.makeText(mContext, R.string.reset_password_sent, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String errorMessage) {
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
    }
}
