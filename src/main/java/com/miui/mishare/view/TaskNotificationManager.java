/*
 * Posts and clears receive-task notifications from one lazily created instance. notifyPendingTask
 * and notifyRunningTask mark the task as background and post under the id that idFor gives it.
 * notifyCompletedTask posts only for a task still marked background, then clears the mark.
 * onTaskForeground clears the mark, drops the id and cancels whatever that id shows. The id map
 * and the background set are read and changed only under this instance's lock, while posting and
 * cancelling happen outside it. All three kinds of notification for a task share its id, so each
 * post replaces the last one in place.
 */
package com.miui.mishare.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.R;

import app.mishare.util.ShareFileUtils;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Notifications of the receive tasks while the receive screen is in the background: a pending
 * task asks to be accepted, a running one shows that it is receiving, a finished one reports the
 * result. Tapping any of them brings the receive screen back; when the screen shows a task again
 * its notification goes away. One notification id per task.
 */
public class TaskNotificationManager {
    private static final String TAG = "TaskNotificationManager";
    private static final String CHANNEL = "mishare_files_notification";
    private static final String RECEIVE_ACTIVITY = "com.miui.mishare.activity.MiShareReceiveActivity";
    /**
     * Ids are handed out upward from here, one per task; nextId only grows, so an id is never
     * handed out twice while the process lives.
     */
    private static final int FIRST_ID = 4000;

    /**
     * Maps taskId to notification id. An entry lives until onTaskForeground removes it, so a task
     * keeps one id across its pending, running and completed notifications.
     */
    private final Map<String, Integer> notificationIds = new HashMap<>();
    /**
     * Tasks whose screen is away; notifyCompletedTask posts nothing for a task missing here.
     */
    private final Set<String> backgroundTasks = new HashSet<>();
    private int nextId = FIRST_ID;

    private TaskNotificationManager() {
    }

    /**
     * Holder is loaded on the first getInstance call, and the JVM's class initialisation makes
     * that single creation thread-safe without explicit locking.
     */
    private static class Holder {
        static final TaskNotificationManager INSTANCE = new TaskNotificationManager();
    }

    public static TaskNotificationManager getInstance() {
        return Holder.INSTANCE;
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the task's existing id or assigns the next one. The first task gets 4000 and a
     * second gets 4001, while the first asking again still gets 4000; after onTaskForeground drops
     * the first, its next post gets 4002.
     */
    private synchronized int idFor(String taskId) {
        Integer id = notificationIds.get(taskId);
        if (id == null) {
            id = nextId++;
            notificationIds.put(taskId, id);
        }
        return id;
    }

    /**
     * Marks whether the task's screen is in the background; only background tasks are notified.
     */
    public synchronized void setTaskInBackground(String taskId, boolean inBackground) {
        if (taskId == null) {
            return;
        }
        if (inBackground) {
            backgroundTasks.add(taskId);
        } else {
            backgroundTasks.remove(taskId);
        }
    }

    public synchronized boolean isTaskInBackground(String taskId) {
        return taskId != null && backgroundTasks.contains(taskId);
    }

    /**
     * The receive screen shows the task again: it is no longer in the background and its
     * notification is removed.
     */
    public void onTaskForeground(MiShareTask task) {
        if (task == null) {
            return;
        }
        setTaskInBackground(task.taskId, false);
        Integer id;
        // The id is taken out under the lock but cancelled outside it, so the system call does not
        // hold the lock. A task that was never notified has no id, and nothing is cancelled.
        synchronized (this) {
            id = notificationIds.remove(task.taskId);
        }
        if (id != null) {
            MiShareLogger.debug(TAG, "onTaskForeground cancel " + task.taskId);
            getManager(MiShareApplication.getInstance()).cancel(id);
        }
    }

    /**
     * The extras carry the task and the status the notification was posted with: 1 from the
     * pending notification, 2 from the running one. The request code is the task's id, so each
     * task has its own PendingIntent, and FLAG_UPDATE_CURRENT swaps in the latest extras when the
     * same task posts again.
     */
    private PendingIntent createScreenIntent(Context context, MiShareTask task, int id, int status) {
        Intent intent = new Intent();
        intent.setClassName(context, RECEIVE_ACTIVITY);
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        intent.putExtra("task_status", status);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * setPackage keeps the broadcast inside this app. Refuse and receive share the request code
     * but differ in action, so the system keeps them as two separate PendingIntents.
     */
    private PendingIntent createTaskBroadcast(Context context, String action, MiShareTask task, int id) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String deviceName(Context context, MiShareTask task) {
        return DeviceUtil.getDeviceDisplayName(context, task.device);
    }

    private static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * A task waits for the user's choice while its screen is away: ask with receive and refuse.
     */
    public void notifyPendingTask(Context context, MiShareTask task) {
        if (task == null) {
            return;
        }
        // Marked background before posting, so that a later notifyCompletedTask for this task is
        // not skipped.
        setTaskInBackground(task.taskId, true);
        int id = idFor(task.taskId);
        Resources res = context.getResources();
        // Image MIME types pick the images wording. task.count chooses the plural form and also
        // fills the format argument after the device name.
        int plural = ShareFileUtils.isImageMime(task.mimeType)
                ? R.plurals.someone_send_somefile_images : R.plurals.someone_send_somefile_files;
        String title = res.getQuantityString(plural, task.count, deviceName(context, task), task.count);
        // Ongoing and not auto-cancelled, so it stays until the task's id is cancelled or another
        // post for the same id replaces it.
        Notification notification = newBuilder(context)
                .setContentTitle(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(createScreenIntent(context, task, id, 1))
                .addAction(new Notification.Action.Builder(null, context.getString(R.string.refuse_file),
                        createTaskBroadcast(context, "com.miui.mishare.action.REFUSE_TASK", task, id)).build())
                .addAction(new Notification.Action.Builder(null, context.getString(R.string.receive_file),
                        createTaskBroadcast(context, "com.miui.mishare.action.RECEIVE_TASK", task, id)).build())
                .build();
        MiShareLogger.info(TAG, "notifyPendingTask " + task.taskId);
        getManager(context).notify(id, notification);
    }

    /**
     * A task is receiving while its screen is away.
     */
    public void notifyRunningTask(MiShareTask task) {
        if (task == null) {
            return;
        }
        Context context = MiShareApplication.getInstance();
        setTaskInBackground(task.taskId, true);
        int id = idFor(task.taskId);
        Resources res = context.getResources();
        int plural = ShareFileUtils.isImageMime(task.mimeType)
                ? R.plurals.start_receive_files_images : R.plurals.start_receive_files_files;
        String title = res.getQuantityString(plural, task.count, deviceName(context, task), task.count);
        // Indeterminate progress with no maximum. setOnlyAlertOnce keeps re-posts for the same id
        // from alerting again.
        Notification notification = newBuilder(context)
                .setContentTitle(title)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(createScreenIntent(context, task, id, 2))
                .build();
        MiShareLogger.info(TAG, "notifyRunningTask " + task.taskId);
        getManager(context).notify(id, notification);
    }

    /**
     * A background task ended with received files; tapping opens the receive screen on the result.
     * silent posts it without sound or heads-up (only once per task).
     */
    public void notifyCompletedTask(Context context, String taskId, String[] filePaths, boolean silent) {
        // Only a task still marked background is notified; a null taskId counts as foreground
        // here.
        if (!isTaskInBackground(taskId)) {
            MiShareLogger.debug(TAG, "notifyCompletedTask: task in foreground " + taskId);
            return;
        }
        int id = idFor(taskId);
        // A null paths array counts as zero files, and has_file_completed is then false.
        int count = filePaths == null ? 0 : filePaths.length;
        Intent intent = new Intent();
        intent.setClassName(context, RECEIVE_ACTIVITY);
        intent.putExtra("task_id", taskId);
        // Status 3 goes with the completed notification. This intent carries the id and the paths
        // rather than the task object.
        intent.putExtra("task_status", 3);
        intent.putExtra("file_paths", filePaths);
        intent.putExtra("has_file_completed", count > 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = newBuilder(context)
                .setContentTitle(context.getString(R.string.receive_complete))
                .setNumber(count)
                .setAutoCancel(true)
                .setOnlyAlertOnce(silent)
                .setContentIntent(open)
                .build();
        MiShareLogger.info(TAG, "notifyCompletedTask " + taskId + " files=" + count);
        getManager(context).notify(id, notification);
        // Clearing the mark after posting means a second call for the same task is dropped unless
        // something marks it background again. Its id stays mapped, so onTaskForeground can still
        // cancel this notification.
        synchronized (this) {
            backgroundTasks.remove(taskId);
        }
    }
}
