/*
 * Asks the user to turn on NFC and reports the answer to an NfcDialogListener. The positive button
 * calls onConfirm, and the neutral button calls cancel. Because the dialog is cancelable, closing
 * it any other way, such as with back or an outside tap, also calls cancel through the dismiss
 * listener. Each button first removes that dismiss listener, so a later dismissal does not add a
 * second callback after the button's own.
 */
package com.miui.mishare.view;

import android.content.Context;
import android.content.DialogInterface;

import com.miui.mishare.connectivity.R;

import miuix.appcompat.app.AlertDialog;

public class NfcEnableDialog extends AlertDialog {
    private Context context;
    private NfcDialogListener listener;

    public interface NfcDialogListener {
        void onConfirm();

        void cancel();
    }

    /**
     * The listener may be null, in which case the dialog just closes without reporting anything.
     */
    public NfcEnableDialog(Context context, NfcDialogListener nfcDialogListener) {
        super(context);
        setup(context, nfcDialogListener);
    }

    private void setup(Context context, NfcDialogListener nfcDialogListener) {
        this.context = context;
        this.listener = nfcDialogListener;
        setTitle(R.string.share_open_nfc_title);
        setMessage(context.getString(R.string.share_open_nfc_content));
        setCancelable(true);
        String confirmText = context.getString(R.string.btn_sure);
        setButton(DialogInterface.BUTTON_POSITIVE, confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Removing the dismiss listener first keeps a confirm from being followed by a
                // cancel when the dialog closes.
                NfcEnableDialog.this.setOnDismissListener(null);
                if (NfcEnableDialog.this.listener != null) {
                    NfcEnableDialog.this.listener.onConfirm();
                }
            }
        });
        String cancelText = context.getString(R.string.btn_cancel);
        setButton(DialogInterface.BUTTON_NEUTRAL, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                NfcEnableDialog.this.setOnDismissListener(null);
                if (NfcEnableDialog.this.listener != null) {
                    NfcEnableDialog.this.listener.cancel();
                }
            }
        });
        // Handles closing without a button press, which setCancelable(true) allows.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (NfcEnableDialog.this.listener != null) {
                    NfcEnableDialog.this.listener.cancel();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }
}
