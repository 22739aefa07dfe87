/*
 * Builds and shows a confirmation dialog for stopping a receive, and records stats for its
 * exposure and for each button click. show() builds a new dialog on every call and keeps it in a
 * field so that dismiss() can close it later. The confirm button runs the action given to
 * setConfirmAction and then closes the dialog. The cancel button only records its click.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.miui.mishare.connectivity.R;

import stats.StatTracker;

import app.util2.DialogCutoutUtil;

import miuix.appcompat.app.AlertDialog;

public class CancelReceiveDialog {

    private Context context;
    private AlertDialog dialog;
    private Runnable confirmAction;

    public CancelReceiveDialog(Context context) {
        this.context = context;
    }

    /**
     * Only records the click; unlike the confirm handler it runs no action and makes no dismiss
     * call.
     */
    private static void onCancelClicked(DialogInterface dialogInterface, int paramInt) {
        StatTracker.trackClick("782.1.0.1.34841", "\u53d6\u6d88");
    }

    /**
     * The action runs before dismiss(), so it still sees the dialog open. With no action set, the
     * button just records the click and closes the dialog.
     */
    private void onConfirmClicked(DialogInterface dialogInterface, int paramInt) {
        StatTracker.trackClick("782.1.0.1.34841", "\u786e\u8ba4");
        if (this.confirmAction != null) {
            this.confirmAction.run();
        }
        dialogInterface.dismiss();
    }

    /**
     * Does nothing if show() has not been called yet, because the dialog field is still null then.
     */
    public void dismiss() {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    /**
     * Returns this so the call can be chained before show(). The field is read when the button is
     * clicked, so setting it after show() also takes effect.
     */
    public CancelReceiveDialog setConfirmAction(Runnable runnable) {
        this.confirmAction = runnable;
        return this;
    }

    public CancelReceiveDialog show() {
        // setCancelable(false) means the back key and outside taps cannot close the dialog, so
        // only the two buttons can end it.
        this.dialog = (new AlertDialog.Builder(this.context, R.style.MiuixDialog))
                .setMessage(this.context.getString(R.string.confirm_cancel_receive))
                .setCancelable(false)
                .setNegativeButton(this.context.getResources().getString(R.string.btn_cancel), (DialogInterface.OnClickListener) (dialogInterface, paramInt) -> onCancelClicked(dialogInterface, paramInt))
                .setPositiveButton(this.context.getResources().getString(R.string.btn_sure), (DialogInterface.OnClickListener) (dialogInterface, paramInt) -> onConfirmClicked(dialogInterface, paramInt))
                .create();
        // The enter animation is turned off on API level 29 (Q) and below; newer versions keep it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            this.dialog.setEnableEnterAnim(false);
        // TYPE_APPLICATION_OVERLAY
        this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // The overlay window type set just above must be in place before show(). It lets the
        // dialog appear over other apps from a context that is not an activity, which needs the
        // overlay permission.
        this.dialog.show();
        DialogCutoutUtil.applyCutoutMode(this.dialog);
        StatTracker.trackExpose("782.1.0.1.34840");
        return this;
    }
}
