/*
 * Contract for the receive-side notifier. Callers show a pending receive, then drive progress,
 * success, error and cancel by task id, and route notification broadcasts through onReceiveIntent.
 * create picks the implementation from the UI style reported by the helper.
 */
package app.notification2;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.file.FileInfo;

import app.util2.FocusNotificationHelper;
import app.util2.MiShareLogger;

public interface Notifier {
    void dismissAll();

    void onReceiveIntent(Context context, Intent intent, IBinder binder, boolean isClick);

    void setFlag(String taskId, boolean flag);

    void showCancel(Context context, String taskId, int errorCode, boolean isRemote);

    void showError(Context context, String taskId, int errorCode, boolean hasFileCompleted);

    void showFilesReceived(Context context, String taskId, FileInfo[] files);

    void showProgress(Context context, String taskId, long value, long total);

    void showReceive(Context context, MiShareTask task, Mission mission);

    /**
     * Styles 2 and 3 each get a fresh instance. Any other style logs a warning and falls back to
     * the shared ReceiveNotifier2, which is initialised before getInstance is called.
     */
    static Notifier create(Context context) {
        int style = FocusNotificationHelper.getNotificationUiStyle(context);
        switch (style) {
            case 2:
                return new ReceiveNotifier();
            case 3:
                return new IslandReceiveNotifier();
            default:
                MiShareLogger.warn("MiShareReceiveNotification", "notification not support");
                ReceiveNotifier2.init(context);
                return ReceiveNotifier2.getInstance();
        }
    }
}
