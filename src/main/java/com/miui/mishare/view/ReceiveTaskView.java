package com.miui.mishare.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.R;

import app.util2.MiShareLogger;

/**
 * The dialog of one incoming task in MiShareReceiveActivity. Status 1: the sender waits for an
 * answer (accept / decline). Status 2: receiving, with progress (cancel / hide). Status 3: done or
 * failed (done). The task leaves the activity through Callback.onTaskRemoved once the user
 * answered, cancelled or closed the finished dialog; hide keeps it (its notification goes on).
 */
public class ReceiveTaskView {
    private static final String TAG = "ReceiveTaskView";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RECEIVING = 2;
    public static final int STATUS_COMPLETED = 3;

    public interface Callback {
        void onTaskRemoved(MiShareTask task);
    }

    private final Activity activity;
    private Callback callback;
    private IMiShareService service;
    private MiShareTask task;
    private int status;
    private int errorType = -1;
    private int errorCode = -1;
    private boolean remote;
    private boolean completedFiles;
    private String[] filePaths = new String[0];

    private AlertDialog dialog;
    private int dialogStatus;
    private TextView messageView;
    private ProgressBar progressBar;

    public ReceiveTaskView(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setService(IMiShareService service) {
        this.service = service;
    }

    public MiShareTask getTask() {
        return task;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Files were received: all of them (the paths of a successful task), or some before a failure.
     */
    public boolean hasCompletedFiles() {
        return completedFiles || filePaths.length > 0;
    }

    public String[] getFilePaths() {
        return filePaths;
    }

    public void setTask(MiShareTask task, int status, int errorType, int errorCode, boolean isRemote,
            boolean hasFileCompleted) {
        this.task = task;
        this.status = status;
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.remote = isRemote;
        this.completedFiles = hasFileCompleted;
        show();
    }

    /**
     * Progress of the running receive: the total size as text and the fraction done.
     */
    public void updateProgress(String totalSize, float fraction) {
        if (status != STATUS_RECEIVING) {
            status = STATUS_RECEIVING;
            show();
        }
        if (progressBar != null) {
            progressBar.setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * 100));
        }
        if (messageView != null) {
            messageView.setText(Math.round(fraction * 100) + "% / " + totalSize);
        }
    }

    public void onTaskCompleted(int errorType, int errorCode, boolean isRemote, String[] files,
            boolean hasFileCompleted) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.remote = isRemote;
        this.filePaths = files == null ? new String[0] : files;
        this.completedFiles = hasFileCompleted;
        this.status = STATUS_COMPLETED;
        show();
    }

    /**
     * Closes the dialog without removing the task (the activity is going away).
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean failed() {
        return errorType != -1 || errorCode != -1;
    }

    private void show() {
        if (task == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog != null && dialogStatus == status && dialog.isShowing()) {
            if (status == STATUS_COMPLETED) {
                messageView.setText(failed() ? R.string.receive_error : R.string.receive_complete);
            }
            return;
        }
        dismiss();
        dialogStatus = status;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, 0);
        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(messageView);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(status == STATUS_RECEIVING ? View.VISIBLE : View.GONE);
        content.addView(progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.mi_drop)
                .setView(content)
                .setCancelable(false);
        switch (status) {
            case STATUS_PENDING:
                int count = Math.max(1, task.count);
                messageView.setText(activity.getResources().getQuantityString(
                        R.plurals.someone_send_file_to_you_files, count, senderName(), count));
                builder.setPositiveButton(R.string.receive_file, (d, which) -> accept());
                builder.setNegativeButton(R.string.refuse_file, (d, which) -> refuse());
                break;
            case STATUS_RECEIVING:
                messageView.setText("");
                builder.setNegativeButton(R.string.cancel_receive, (d, which) -> cancel());
                builder.setPositiveButton(R.string.hide, (d, which) -> dismiss());
                break;
            default:
                messageView.setText(failed() ? R.string.receive_error : R.string.receive_complete);
                builder.setPositiveButton(R.string.complete, (d, which) -> remove());
                break;
        }
        dialog = builder.create();
        dialog.show();
    }

    private String senderName() {
        String name = task.device != null ? task.device.getExtras().getString("nickname") : null;
        return name != null ? name : "";
    }

    private void accept() {
        try {
            if (service != null) {
                service.receive(task);
            }
            status = STATUS_RECEIVING;
            show();
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "receive failed", e);
        }
    }

    private void refuse() {
        try {
            if (service != null) {
                service.refuse(task);
            }
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "refuse failed", e);
        }
        remove();
    }

    private void cancel() {
        try {
            if (service != null) {
                service.cancel(task);
            }
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "cancel failed", e);
        }
        remove();
    }

    private void remove() {
        dismiss();
        if (callback != null) {
            callback.onTaskRemoved(task);
        }
    }
}
