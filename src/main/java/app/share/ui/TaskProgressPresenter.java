/*
 * Shows an overlay dialog with a task detail view for one share task and keeps it updated from
 * local progress broadcasts. startProgress registers the receiver, reads the task from the intent,
 * shows the dialog and binds the initial status. Broadcasts for other task ids are ignored.
 * Progress extras move the bar, and a finished flag rebinds the view with status 3 and the error
 * extras. View actions, state changes to 0, 1 or 7, and cancelling all go through dismissDialog,
 * which closes the dialog and releases the presenter.
 */
package app.share.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.DialogController;
import com.miui.mishare.view.TaskDetailView;

import app.util2.FeedbackLauncher;

import app.mishare.util.ShareFileUtils;

import miuix.appcompat.app.AlertDialog;

import stats.StatTracker;

import broadcast.LocalBroadcastHelper;

public class TaskProgressPresenter extends ShareServicePresenter
        implements TaskDetailView.ActionListener {

    private TaskDetailView progressView;
    private ProgressDialog dialog;
    private MiShareTask task;

    /**
     * Broadcasts are matched to this task by the task_id extra. A missing current defaults to 0
     * and a missing total to 100.
     */
    private final BroadcastReceiver progressReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String taskId = intent.getStringExtra("task_id");
                    if (!TextUtils.equals(task.taskId, taskId)) {
                        return;
                    }
                    if (intent.getBooleanExtra("finished", false)) {
                        handleFinished(3, intent);
                    } else {
                        long bytes = intent.getLongExtra("current", 0);
                        long total = intent.getLongExtra("total", 100);
                        onProgress(bytes, total);
                    }
                }
            };

    public TaskProgressPresenter(Context context, IBinder service) {
        super(context, service);
    }

    private void handleFinished(int status, Intent intent) {
        // Missing error extras default to -1, and is_remote defaults to false.
        int errorCode = intent.getIntExtra("error_code", -1);
        int errorType = intent.getIntExtra("error_type", -1);
        boolean incoming = intent.getBooleanExtra("is_remote", false);
        progressView.bindTask(task, status, errorType, errorCode, incoming);
    }

    @Override
    public void onAction(String tag) {
        switch (tag) {
            case "tag_dialog_operate_cancel":
                cancelTask(task);
                StatTracker.trackEvent("782.1.0.1.34837", "取消发送");
                break;
            case "tag_dialog_operate_dismiss":
                StatTracker.trackEvent("782.1.0.1.34837", "隐藏");
                break;
            case "tag_dialog_operate_feedback":
                FeedbackLauncher.startFeedback(context);
                break;
        }
        // Every action closes the dialog. For cancel, onTaskCancelled has already dismissed it, so
        // this second call finds the dialog null and does nothing.
        dismissDialog();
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
        // Release runs only when a dialog is present, so repeated calls release once.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            release();
        }
    }

    @Override
    public void release() {
        super.release();
        LocalBroadcastHelper.getInstance(context).unregisterReceiver(progressReceiver);
    }

    public void showDefaultState() {
        // Passing -1 for both error values matches the defaults handleFinished uses when the error
        // extras are absent.
        updateState(-1, -1, false);
    }

    public void updateState(int error, int errorCode, boolean sourceChanged) {
        progressView.bindTask(task, 3, error, errorCode, sourceChanged);
    }

    public void startProgress(Intent intent) {
        LocalBroadcastHelper.getInstance(context).registerReceiver(progressReceiver, new IntentFilter("com.miui.mishare.UPDATE_PROGRESS"));
        task = intent.getParcelableExtra("task");
        dialog = new ProgressDialog();
        dialog.show();
        // The status defaults to 1 when the intent carries none. handleFinished binds
        // progressView, which is assigned only in ProgressDialog.createDialog.
        handleFinished(intent.getIntExtra("task_status", 1), intent);
        StatTracker.trackView("782.1.0.1.34836");
    }

    public void onProgress(long current, long total) {
        // The positive-total guard avoids dividing by zero. For example, 512 of 2048 bytes gives a
        // fraction of 0.25, and the total is converted to KB for display.
        if (total > 0) {
            progressView.updateProgress(ShareFileUtils.bytesToKb(total), (float) current / total);
        }
    }

    private class ProgressDialog extends DialogController {
        @Override
        protected AlertDialog createDialog() {
            // The detail view is built with a day/night themed context, while the dialog itself
            // uses the presenter's context with the dialog style.
            Context ctx = new ContextThemeWrapper(TaskProgressPresenter.this.context, R.style.Theme_DayNight);
            progressView = new TaskDetailView(ctx);
            progressView.setActionListener(TaskProgressPresenter.this);
            AlertDialog dialog = new AlertDialog.Builder(TaskProgressPresenter.this.context, R.style.MiuixDialog)
                            .setCancelable(false)
                            .setPositiveButton(R.string.cancel_task, null)
                            .setNegativeButton(R.string.hide, null)
                            .create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            dialog.setView(progressView);
            return dialog;
        }

        @Override
        protected void setupDialog(AlertDialog dialog) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            progressView.setButtons(positiveButton, negativeButton);
        }
    }
}
