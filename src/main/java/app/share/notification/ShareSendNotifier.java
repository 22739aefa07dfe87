/*
 * Keeps one send notification per task id and runs state changes such as progress, error, success
 * and start tips on it. startNotification creates the notification or reuses the existing one
 * through createNotification, and every other public method looks it up through withNotification,
 * which only logs when the id is unknown. Error and success remove the task from the map, so later
 * calls for that id only log a warning.
 */
package app.share.notification;

import android.content.Context;
import android.util.SparseArray;

import app.task.ShareTaskState;
import app.util2.MiShareLogger;
import app.util2.FocusNotificationHelper;
import notification.NotificationFactory;

import java.util.HashMap;
import java.util.function.Consumer;

public class ShareSendNotifier {
    protected final Context appContext;
    /**
     * Maps a task id to its BaseSendNotification. Entries are added by createNotification and
     * removed by setError and setSuccess.
     */
    protected final HashMap tasks = new HashMap();
    /**
     * Overwritten with the current UI style each time a new notification is created, so it
     * reflects the most recent creation.
     */
    protected int notificationId = 1;
    /**
     * Maps each notification's id to the task object of its state. Entries are only added here.
     */
    public final SparseArray taskTypes = new SparseArray();

    public ShareSendNotifier(Context ctx) {
        appContext = ctx;
    }

    /**
     * Returns the existing notification when the task id is already mapped, so calling
     * startNotification twice reuses one notification instead of creating a second.
     */
    protected BaseSendNotification createNotification(Context ctx, ShareTaskState state) {
        BaseSendNotification baseSendNotification = (BaseSendNotification) tasks.get(state.getTaskId());
        if (baseSendNotification == null) {
            notificationId = FocusNotificationHelper.getNotificationUiStyle(appContext);
            baseSendNotification = NotificationFactory.getSecondaryInstance().createSendNotification(ctx, notificationId, state);
            tasks.put(state.getTaskId(), baseSendNotification);
            taskTypes.put(baseSendNotification.getNotificationId(), state.getTask());
        }
        return baseSendNotification;
    }

    /**
     * Calls that arrive after a task's entry has been removed, or before it is created, are logged
     * and dropped.
     */
    private void withNotification(String taskId, Consumer method) {
        BaseSendNotification notification = (BaseSendNotification) tasks.get(taskId);
        if (notification != null) {
            method.accept(notification);
        } else {
            MiShareLogger.warn("ShareSendNotificationUI", "findNotification fail task id=" + taskId);
        }
    }

    private void withNewNotification(Context ctx, ShareTaskState state, Consumer method) {
        BaseSendNotification notification = createNotification(ctx, state);
        method.accept(notification);
    }

    public void deleteProgress(String taskId) {
        MiShareLogger.debug("ShareSendNotificationUI", "send task delete progress notification!");
        // The method reference compiles only because BaseSendNotification is a SendStateListener.
        withNotification(taskId, (Consumer<BaseSendNotification>) SendStateListener::onProgressDelete);
    }

    public void updateProgress(Context context, String taskId, long sentBytes, long totalBytes) {
        MiShareLogger.debug("ShareSendNotificationUI", "send task set progress!");
        withNotification(taskId, (Consumer<BaseSendNotification>) notification -> setProgress(sentBytes, totalBytes, notification));
    }

    public void notifyError(Context context, String taskId, boolean isPcManager, int type, int code, boolean peerStopped) {
        MiShareLogger.debug("ShareSendNotificationUI", "send task error!");
        withNotification(taskId, (Consumer<BaseSendNotification>) notification -> setError(type, code, peerStopped, taskId, notification));
    }

    public void notifySuccess(Context context, String taskId) {
        MiShareLogger.debug("ShareSendNotificationUI", "send task success!");
        withNotification(taskId, (Consumer<BaseSendNotification>) notification -> setSuccess(taskId, notification));
    }

    public void startNotification(Context ctx, ShareTaskState state) {
        withNewNotification(ctx, state, (Consumer<BaseSendNotification>) this::showStartTips);
    }

    /**
     * Calls showWaitingAp on the task's existing notification. The map entry is left in place.
     */
    public void clearNotification(String taskId) {
        withNotification(taskId, (Consumer<BaseSendNotification>) SendStateListener::showWaitingAp);
    }

    private static void setProgress(long sentBytes, long totalBytes, BaseSendNotification notification) {
        notification.updateProgress(sentBytes, totalBytes);
    }

    /**
     * Removing the entry after the error is shown makes later progress or success calls for this
     * task log a warning and do nothing.
     */
    private void setError(int type, int code, boolean peerStopped, String taskId, BaseSendNotification notification) {
        notification.setTaskError(type, code, peerStopped);
        tasks.remove(taskId);
    }

    private void setSuccess(String taskId, BaseSendNotification notification) {
        notification.setTaskSuccess();
        tasks.remove(taskId);
    }

    private void showStartTips(BaseSendNotification notification) {
        notification.showNotification();
        MiShareLogger.debug("ShareSendNotificationUI","start send task, show tips notification!");
    }
}
