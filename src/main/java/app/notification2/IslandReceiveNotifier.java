/*
 * Shows an island-style receive notification for each incoming transfer, with the views kept in
 * islandMap under their task id. showReceive creates the view and registers the task and mission
 * with the base class. A later pushed intent moves it to the confirm state through an
 * IslandShowTask, which runs on the factory handler, either at once or after a thumbnail fetch
 * with a one-second fallback. Progress, success, error and cancel events look the view up by task
 * id and do nothing when it is absent. Success, error and cancel remove the entry, so later events
 * for that task are dropped.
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
import com.miui.mishare.nfcshare.view.recv.IslandView;
import com.miui.mishare.nfcshare.view.recv.NotificationIntentFactory2;

import app.mishare.util.ShareFileUtils;
import app.util2.MiShareLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import notification.NotificationFactory;

public class IslandReceiveNotifier extends AbstractNotifier {
  private static final String TAG = "MiShareReceiveIslandNotification";
  /**
   * Task id to IslandView. Entries are added in showReceive and removed by showFiles,
   * setTaskError, setCancelInfo and dismissAll. The map has no synchronization, so all access is
   * expected on one thread.
   */
  private final Map islandMap = new HashMap();
  private final NotificationFactory islandController;
  private final Handler handler;

  /**
   * Gives the fraction done as a float, for example 250 of 1000 bytes gives 0.25. The caller
   * checks that totalBytes is above zero, so the division is always defined.
   */
  private static void updateProgress(long doneBytes, long totalBytes, IslandView islandView) {
    float progress = (float)doneBytes * 1.0F / totalBytes;
    islandView.updateProgress(progress, totalBytes);
  }

  /**
   * Removing the entry after the success view is shown means a second success or error for the
   * same task finds nothing.
   */
  private void showFiles(FileInfo[] fileInfos, String taskId, IslandView islandView) {
    islandView.showSuccessNotification(fileInfos);
    this.islandMap.remove(taskId);
  }

  /**
   * Shows the error state once and drops the view, so later progress for this task is ignored.
   */
  private void setTaskError(String taskId, int errorCode, IslandView islandView) {
    String message = "setTaskError| taskid=" + taskId + ",error=" + errorCode;
    MiShareLogger.info(TAG, message);
    islandView.showErrorNotification(errorCode);
    this.islandMap.remove(taskId);
  }

  /**
   * The single lookup used by every event handler, so an unknown or finished task id is a silent
   * no-op.
   */
  private void withIsland(String taskId, Consumer<IslandView> action) {
    IslandView islandView = (IslandView)this.islandMap.get(taskId);
    if (islandView != null) {
      action.accept(islandView);
    }
  }

  private void setCancelInfo(String taskId, int errorCode, boolean isRemote, IslandView islandView) {
    String message = "setCancelInfo| taskid=" + taskId + ",error=" + errorCode + ",isRemote=" + isRemote;
    MiShareLogger.info(TAG, message);
    // Only a remote cancel with an error code other than 0 or 1 leaves a visible cancel notice.
    // Local cancels, and codes 0 and 1, just dismiss the island.
    if (isRemote && errorCode != 1 && errorCode != 0) {
      islandView.showCancelNotification();
    } else {
      islandView.cancelNotification();
    }

    this.islandMap.remove(taskId);
  }

  public IslandReceiveNotifier() {
    // The factory's handler is used for every IslandShowTask and every thumbnail result, so show
    // tasks run on that handler's thread.
    this.islandController = new NotificationFactory(2019, new NotificationIntentFactory2(this));
    this.handler = this.islandController.getHandler();
  }

  @Override
  public void showProgress(Context context, String taskId, long doneBytes, long totalBytes) {
    // Progress is ignored until IslandShowTask.run has set the task's flag, and also when
    // totalBytes is zero, which keeps updateProgress from dividing by zero.
    if (totalBytes > 0L && this.getFlag(taskId)) {
      this.withIsland(taskId, (islandView) -> {
        updateProgress(doneBytes, totalBytes, islandView);
      });
    }
  }

  @Override
  public void dismissAll() {
    MiShareLogger.info(TAG, "miShare cancel all island notification");
    Iterator iterator = this.islandMap.values().iterator();

    while(iterator.hasNext()) {
      IslandView islandView = (IslandView)iterator.next();
      islandView.cancelNotification();
    }

    // Clearing after the loop leaves no stale views, so any later event for these tasks does
    // nothing.
    this.islandMap.clear();
  }

  @Override
  public void showFilesReceived(Context context, String taskId, FileInfo[] fileInfos) {
    this.withIsland(taskId, (islandView) -> {
      showFiles(fileInfos, taskId, islandView);
    });
  }

  @Override
  public void onReceiveIntent(Context context, Intent intent, IBinder binder, boolean fromClick) {
    // Clicks are only logged, so only pushed intents move an island into the confirm state.
    if (fromClick) {
      MiShareLogger.warn(TAG, "showReceive by click notification no need handle");
    } else {
      Bundle extras = intent.getExtras();
      if (extras == null) {
        return;
      }

      // The class loader must be set before getParcelable, or the task and mission parcelables
      // cannot be unmarshalled.
      extras.setClassLoader(IslandView.class.getClassLoader());
      MiShareTask task = (MiShareTask)extras.getParcelable("task");
      if (task == null) {
        return;
      }

      // Only tasks already registered by showReceive go on; intents for unknown or finished tasks
      // are dropped.
      if (!this.islandMap.containsKey(task.taskId)) {
        return;
      }

      IMiShareService service = IMiShareService.Stub.asInterface(binder);
      Mission mission = (Mission)extras.getParcelable("mission");
      IslandReceiveNotifier.IslandShowTask showTask = new IslandReceiveNotifier.IslandShowTask(context, task, mission);

      try {
        // A thumbnail is requested only when the mission reports nonzero thumbnail width and
        // height; otherwise the show task is posted at once.
        if (mission != null && mission.tbWidth != 0 && mission.tbHeight != 0) {
          MiShareLogger.debug(TAG, "MiShareReceiveFocus  getThumbnail");
          service.getThumbnail(task, new IThumbnailCallback.Stub() {
            // Runs the show task and then removes the pending one-second fallback. If the fallback
            // already fired, the task's shown flag turns this run into a log line.
            private void runAndRemove(IslandReceiveNotifier.IslandShowTask task) {
              task.run();
              handler.removeCallbacks(task);
            }

            @Override
            public void onThumbnail(byte[] bytes) {
              Bitmap bitmap;
              if (bytes == null) {
                bitmap = null;
              } else {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
              }

              // The bitmap is set on the binder callback thread, then run is posted so it executes
              // on the handler thread. A null or undecodable byte array leaves the thumbnail null.
              showTask.setThumbnail(bitmap);
              handler.post(() -> {
                runAndRemove(showTask);
              });
            }
          });
          // Fallback: show without thumbnail if the callback does not arrive in time
          this.handler.postDelayed(showTask, 1000L);
        } else {
          this.handler.post(showTask);
        }
      } catch (RemoteException e) {
        MiShareLogger.errorWithThrowable(TAG, "getThumbnail error", e);
        // If the service call fails, the island is shown at once on the calling thread, without a
        // thumbnail.
        showTask.run();
      }

    }
  }

  @Override
  public void showReceive(Context context, MiShareTask task, Mission mission) {
    MiShareLogger.info(TAG, "miShare create island notification");
    IslandView islandView = this.islandController.createIslandNotification(context);
    this.islandMap.put(task.taskId, islandView);
    // The island's own notification id is the key the base class uses for this task and mission.
    super.putTaskAndMission(task, mission, islandView.getNotifyId());
  }

  @Override
  public void showError(Context context, String taskId, int errorCode, boolean hasFileCompleted) {
    this.withIsland(taskId, (islandView) -> {
      setTaskError(taskId, errorCode, islandView);
    });
  }

  @Override
  public void showCancel(Context context, String taskId, int errorCode, boolean isRemote) {
    this.withIsland(taskId, (islandView) -> {
      setCancelInfo(taskId, errorCode, isRemote, islandView);
    });
  }

  /**
   * Runnable that moves one task's island into the confirm state at most once, whichever of the
   * fallback, the thumbnail callback or the error path reaches it first.
   */
  private class IslandShowTask implements Runnable {
    private final Context context;
    private final MiShareTask task;
    private final Mission mission;
    private Bitmap thumbnail;
    /**
     * volatile because run can be reached from the handler thread and, after a RemoteException,
     * from the thread that received the intent.
     */
    private volatile boolean shown;

    public IslandShowTask(Context context, MiShareTask task, Mission mission) {
      this.context = context;
      this.task = task;
      this.mission = mission;
    }

    private void showIsland(IslandView notification) {
      String deviceName = getDeviceName(context, task);
      List uriStrings = ShareFileUtils.getUriStrings(task);
      // A null mission defaults to not union-PC, zero files and zero bytes; the task id is passed
      // for both id arguments.
      notification.startReceive(deviceName, uriStrings, task.taskId, task.taskId, this.mission != null && this.mission.isUnionPc, this.mission != null ? this.mission.fileCount : 0, this.mission == null ? 0L : this.mission.totalSize);
      notification.updateThumbInfo(null, this.thumbnail);
      notification.showConfirmNotification();
    }

    public void setThumbnail(Bitmap bitmap) {
      this.thumbnail = bitmap;
    }

    @Override
    public void run() {
      if (this.shown) {
        MiShareLogger.info(TAG, "ThumbnailTask| has show already");
      } else {
        this.shown = true;
        // Setting the flag before showing lets showProgress start forwarding updates for this
        // task.
        setFlag(this.task.taskId, true);
        withIsland(this.task.taskId, (notification) -> {
          this.showIsland(notification);
        });
      }
    }
  }
}
