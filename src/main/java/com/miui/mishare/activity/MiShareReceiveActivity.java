/*
 * Hosts one ReceiveTaskView per incoming transfer, kept in a map by task id, and keeps each view
 * in step with progress and completion broadcasts sent through LocalBroadcastManager. Each start
 * and each new intent add or update the view for the "task" extra; a start that leaves the map
 * empty finishes at once, as does removing the last task through the view callback. The bound
 * MiShareService is handed to every view once connected, and its state listener closes everything
 * on states 1, 7 and 0. A foreground monitor reports tasks as foreground while this app is in
 * front, refreshes their notifications otherwise, and closes the screen unless the system UI is in
 * front.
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
import android.os.Looper;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.util.ForegroundMonitor;
import app.util2.MiShareLogger;
import com.miui.mishare.view.ReceiveTaskView;
import com.miui.mishare.view.TaskNotificationManager;

import java.util.HashMap;

import miui.app.Activity;
import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

public class MiShareReceiveActivity extends Activity implements ReceiveTaskView.Callback {
    /**
     * Keyed by MiShareTask.taskId; handleIntent reuses the view for a repeated id instead of
     * adding a second one, while onTaskRemoved and dismissTasks remove entries.
     */
    private HashMap<String, ReceiveTaskView> tasks = new HashMap<>();
    /**
     * Null until connected, so views made earlier receive null from setService and get the binder
     * later in onServiceConnected.
     */
    private IMiShareService service;
    private final TaskProgressReceiver taskReceiver = new TaskProgressReceiver();

    private final class TaskProgressReceiver extends BroadcastReceiver {
        private TaskProgressReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                MiShareTask task;
                String taskId;
                boolean isRemote;
                String[] srcFiles;
                ReceiveTaskView taskView;
                int errorCode;
                long current;
                long total;
                if (intent.getAction().equals("com.miui.mishare.ACTION.RECEIVE_TASK_COMPLETED")) {
                    taskId = intent.getStringExtra("task_id");
                    taskView = tasks.get(taskId);
                    if (taskView != null) {
                        task = taskView.getTask();
                        // The view's current task id must still match the broadcast's, so a
                        // broadcast whose id finds a view now holding another task is ignored.
                        if (TextUtils.equals(task.taskId, taskId)) {
                            errorCode = intent.getIntExtra("error_code", -1);
                            int errorType = intent.getIntExtra("error_type", -1);
                            isRemote = intent.getBooleanExtra("is_remote", false);
                            // Sent as the received FileInfo[]; the view takes their paths.
                            Parcelable[] fileInfos = intent.getParcelableArrayExtra("file_paths");
                            // A missing array passes null on as srcFiles; every element is cast to
                            // FileInfo, so the array must carry only FileInfo entries.
                            srcFiles = fileInfos == null ? null : new String[fileInfos.length];
                            for (int i = 0; srcFiles != null && i < fileInfos.length; i++) {
                                srcFiles[i] = ((FileInfo) fileInfos[i]).path;
                            }
                            boolean hasFileCompleted = intent.getBooleanExtra("has_file_completed", false);
                            taskView.onTaskCompleted(errorType, errorCode, isRemote, srcFiles, hasFileCompleted);
                        }
                    }
                } else if (intent.getAction().equals("com.miui.mishare.UPDATE_PROGRESS")) {
                    taskId = intent.getStringExtra("task_id");
                    taskView = tasks.get(taskId);
                    if (taskView != null) {
                        task = taskView.getTask();
                        if (TextUtils.equals(task.taskId, taskId)) {
                            current = intent.getLongExtra("current", 0);
                            total = intent.getLongExtra("total", 100);
                            // Zero or negative totals are skipped, which avoids dividing by zero;
                            // for example current 512 and total 2048 give a fraction of 0.25, with
                            // the total shown through MiShareUtils.formatSize.
                            if (total > 0) {
                                taskView.updateProgress(MiShareUtils.formatSize(total), ((float) current) / ((float) total));
                            }
                        }
                    }
                }
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            MiShareReceiveActivity.this.service = IMiShareService.Stub.asInterface(service);
            // Views created before the connection got a null service, so each one is given the
            // live binder here.
            for (ReceiveTaskView v : tasks.values()) {
                v.setService(MiShareReceiveActivity.this.service);
            }
            try {
                MiShareReceiveActivity.this.service.registerStateListener(MiShareReceiveActivity.this.stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareReceiveActivity", "onServiceConnected: ", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MiShareReceiveActivity.this.service = null;
        }
    };

    /**
     * Runs when this app is in front; each task in the map is reported to TaskNotificationManager
     * as being in the foreground.
     */
    private void showTaskNotifications() {
        for (ReceiveTaskView v : tasks.values()) {
            TaskNotificationManager.getInstance().onTaskForeground(v.getTask());
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.setClassLoader(MiShareReceiveActivity.class.getClassLoader());
                MiShareTask task = (MiShareTask) bundle.getParcelable("task");
                if (task != null) {
                    // The task is marked as not in the background before its view updates;
                    // refreshTaskNotifications marks it background again for status 3 with
                    // completed files.
                    TaskNotificationManager.getInstance().setTaskInBackground(task.taskId, false);
                    // Absent extras default to status 1, error type and code -1, and false for
                    // isRemote and hasFileCompleted.
                    int status = intent.getIntExtra("task_status", 1);
                    int errorType = intent.getIntExtra("error_type", -1);
                    int errorCode = intent.getIntExtra("error_code", -1);
                    boolean isRemote = intent.getBooleanExtra("is_remote", false);
                    boolean hasFileCompleted = intent.getBooleanExtra("has_file_completed", false);
                    ReceiveTaskView taskView = tasks.get(task.taskId);
                    // The first intent for a task id creates and registers its view; later ones
                    // only update it through setTask.
                    if (taskView == null) {
                        taskView = new ReceiveTaskView(this);
                        taskView.setCallback(this);
                        taskView.setService(service);
                        tasks.put(task.taskId, taskView);
                    }
                    taskView.setTask(task, status, errorType, errorCode, isRemote, hasFileCompleted);
                }
            }
        }
    }

    private void registerTaskReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.mishare.ACTION.RECEIVE_TASK_COMPLETED");
        filter.addAction("com.miui.mishare.UPDATE_PROGRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.taskReceiver, filter);
    }

    private void refreshTaskNotifications() {
        for (ReceiveTaskView v : tasks.values()) {
            MiShareTask task;
            // Status 1 posts a pending notification, 2 a running one, and 3 a completed one only
            // when files have completed; other statuses post nothing.
            if (v.getStatus() == 1) {
                TaskNotificationManager.getInstance().notifyPendingTask(this, v.getTask());
            } else if (v.getStatus() == 2) {
                TaskNotificationManager.getInstance().notifyRunningTask(v.getTask());
            } else if (v.getStatus() == 3 && v.hasCompletedFiles()) {
                task = v.getTask();
                if (task == null) {
                    // A null task at status 3 ends the whole loop, so views after it in the map
                    // are not refreshed on this pass.
                    break;
                }
                TaskNotificationManager.getInstance().setTaskInBackground(task.taskId, true);
                TaskNotificationManager.getInstance().notifyCompletedTask(this, task.taskId, v.getFilePaths(), false);
            }
        }
    }

    private void bindMiShareService() {
        bindService(new Intent(this, MiShareService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMiShareService() {
        if (this.service != null) {
            try {
                this.service.unregisterStateListener(this.stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareReceiveActivity", "unbindService: ", ex);
            }
            unbindService(this.serviceConnection);
            this.service = null;
        }
    }

    private void dismissTasks() {
        for (ReceiveTaskView v : tasks.values()) {
            // Views are dismissed only while the activity is neither finishing nor destroyed, but
            // the map is emptied in every case.
            if (!(isFinishing() || isDestroyed())) {
                v.dismiss();
            }
        }
        tasks.clear();
    }

    private boolean hasNoTasks() {
        return tasks.isEmpty();
    }

    @Override
    public void onTaskRemoved(MiShareTask task) {
        // Called back by a ReceiveTaskView; removing the last task finishes the activity with no
        // exit animation.
        tasks.remove(task.taskId);
        if (hasNoTasks()) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the window content is installed, so these run
        // ahead of super.onCreate.
        requestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Binding, the local receiver and the foreground listener are all set up here and released
        // together in onDestroy.
        bindMiShareService();
        registerTaskReceiver();
        ForegroundMonitor.registerListener(foregroundListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.taskReceiver);
        unbindMiShareService();
        ForegroundMonitor.unregisterListener(foregroundListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled directly and not stored with setIntent, so the next onStart,
        // which reads getIntent, does not process it again.
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleIntent(getIntent());
        // Clearing the intent means a later onStart, after returning to the foreground, adds
        // nothing again; handleIntent accepts the null.
        setIntent(null);
        if (hasNoTasks()) {
            finish();
        }
    }

    /**
     * Registered with ForegroundMonitor in onCreate and unregistered in onDestroy.
     */
    private IForegroundInfoListener.Stub foregroundListener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo info) {
            // Binder calls arrive off the main thread, where the task views and their map live.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(() -> onForegroundInfoChanged(info));
                return;
            }
            String foregroundPkg = info.mForegroundPackageName;
            if (TextUtils.equals(foregroundPkg, MiShareReceiveActivity.this.getPackageName())) {
                MiShareReceiveActivity.this.showTaskNotifications();
                return;
            }
            // With another package in front, pending, running and completed tasks are posted as
            // notifications so they stay reachable outside this screen.
            MiShareReceiveActivity.this.refreshTaskNotifications();
            // Only the system UI (e.g. the notification shade) keeps this screen open.
            if (!TextUtils.equals(foregroundPkg, "com.android.systemui")) {
                MiShareReceiveActivity.this.dismissTasks();
                MiShareReceiveActivity.this.finish();
            }
        }
    };

    private IMiShareStateListener.Stub stateListener = new IMiShareStateListener.Stub() {
        @Override
        public void onStateChanged(int state) {
            // States 1, 7 and 0 close every task view and the activity, on the main thread.
            if (state == 1 || state == 7 || state == 0) {
                runOnUiThread(() -> {
                    dismissTasks();
                    finish();
                });
            }
        }
    };
}
