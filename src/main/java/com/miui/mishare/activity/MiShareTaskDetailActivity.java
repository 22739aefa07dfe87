/*
 * Shows one non-cancelable dialog holding a TaskDetailView for the MiShareTask and status in the
 * launching intent, and refreshes it from each new intent. The activity binds MiShareService and
 * registers a state listener once connected. A local progress receiver feeds matching progress
 * into the view and switches it to status 3 when a "finished" broadcast arrives. Any action from
 * the view, states 1, 7 and 0, and any stop all close the screen.
 */
package com.miui.mishare.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.MiShareTask;
import app.mishare.util.ShareFileUtils;
import com.miui.mishare.connectivity.MiShareService;
import app.util2.FeedbackLauncher;
import app.util2.MiShareLogger;
import com.miui.mishare.view.TaskDetailView;

import miui.app.Activity;
import miui.app.AlertDialog;

public class MiShareTaskDetailActivity extends Activity implements TaskDetailView.ActionListener {
    private TaskDetailView detailView;
    private AlertDialog dialog;
    private IMiShareService service;
    private MiShareTask task;
    private int taskStatus;
    private int errorType;
    private int errorCode;
    private boolean isRemote;
    /**
     * Holds bindService's result so unbinding depends on the binding being accepted, not on
     * onServiceConnected having run.
     */
    private boolean bound;

    private void bindMiShareService() {
        bound = bindService(new Intent(this, MiShareService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMiShareService() {
        // Listener removal needs the connected binder, while unbinding below depends only on
        // bound, so a binding that never connected is still released.
        if (this.service != null) {
            try {
                this.service.unregisterStateListener(stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareTaskDetailActivity", "unregisterStateListener: ", ex);
            }
            this.service = null;
        }
        if (bound) {
            unbindService(this.serviceConnection);
            bound = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            MiShareTaskDetailActivity.this.service = IMiShareService.Stub.asInterface(service);
            try {
                MiShareTaskDetailActivity.this.service.registerStateListener(MiShareTaskDetailActivity.this.stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareTaskDetailActivity", "onServiceConnected: ", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MiShareTaskDetailActivity.this.service = null;
        }
    };

    private void showDetailDialog() {
        // The view is rebound from the current fields on every call, while the dialog is created
        // once and reused, so a new intent updates the same dialog.
        detailView.bindTask(task, taskStatus, errorType, errorCode, isRemote);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setCancelable(false).create();
        }
        dialog.setView(detailView);
        dialog.show();
    }

    private void dismissDetailDialog() {
        // The isFinishing check keeps repeated triggers, from actions and state changes, from
        // dismissing and finishing twice.
        if (dialog != null && !isFinishing()) {
            dialog.dismiss();
            finish();
        }
    }

    @Override
    public void onAction(String tag) {
        // Tags other than these two do nothing here, but every action still closes the dialog and
        // finishes the activity.
        switch (tag) {
            case "tag_dialog_operate_cancel":
                // Before the service connects, a cancel action is skipped without notice.
                if (service != null) {
                    try {
                        service.cancel(task);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case "tag_dialog_operate_feedback":
                FeedbackLauncher.startFeedback(this);
                break;
        }
        dismissDetailDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(0);
        bindMiShareService();
        detailView = new TaskDetailView(this);
        detailView.setActionListener(this);
        // Only UPDATE_PROGRESS is heard; completion comes through the same action carrying a
        // "finished" extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("com.miui.mishare.UPDATE_PROGRESS"));
        task = (MiShareTask) getIntent().getParcelableExtra("task");
        // Defaults match onNewIntent: status 1, error code and type -1, isRemote false.
        taskStatus = getIntent().getIntExtra("task_status", 1);
        errorCode = getIntent().getIntExtra("error_code", -1);
        errorType = getIntent().getIntExtra("error_type", -1);
        isRemote = getIntent().getBooleanExtra("is_remote", false);
        showDetailDialog();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity's own teardown in super.onDestroy.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
        unbindMiShareService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The task, status, error fields and isRemote are all replaced.
        task = (MiShareTask) intent.getParcelableExtra("task");
        taskStatus = intent.getIntExtra("task_status", 1);
        errorCode = intent.getIntExtra("error_code", -1);
        errorType = intent.getIntExtra("error_type", -1);
        isRemote = intent.getBooleanExtra("is_remote", false);
        showDetailDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop ends this screen, so coming back requires a new launch.
        if (!isFinishing()) {
            finish();
        }
    }

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String taskId = intent.getStringExtra("task_id");
            // Progress for any other task id is ignored.
            if (!TextUtils.equals(task.taskId, taskId)) {
                return;
            }
            // The error fields are kept for a later showDetailDialog, but status 3 goes only to
            // the view; taskStatus keeps its earlier value.
            if (intent.getBooleanExtra("finished", false)) {
                errorCode = intent.getIntExtra("error_code", -1);
                errorType = intent.getIntExtra("error_type", -1);
                isRemote = intent.getBooleanExtra("is_remote", false);
                detailView.bindTask(task, 3, errorType, errorCode, isRemote);
                return;
            }
            long current = intent.getLongExtra("current", 0);
            long total = intent.getLongExtra("total", 100);
            // A zero or negative total is skipped; for example current 300 of total 1200 gives
            // 0.25, labelled with the total through ShareFileUtils.bytesToKb.
            if (total > 0) {
                detailView.updateProgress(ShareFileUtils.bytesToKb(total), ((float) current) / ((float) total));
            }
        }
    };

    private IMiShareStateListener.Stub stateListener = new IMiShareStateListener.Stub() {
        @Override
        public void onStateChanged(int state) {
            if (state == 1 || state == 7 || state == 0) {
                dismissDetailDialog();
            }
        }
    };
}
