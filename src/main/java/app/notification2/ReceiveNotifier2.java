/*
 * Posts system notifications for incoming transfers on one channel, which is created when init
 * builds the singleton. showReceive gives each task an increasing notification id and a stored
 * start builder, both keyed by task id. onTaskStart then posts the waiting notification with
 * refuse and receive actions, showProgress updates the stored builder, and complete, error or
 * cancel replace it under the same id, some of them after a one-second delay. Every path except
 * showReceive reads the id from notificationIds, so showReceive must come first for a task. A
 * per-task flag from the base class decides whether later events render or only cancel.
 */
package app.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.view.IntentBuilder;

import app.mishare.util.ShareFileUtils;
import app.share.ui.ActionHandler;
import app.util2.MiShareLogger;
import app.util2.FocusNotificationHelper;
import app.util2.TapShareTaskUtil;
import app.util2.TransferErrorMessages;

import java.util.HashMap;

public class ReceiveNotifier2 extends AbstractNotifier {
  /**
   * Null until init runs, so getInstance returns null before then.
   */
  private static ReceiveNotifier2 instance;
  /**
   * Task id to the start builder made in showReceive. showProgress and resumeNotification reuse
   * it, and buildCompleteNotification removes it, after which both of those methods return early.
   */
  private final HashMap builders = new HashMap();
  private final Handler handler;
  /**
   * Task id to notification id. The same id serves as the PendingIntent request code in
   * buildClickIntent and as the key of the base class task and mission maps.
   */
  protected final HashMap notificationIds = new HashMap();
  private NotificationManager manager;

  /**
   * Counter for notification ids, advanced once per showReceive so each task in this instance gets
   * its own id.
   */
  private int nextId = 2019;
  

  private ReceiveNotifier2(Context context) {
    // "notification" is the value of Context.NOTIFICATION_SERVICE.
    this.manager = (NotificationManager)context.getSystemService("notification");
    this.createChannel(context, this.manager);
    // A Handler built without a Looper binds to the calling thread's looper, so init must run on a
    // thread that has one, and delayed posts run there.
    this.handler = new Handler();
  }

  public static ReceiveNotifier2 getInstance() {
    return instance;
  }

  public static void init(Context context) {
      instance = new ReceiveNotifier2(context);
  }

  private void raiseChannelImportance() {
    NotificationChannel channel = this.manager.getNotificationChannel("mishare_files_notification");
    // Raised so the waiting, complete and error notifications are prominent.
    channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
  }

  private void lowerChannelImportance() {
    NotificationChannel channel = this.manager.getNotificationChannel("mishare_files_notification");
    // Lowered so repeated progress updates stay quiet.
    channel.setImportance(NotificationManager.IMPORTANCE_LOW);
  }

  /**
   * Callers cancel the current notification first, and the replacement then appears one second
   * later under the same id.
   */
  private void postNotifyDelayed(final int notificationId, final Notification notification) {
    this.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        ReceiveNotifier2.this.manager.notify(notificationId, notification);
      }
    }, 1000L);
  }

  /**
   * Posts the waiting notification with status 1 in its click intent but without refuse and
   * receive actions. The notification id must already be in notificationIds.
   */
  private void showReceiveNotification(Context context, MiShareTask task, Mission mission) {
    if (task != null) {
        this.raiseChannelImportance();
        Notification.Builder builder = this.buildWaitingBuilder(context, task);
        int notificationId = (Integer)this.notificationIds.get(task.taskId);
        builder.setContentIntent(this.buildClickIntent(context, task, mission, notificationId, 1, -1, -1, false, false));
        MiShareUtils.wakeUpScreen(context, 50L);
        this.manager.notify(notificationId, builder.build());
    }
  }

  /**
   * Returns null when the task, its device or the device extras are missing. The click intent
   * carries status 3 plus the error details, so a tap can show the error again.
   */
  private Notification buildErrorNotification(Context context, MiShareTask task, Mission mission,
      int notificationId, int errorType, int errorCode, boolean isRemote, boolean hasFileCompleted) {
    if (task != null) {
        RemoteDevice device = task.device;
        if (device != null) {
          if (device.getExtras() == null) {
            return null;
          }

          Notification.Builder builder = new Notification.Builder(context, "mishare_files_notification");
          builder.setContentTitle(context.getString(R.string.receive_error));
          builder.setContentText(TransferErrorMessages.getReceiveErrorMsg(context, errorType, errorCode, isRemote));
          builder.setAutoCancel(true);
          builder.setSmallIcon(R.drawable.ic_notification_small_icon);
          builder.setWhen(System.currentTimeMillis());
          builder.setShowWhen(true);
          builder.setContentIntent(this.buildClickIntent(context, task, mission, notificationId, 3, errorType, errorCode, isRemote, hasFileCompleted));
          return builder.build();
        }
    }
    return null;
  }

  /**
   * Returns null when the task, device or device extras are missing, and callers must check for
   * that. For a non-tap-share task with count 3, the image or file plural is chosen for quantity 3
   * and formatted with the device name and 3.
   */
  private Notification.Builder buildWaitingBuilder(Context context, MiShareTask task) {
    if (task != null) {
        RemoteDevice device = task.device;
        if (device != null) {
          if (device.getExtras() == null) {
            return null;
          }

          boolean isImage = ShareFileUtils.isImageMime(task.mimeType);
          String deviceName = getDeviceName(context, task);
          Notification.Builder builder = new Notification.Builder(context, "mishare_files_notification");
          String waitmsg;
          if (TapShareTaskUtil.isTapShareTask(task)) {
              waitmsg = context.getResources().getString(R.string.somepc_send_muchfile_files, deviceName, 200);
          } else {
              Resources res = context.getResources();
              int pluralId = isImage ? R.plurals.someone_send_file_to_you_images : R.plurals.someone_send_file_to_you_files;
              waitmsg = res.getQuantityString(pluralId, task.count, deviceName, task.count);
          }

          builder.setContentTitle(waitmsg);
          // Ongoing keeps the notification from being swiped away while the transfer waits.
          // Auto-cancel dismisses it when tapped.
          builder.setOngoing(true);
          builder.setAutoCancel(true);
          builder.setContentText(context.getString(R.string.wait_receive_file));
          builder.setSmallIcon(R.drawable.ic_notification_small_icon);
          builder.setWhen(System.currentTimeMillis());
          builder.setShowWhen(true);
          return builder;
        }
    }
    return null;
  }

  /**
   * Removing the stored start builder here ends progress updates and resumes for this task. The
   * text is the tap-share message, a clip summary in mode 3 when clipData is set, or a plural by
   * file count.
   */
  private Notification buildCompleteNotification(Context context, MiShareTask task, FileInfo[] fileInfos) {
    if (task != null) {
        RemoteDevice device = task.device;
        if (device != null) {
          if (device.getExtras() == null) {
            return null;
          }

          this.builders.remove(task.taskId);
          String deviceName = getDeviceName(context, task);
          Notification.Builder builder = new Notification.Builder(context, "mishare_files_notification");
          builder.setContentTitle(context.getString(R.string.receive_complete));
          builder.setAutoCancel(true);
          String text;
          if (TapShareTaskUtil.isTapShareTask(task)) {
              text = context.getResources().getString(R.string.success_receive_much_file_from_pc, deviceName, 200);
          } else {
              boolean isImage = ShareFileUtils.isImageMime(task.mimeType);
              if (task.clipData != null) {
                  text = ShareFileUtils.buildTaskSummary(context, task, 3, deviceName);
              } else {
                  Resources res = context.getResources();
                  int quantityId = isImage ? R.plurals.success_receive_file_images : R.plurals.success_receive_file_files;
                  text = res.getQuantityString(quantityId, task.count, deviceName, task.count);
              }
          }

          builder.setContentText(text);
          builder.setSmallIcon(R.drawable.ic_notification_small_icon);
          builder.setWhen(System.currentTimeMillis());
          // The content intent is attached only when a share intent can be built for the received
          // files; otherwise tapping does nothing.
          Intent intent = IntentBuilder.buildShareIntent(context, fileInfos, null, false, false);
          if (intent != null) {
              // The request code is the counter's value at completion time, not this task's
              // notification id.
              builder.setContentIntent(PendingIntent.getActivity(context, this.nextId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
          }

          builder.setShowWhen(true);
          builder.setGroup("mishare_persist");
          return builder.build();
        }
    }

    return null;
  }

  private void createChannel(Context context, NotificationManager manager) {
    // Created at high importance and made silent: sound, vibration, lights and badge are turned
    // off. Lockscreen visibility 1 is Notification.VISIBILITY_PUBLIC.
    NotificationChannel channel = new NotificationChannel("mishare_files_notification", context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.mishare_transefer_channel_desc));
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.enableLights(false);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(1);
    manager.createNotificationChannel(channel);
    // Runs after the new channel exists, so the channel under the old id is dropped only once its
    // replacement is in place.
    this.deleteOldChannel(manager);
  }

  /**
   * Adds the progress extra and a cancel action. It reads the id from notificationIds, which
   * showReceive fills just before calling this method. The title follows the same three-way choice
   * as the completion text, with summary mode 2.
   */
  private Notification.Builder buildStartBuilder(Context context, MiShareTask task, int notificationId) {
    Notification.Builder builder = new Notification.Builder(context, "mishare_files_notification");
    FocusNotificationHelper.addProgressExtra(builder);
    String deviceName = getDeviceName(context, task);
    String startMsg;
    if (TapShareTaskUtil.isTapShareTask(task)) {
        startMsg = context.getString(R.string.start_receive_much_files_from_pc, deviceName, 200);
    } else {
        boolean flag = ShareFileUtils.isImageMime(task.mimeType);
        int count = task.count;
        if (task.clipData != null) {
            startMsg = ShareFileUtils.buildTaskSummary(context, task, 2, deviceName);
        } else {
            Resources res = context.getResources();
            int quantityId = flag ? R.plurals.start_receive_files_images : R.plurals.start_receive_files_files;
            startMsg = res.getQuantityString(quantityId, count, deviceName, count);
        }
    }

    builder.setContentTitle(startMsg);
    builder.setOngoing(true);
    builder.setAutoCancel(true);
    builder.setSmallIcon(R.drawable.ic_notification_small_icon);
    builder.setWhen(System.currentTimeMillis());
    int notifId = (Integer)this.notificationIds.get(task.taskId);
    builder.setActions(this.createCancelAction(context, notifId, task));
    builder.setShowWhen(true);
    return builder;
  }

  private void deleteOldChannel(NotificationManager manager) {
    NotificationChannel channel = manager.getNotificationChannel("mishare_receive_files_notification");
    if (channel != null) {
      manager.deleteNotificationChannel("mishare_receive_files_notification");
    }
  }

  /**
   * Every click intent targets the service with the same action. Because the request code is the
   * notification id, each task gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces its
   * extras on each rebuild.
   */
  private PendingIntent buildClickIntent(Context context, MiShareTask task, Mission mission, int notificationId, int taskStatus, int errorType, int errorCode, boolean isRemote, boolean hasFileCompleted) {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(context, MiShareService.class);
    intent.setAction("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK");
    bundle.putParcelable("task", task);
    bundle.putParcelable("mission", mission);
    bundle.putInt("task_status", taskStatus);
    bundle.putInt("error_type", errorType);
    bundle.putInt("error_code", errorCode);
    bundle.putBoolean("is_remote", isRemote);
    bundle.putBoolean("has_file_completed", hasFileCompleted);
    intent.putExtras(bundle);
    return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * If the flag was never set, the notification is only cancelled. Otherwise it is cancelled and a
   * completion notification built from the stored task takes its place, immediately or one second
   * later.
   */
  public void onTaskComplete(Context context, String taskId, FileInfo[] fileInfos, boolean delayed) {
    raiseChannelImportance();
    int notificationId = (Integer)this.notificationIds.get(taskId);
    if (!this.getFlag(taskId)) {
       manager.cancel(notificationId);
    } else {
        manager.cancel(notificationId);
        MiShareTask task = (MiShareTask)this.tasks.get(notificationId);
        if (delayed) {
            this.postNotifyDelayed(notificationId, this.buildCompleteNotification(context, task, fileInfos));
        } else {
            manager.notify(notificationId, this.buildCompleteNotification(context, task, fileInfos));
        }
    }
  }

  /**
   * Setting the flag here is what lets later progress, completion and error events render instead
   * of only cancelling. The screen is woken for 50 ms before posting.
   */
  public void onTaskStart(Context context, MiShareTask task, Mission mission) {
    if (task != null) {
        raiseChannelImportance();
        setFlag(task.taskId, true);
        Notification.Builder builder = this.buildWaitingBuilder(context, task);
        Integer notificationId = (Integer)this.notificationIds.get(task.taskId);
        if (builder == null || notificationId == null) {
          return;
        }

        builder.addAction(this.createRefuseAction(context, notificationId, task));
        builder.addAction(this.createReceiveAction(context, notificationId, task));
        builder.setContentIntent(this.buildClickIntent(context, task, mission, notificationId, 1, -1, -1, false, false));
        MiShareUtils.wakeUpScreen(context, 50L);
        this.manager.notify(notificationId, builder.build());
    }
  }

  /**
   * Re-posts the stored start builder and re-enables the flag; it does nothing once completion has
   * removed the builder.
   */
  public void resumeNotification(MiShareTask task) {
    if (task != null) {
        setFlag(task.taskId, true);
        raiseChannelImportance();
        String taskId = task.taskId;
        Notification.Builder builder = (Notification.Builder)this.builders.get(taskId);
        if (builder == null) {
          return;
        }

        int notificationId = (Integer)this.notificationIds.get(taskId);
        this.manager.notify(notificationId, builder.build());
    }
  }

  @Override
  public void showProgress(Context context, String taskId, long doneBytes, long totalBytes) {
    // Importance is lowered before the early return, so even a zero-total update quiets the
    // channel.
    this.lowerChannelImportance();
    if (totalBytes <= 0L) {
      return;
    }

    int notificationId = (Integer)this.notificationIds.get(taskId);
    if (!this.getFlag(taskId)) {
       manager.cancel(notificationId);
    } else {
        MiShareTask task = (MiShareTask)this.tasks.get(notificationId);
        Mission mission = (Mission)this.missions.get(notificationId);
        // For example, 500,000 of 2,000,000 bytes gives a progress of 0.25, a kbDone of a quarter
        // of kbTotal and 25 for the ratio text. The bar uses kilobyte units from bytesToKb.
        float progress = (float)doneBytes / totalBytes;
        int kbTotal = ShareFileUtils.bytesToKb(totalBytes);
        int kbDone = (int)((float)kbTotal * progress);
        if (task == null) {
          return;
        }

        RemoteDevice device = task.device;
        if (device == null || device.getExtras() == null) {
          return;
        }

        Notification.Builder builder = (Notification.Builder)this.builders.get(taskId);
        if (builder == null) {
          return;
        }

        builder.setProgress(kbTotal, kbDone, false);
        builder.setSubText(context.getString(R.string.progress_ratio, (int)(progress * 100.0F)));
        builder.setOngoing(true);
        builder.setShowWhen(false);
        // Status 2 with hasFileCompleted true marks the click as coming from a transfer in
        // progress.
        builder.setContentIntent(this.buildClickIntent(context, task, mission, notificationId, 2, -1, -1, false, true));
        this.manager.notify(notificationId, builder.build());
    }
  }

  @Override
  public void dismissAll() {
    if (this.manager != null) {
       // cancelAll removes every notification this app has posted. Only notificationIds is
       // cleared; builders and flags stay.
       manager.cancelAll();
    }
    notificationIds.clear();
  }

  @Override
  public void showFilesReceived(Context context, String taskId, FileInfo[] fileInfos) {
    // Completion from this path is always posted after the one-second delay.
    this.onTaskComplete(context, taskId, fileInfos, true);
  }

  @Override
  public void onReceiveIntent(Context context, Intent intent, IBinder binder, boolean from_click) {
    // A push intent on a locked screen shows the waiting notification with its refuse and receive
    // actions. Clicks, and pushes on an unlocked screen, go to ActionHandler.
    if (!from_click && MiShareUtils.isScreenLocked(context)) {
        Bundle extras = intent.getExtras();
        MiShareTask task = (MiShareTask)extras.getParcelable("task");
        Mission mission = (Mission)extras.getParcelable("mission");
        if (task == null || mission == null) {
          return;
        }

        // Posts the waiting notification, which sets the task's flag so later events render.
        this.onTaskStart(context, task, mission);
    } else {
        (new ActionHandler(context, binder)).handleIntent(intent);
    }
  }

  @Override
  public void showReceive(Context context, MiShareTask task, Mission mission) {
    // Post-increment: the first task gets the counter's starting value and each later task gets
    // one more.
    int tmp = this.nextId++;
    this.notificationIds.put(task.taskId, tmp);
    // The id must be stored before buildStartBuilder runs, because that method reads it back from
    // notificationIds.
    this.builders.put(task.taskId, this.buildStartBuilder(context, task, tmp));
    super.putTaskAndMission(task, mission, tmp);
  }
   
  @Override
  public void showError(final Context context, final String taskId, final int errorCode, final boolean hasFileCompleted) {
    final int notificationId = (Integer)this.notificationIds.get(taskId);
    if (!this.getFlag(taskId)) {
       manager.cancel(notificationId);
    } else {
        this.raiseChannelImportance();
        MiShareTask task = (MiShareTask)this.tasks.get(notificationId);
        Mission mission = (Mission)this.missions.get(notificationId);
        manager.cancel(notificationId);
        // Error type 1 with isRemote false. The delayed post shows the error one second after the
        // cancel.
        this.postNotifyDelayed(notificationId, this.buildErrorNotification(context, task, mission, notificationId, 1, errorCode, false, hasFileCompleted));
    }
  }

  @Override
  public void showCancel(final Context context, final String taskId, int errorCode, final boolean isRemote) {
    Integer boxedId = (Integer)this.notificationIds.get(taskId);
    // An unknown task id is only logged here, so a cancel for a task that never reached
    // showReceive is harmless.
    if (boxedId == null) {
      MiShareLogger.debug("MiShareReceiveNotification", "setCancelInfo getNotificationId null taskId:" + taskId);
    } else {
        int notificationId = boxedId;
        if (!this.getFlag(taskId)) {
            manager.cancel(notificationId);
        } else {
            manager.cancel(notificationId);
            // Error type 2 marks a cancellation; isRemote is passed through to choose the message,
            // and hasFileCompleted is always false here.
            this.postNotifyDelayed(notificationId, this.buildErrorNotification(context, (MiShareTask)this.tasks.get(notificationId), (Mission)this.missions.get(notificationId), notificationId, 2, errorCode, isRemote, false));
        }
    }
  }
}
