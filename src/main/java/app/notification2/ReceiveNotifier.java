/*
 * Shows incoming-file offers as focus notifications, one per task id. showReceive creates and
 * stores the notification, but it stays unshown until onReceiveIntent gets the matching task and
 * fetches a thumbnail through the service binder. A ThumbnailTask then fills in and shows the
 * confirm prompt. That task sets the task's flag, which showProgress requires before it draws
 * progress; success, error and cancel each end the notification and drop its map entry, so later
 * calls for that id do nothing.
 */
package app.notification2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.nfcshare.view.recv.ReceiveFocusNotification;
import com.miui.mishare.nfcshare.view.recv.NotificationIntentFactory2;

import app.mishare.util.ShareFileUtils;
import app.util2.MiShareLogger;
import notification.NotificationFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ReceiveNotifier extends AbstractNotifier {
    /**
     * Task id to its live notification. An absent key means the task was never shown or has
     * already finished.
     */
    private final Map<String, ReceiveFocusNotification> notifications;
    private final NotificationFactory helper;
    private final Handler handler;

    public ReceiveNotifier() {
        notifications = new HashMap<>();
        helper = new NotificationFactory(2019, new NotificationIntentFactory2(this));
        // The fallback timer and the thumbnail result are both posted to this handler, so they run
        // on one queue.
        handler = helper.getHandler();
    }

    private static void updateProgress(Context context, long value, long total, ReceiveFocusNotification notification) {
        // Passes a 0..1 fraction: 512 of 2048 bytes gives 0.25. showProgress only calls this with
        // a total above zero.
        notification.updateProgress(context, value * 1.0f / total, total);
    }

    private void showFilesDone(Context context, FileInfo[] files, String taskId, ReceiveFocusNotification notification) {
        notification.showReceiveSuccess(context, files);
        notifications.remove(taskId);
    }

    /**
     * Runs the consumer only if the task still has a notification, so calls for unknown or
     * finished ids are ignored.
     */
    private void forEachNotification(String taskId, Consumer<ReceiveFocusNotification> consumer) {
        ReceiveFocusNotification notification = notifications.get(taskId);
        if (notification != null) {
            consumer.accept(notification);
        }
    }

    private void showTaskError(String taskId, int error, Context context, ReceiveFocusNotification notification) {
        MiShareLogger.info("MiShareReceiveNotification", "setTaskError| taskid=" + taskId + ",error=" + error);
        notification.showErrorNotification(context);
        notifications.remove(taskId);
    }

    private void showCancelInfo(String taskId, int error, boolean isRemote, Context context, ReceiveFocusNotification notification) {
        MiShareLogger.info("MiShareReceiveNotification", "setCancelInfo| taskid=" + taskId + ",error=" + error + ",isRemote=" + isRemote);
        // Codes 0 and 1 just remove the notification; any other code replaces it with a cancel
        // notice.
        if (error == 1 || error == 0) {
            notification.dismiss();
        } else {
            notification.showCancelNotification(context);
        }
        notifications.remove(taskId);
    }

    @Override
    public void showProgress(Context context, String taskId, long value, long total) {
        // Progress is drawn only after the ThumbnailTask has set the flag. A zero total is skipped
        // so the float division cannot yield a non-finite fraction.
        if (total > 0 && getFlag(taskId)) {
            forEachNotification(taskId, (notification) -> updateProgress(context, value, total, notification));
        }
    }

    @Override
    public void dismissAll() {
        // Only the notifications are dismissed; flags and the task and mission arrays keep their
        // entries.
        for (ReceiveFocusNotification notification : notifications.values()) {
            notification.dismiss();
        }
        notifications.clear();
    }

    @Override
    public void showFilesReceived(Context context, String taskId, FileInfo[] files) {
        forEachNotification(taskId, (notification) -> showFilesDone(context, files, taskId, notification));
    }

    @Override
    public void onReceiveIntent(Context context, Intent intent, IBinder binder, boolean isClick) {
        // Click-originated intents are ignored; only the broadcast path shows the prompt.
        if (isClick) {
            MiShareLogger.warn("MiShareReceiveNotification", "showReceive by click notification no need handle");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        // Set before reading parcelables so the task and mission classes can be unmarshalled.
        bundle.setClassLoader(ReceiveNotifier.class.getClassLoader());

        MiShareTask task = bundle.getParcelable("task");
        if (task == null) return;
        // Only tasks registered by showReceive and not yet finished go on.
        if (!notifications.containsKey(task.taskId)) return;

        IMiShareService service = IMiShareService.Stub.asInterface(binder);
        Mission mission = bundle.getParcelable("mission");
        ThumbnailTask thumbnailTask = new ThumbnailTask(context, task, mission);

        try {
            // A zero thumbnail width or height means there is nothing to fetch, so the prompt is
            // queued at once.
            if (mission.tbWidth == 0 || mission.tbHeight == 0) {
                handler.post(thumbnailTask);
            } else {
                MiShareLogger.debug("MiShareReceiveNotification", "MiShareReceiveFocus  getThumbnail");
                service.getThumbnail(task, new IThumbnailCallback.Stub() {
                    private void runAndRemove(ThumbnailTask task) {
                        task.run();
                        // Drops the pending fallback so it does not run after the real thumbnail
                        // has been shown; the shown flag would block it as well.
                        handler.removeCallbacks(task);
                    }

                    @Override
                    public void onThumbnail(byte[] bitmap) {
                        // A null payload leaves the thumbnail null, and the prompt still shows.
                        Bitmap image = bitmap == null ? null : BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
                        thumbnailTask.setThumbnail(image);
                        // Posting runs the show on the handler's thread rather than the
                        // callback's.
                        handler.post(() -> runAndRemove(thumbnailTask));
                    }
                });
                // fall back to showing without a thumbnail if none arrives in time
                handler.postDelayed(thumbnailTask, 1000);
            }
        } catch (RemoteException error) {
            MiShareLogger.errorWithThrowable("MiShareReceiveNotification", "getThumbnail error", error);
            // Shows without a thumbnail straight away, on the calling thread.
            thumbnailTask.run();
        }
    }

    @Override
    public void showReceive(Context context, MiShareTask task, Mission mission) {
        ReceiveFocusNotification notification = helper.createFocusNotification(context);
        notifications.put(task.taskId, notification);
        // Keyed by the notification id so getTask can later find this task from that id.
        super.putTaskAndMission(task, mission, notification.getNotificationId());
    }

    @Override
    public void showError(Context context, String taskId, int error, boolean hasFileCompleted) {
        forEachNotification(taskId, (notification) -> showTaskError(taskId, error, context, notification));
    }

    @Override
    public void showCancel(Context context, String taskId, int error, boolean isRemote) {
        forEachNotification(taskId, (notification) -> showCancelInfo(taskId, error, isRemote, context, notification));
    }

    @Override
    public void setFlag(String taskId, boolean value) {
        super.setFlag(taskId, value);
        // Turning the flag off also removes the progress display.
        if (!value) {
            forEachNotification(taskId, ReceiveFocusNotification::dismissProgress);
        }
    }

    /**
     * Shows the confirm prompt at most once per instance. The volatile shown flag lets whichever
     * of the thumbnail callback, the 1000 ms fallback or the error path runs first do the work;
     * later runs return early.
     */
    private class ThumbnailTask implements Runnable {
        private final Context context;
        private final MiShareTask task;
        private final Mission mission;
        private volatile boolean shown;
        private Bitmap thumbnail;

        public ThumbnailTask(Context context, MiShareTask mishareTask, Mission mission) {
            this.context = context;
            this.task = mishareTask;
            this.mission = mission;
        }

        private void showNotification(ReceiveFocusNotification notification) {
            String deviceName = getDeviceName(context, task);
            List thumbnailList = ShareFileUtils.getUriStrings(task);
            String taskId = task.taskId;
            // A null mission yields defaults: not union PC, zero files and zero size.
            boolean unionPc = mission != null && mission.isUnionPc;
            int fileCount = mission != null ? mission.fileCount : 0;
            long totalSize = mission == null ? 0 : mission.totalSize;
            notification.setReceiveInfo(deviceName, thumbnailList, taskId, taskId, unionPc, fileCount, totalSize, null);
            notification.updateThumbnail(null, thumbnail);
            notification.showReceiveConfirm(context);
        }

        @Override
        public void run() {
            if (shown) {
                MiShareLogger.info("MiShareReceiveNotification", "ThumbnailTask| has show already");
                return;
            }
            shown = true;
            // Enables progress updates for this task before the prompt appears.
            setFlag(task.taskId, true);
            forEachNotification(task.taskId, (con) -> {
                showNotification(con);
            });
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }
    }
}
