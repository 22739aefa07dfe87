/*
 * Shows a confirmation dialog asking whether to cancel a running send, worded for images or for
 * other files. The outer class keeps the context and the cancel callback, and the inner
 * ConfirmDialog reads both when it builds the dialog and when its positive button is pressed.
 * Callers set the callback, then call show, and can later close the dialog with dismiss.
 */
package app.share.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.DialogController;

import miuix.appcompat.app.AlertDialog;

public class CancelConfirmDialog {
    private Context context;
    /**
     * Read when the positive button is clicked, not when the dialog is built, so it can be set or
     * replaced after show.
     */
    private Runnable cancelCallback;
    /**
     * The most recently shown dialog, or null after dismiss.
     */
    private ConfirmDialog dialog;

    /**
     * Supplies the AlertDialog to the DialogController base class, and chooses the message text
     * from the isImages flag given at construction.
     */
    private class ConfirmDialog extends DialogController {
        private boolean isImages;

        public ConfirmDialog(boolean isImages) {
            this.isImages = isImages;
        }

        @Override
        protected AlertDialog createDialog() {
            String title;
            if (isImages) {
                title = context.getResources().getString(R.string.confirm_cancel_task_images);
            } else {
                title = context.getResources().getString(R.string.confirm_cancel_task_files);
            }

            // The dialog cannot be cancelled, so the user has to press a button to leave it. The
            // negative button has no listener, and only the positive button runs the cancel
            // callback.
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.MiuixDialog)
                    .setMessage(title)
                    .setCancelable(false)
                    .setNegativeButton(context.getResources().getString(R.string.btn_exit_send), null)
                    .setPositiveButton(context.getResources().getString(R.string.btn_cancel_send), this::onCancelClicked)
                    .create();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            // The overlay window type lets the dialog appear above other apps even though it is
            // built from a plain Context rather than an activity.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return dialog;
        }

        /**
         * Runs the callback before dismissing, so the send is cancelled even if dismissing fails.
         * A null callback just closes the dialog.
         */
        private void onCancelClicked(DialogInterface dialog, int which) {
            if (cancelCallback != null) {
                cancelCallback.run();
            }

            dialog.dismiss();
        }

        @Override
        protected void setupDialog(AlertDialog dialog) {
        }
    }

    public CancelConfirmDialog(Context ctx) {
        context = ctx;
    }

    /**
     * Each call builds a new ConfirmDialog and overwrites the reference to any earlier one without
     * dismissing it.
     */
    private void showDialog(boolean isImages) {
        dialog = new ConfirmDialog(isImages);
        dialog.show();
    }

    public void dismiss() {
        // Only a dialog that exists and has been started is dismissed. Clearing the reference
        // makes a second dismiss call do nothing.
        if (dialog != null && dialog.isStarted()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Returns this, so calls can be chained, for example setCancelCallback(cb).show(true).
     */
    public CancelConfirmDialog setCancelCallback(Runnable cb) {
        cancelCallback = cb;
        return this;
    }

    public CancelConfirmDialog show(boolean isImages) {
        MiShareUtils.collapseStatusBar(context);
        showDialog(isImages);
        return this;
    }
}
