/*
 * Shows a non-cancellable overlay dialog asking the user to confirm cancelling a share task, which
 * is read as a parcelable from the starting intent's extras. start collapses the status bar, shows
 * the dialog and registers a receiver for a broadcast action. That broadcast, or a state change to
 * 0, 1 or 7, dismisses the dialog. Confirming calls the base presenter's cancelTask, which also
 * dismisses the dialog. When the dialog reports dismissal, release unregisters the receiver and
 * drops the base presenter's service and state listener.
 */
package app.share.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.DialogController;

import app.util2.SdkCompatUtils;

import app.mishare.util.ShareFileUtils;

import miuix.appcompat.app.AlertDialog;

public class CancelConfirmPresenter extends ShareServicePresenter {
    /**
     * Registered in start and unregistered in release, then set to null so a second release does
     * not unregister it again.
     */
    private CancelReceiver receiver;
    private CancelConfirmDialog dialog;

    public CancelConfirmPresenter(Context context, IBinder service) {
        super(context, service);
    }

    private void showCancelDialog(MiShareTask task) {
        dialog = new CancelConfirmDialog(context, task);
        // Ties the presenter's registrations to the dialog's lifetime: once the controller reports
        // dismissal, everything start and the constructor registered is freed.
        dialog.setDismissListener(
                new DialogController.DismissListener() {
                    @Override
                    public void onDismiss() {
                        release();
                    }
                });
        dialog.show();
    }

    @Override
    public void onStateChanged(int state) {
        if (state == 1
                || state == 7
                || state == 0) {
            dismissDialog();
        }
    }

    @Override
    public void dismissDialog() {
        // Only a started dialog is dismissed and cleared. After the first dismissal the field is
        // null, so later broadcasts or state changes do nothing.
        if (dialog != null && dialog.isStarted()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void release() {
        super.release();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void start(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The class loader is set before reading the parcelable so the task class can be
            // resolved while the bundle is unparceled.
            bundle.setClassLoader(CancelConfirmPresenter.class.getClassLoader());
            MiShareTask task = bundle.getParcelable("task");
            MiShareUtils.collapseStatusBar(context);
            showCancelDialog(task);
        }
        // When this action arrives, the receiver dismisses the dialog; release unregisters it.
        IntentFilter filter = new IntentFilter("com.miui.mishare.NO_NEED_CANCEL");
        receiver = new CancelReceiver();
        SdkCompatUtils.registerReceiver(context,
                receiver, filter, "miui.permission.USE_INTERNAL_GENERAL_API", null, 2);
    }

    private class CancelConfirmDialog extends DialogController {
        private Context context;
        private MiShareTask task;

        public CancelConfirmDialog(Context context, MiShareTask task) {
            this.context = context;
            this.task = task;
        }

        @Override
        protected AlertDialog createDialog() {
            String message;
            // The message wording depends on whether the task holds only images.
            if (ShareFileUtils.isAllImages(task)) {
                message = context.getResources().getString(R.string.confirm_cancel_task_images);
            } else {
                message = context.getResources().getString(R.string.confirm_cancel_task_files);
            }
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.MiuixDialog)
                            .setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton(context.getResources().getString(R.string.btn_exit_send), null)
                            .setPositiveButton(
                                    context.getResources().getString(R.string.btn_cancel_send),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            cancelTask(task);
                                        }
                                    })
                            .create();
            // The enter animation is turned off on API 29 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            // With the overlay window type, the dialog can be shown from a non-activity context,
            // above other apps.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return dialog;
        }

        @Override
        protected void setupDialog(AlertDialog d) {
        }
    }

    public final class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissDialog();
        }
    }
}
