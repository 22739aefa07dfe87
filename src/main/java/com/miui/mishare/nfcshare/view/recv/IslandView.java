/*
 * Drives the receiver-side island notification for one share, reusing a single notification id so
 * each stage replaces the previous one: confirm or remind prompts, Wi-Fi waiting and connecting
 * states, progress, and success, cancel or error results. Callers first supply context through
 * startReceive or startTapReceive, which set the device name, job id, file list or tap data, and
 * the task found by id. The text builders read that shared state. Every post goes through
 * notifyDirectly, which records the time so showDelayed can keep posts at least 500 ms apart.
 * Terminal results stop the helper's timer and schedule their own removal.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.mishare.util.ShareFileUtils;
import app.notification.IslandNotificationHelper;
import app.tap.TapDataUtil;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.FileUtils;
import app.util2.FocusNotificationHelper;
import app.util2.MiShareLogger;

import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import errorcodes.MiShareErrors;

import notification.NotificationIntentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 接收端岛通知类
 */

public class IslandView {
    private static final String TAG = "IslandRecvNotification";

    protected long totalSize;
    protected final int notifyId;
    private final NotificationManager notificationManager;
    protected final Handler handler;
    protected final Context context;
    protected int fileCount;
    /**
     * Raw file list from startReceive; getFileCount prefers its size, and the description builders
     * pass it on unless useCountOnly is set.
     */
    protected List fileInfos;
    protected ShareTaskState transferTask;
    protected final NotificationIntentFactory intentFactory;
    private final IslandNotificationHelper notificationHelper;
    /**
     * When true, titles and texts are built from fileCount alone instead of from the file list and
     * paths.
     */
    private boolean useCountOnly;

    private TapRecvData tapRecvData;
    protected String deviceName;
    protected String jobId;

    /**
     * Elapsed-realtime milliseconds of the last notify call; it starts at 0, so the first
     * showDelayed posts at once whenever more than 500 ms have passed since boot.
     */
    private long lastShowTime;
    /**
     * Set true by the prompt, Wi-Fi state and progress posts; showErrorNotification posts nothing
     * while it is false.
     */
    private boolean notificationShown;
    /**
     * Received paths from the last thumbnail update, used to classify the thumbnail and passed to
     * the description builders.
     */
    protected List filePaths;

    public IslandView(
            Context context, NotificationManager notificationManager,
            Handler handler, int notifyId, NotificationIntentFactory intentFactory) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.handler = handler;
        this.notifyId = notifyId;
        this.intentFactory = intentFactory;
        // The helper shares this notification id and gets the handler for its progress manager, so
        // both are ready before any show call.
        this.notificationHelper = new IslandNotificationHelper(context, notifyId);
        this.notificationHelper.initProgressManager(handler);
    }

    private Notification buildCompleteNotification(FileInfo[] fileInfos) {
        Notification.Builder builder = newBuilder()
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setGroup("mishare_persist");
        // The same click intent is handed to the template and also set as the notification's
        // content intent, so a tap on the body carries the file list and tap data to the service.
        PendingIntent pendingIntent = createContentIntent(fileInfos);
        notificationHelper.buildTemplate12PicButton(builder,
                context.getString(R.string.share_complete), buildContentText(),
                R.string.share_complete, -1, -1, pendingIntent,
                true, 720, 10,
                R.drawable.ic_notification_island_small_icon_done, true, "");
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    public void setThumb(Bitmap light, Bitmap dark) {
        MiShareLogger.info(TAG, "setThumb:light=" + light + " dark" + dark);
        if (transferTask != null) {
            transferTask.setThumbnails(light, dark);
        }
    }

    /**
     * Uses the remote-cancel title with the canceled status and the full template; the result is
     * removed later by showAndScheduleDismiss.
     */
    public void showCancelNotification() {
        MiShareLogger.info(TAG, "show receive cancel notification!");
        checkUiThread(); // 检查线程是否在UI线程
        Notification notification = buildTitleNotification(R.string.onehop_remote_cancel, R.string.canceled, false);
        showAndScheduleDismiss(notification);
    }

    /**
     * Posts only when an earlier prompt or progress notification was shown, so an error before any
     * island appeared stays silent. When the first value of the error pair is 0, the title
     * switches to the Wi-Fi failure string and the simpler template is used.
     */
    public void showErrorNotification(int result) {
        if (!isNotificationShown()) {
            MiShareLogger.info(TAG, "error, but notification is not shown, return");
            return;
        }
        MiShareLogger.info(TAG, "show receive error notification! code = " + result);
        checkUiThread();
        int title = R.string.share_failed;
        boolean isSimple = false;
        if ((Integer) MiShareErrors.toErrorPair(result).first == 0) {
            title = R.string.tap_share_wifi_fail;
            isSimple = true;
        }
        Notification notification = buildTitleNotification(title, title, isSimple);

        showAndScheduleDismiss(notification);
    }

    private boolean isNotificationShown() {
        return notificationShown;
    }

    private void notifyNow(Notification notification) {
        notifyDirectly(notification);
    }

    /**
     * Wakes the screen for 50 ms only if it is off.
     */
    private void requestWakeUp() {
        if (MiShareUtils.isScreenOff(context)) {
            //亮屏50ms
            MiShareUtils.wakeUpScreen(context, 50L);
        }
    }

    /**
     * Picks the description from what is known: the full content text when fileCount is positive,
     * otherwise the from-device line, otherwise a single space so the template still receives
     * non-empty text.
     */
    private Notification buildTitleNotification(int title, int content, boolean isSimple) {
        Notification.Builder builder = newBuilder();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        String contentDescribe;
        if (fileCount > 0) {
            contentDescribe = buildContentText();
        } else if (!TextUtils.isEmpty(deviceName)) {
            contentDescribe = context.getString(R.string.share_notification_receive_confirm_content, deviceName);
        } else {
            MiShareLogger.error(TAG, "please check param fileCount or deviceName");
            contentDescribe = " ";
        }

        MiShareLogger.info(TAG, "buildTitleNotification: contentDescribe=" + contentDescribe);

        if (isSimple) {
            notificationHelper.buildTemplate14NoPic(builder, title, contentDescribe);
        } else {
            notificationHelper.buildTemplate12NoButton(builder, title, contentDescribe, content, R.drawable.ic_notification_island_small_icon);
        }
        return builder.build();
    }

    /**
     * Reads tapRecvData, deviceName and jobId, so a start method should run first. A Wi-Fi tap
     * swaps the buttons to connect and cancel, the status to waiting-to-connect and the icon to
     * Wi-Fi; other shares show receive and refuse.
     */
    public void showConfirmNotification() {
        MiShareLogger.info(TAG, "show receive confirm notification!");
        setNotificationShown(true);
        MiShareUtils.wakeUpScreen(context, 50L);
        Notification.Builder builder = newBuilder();
        boolean isWifi = false;
        int rightText = R.string.refuse_file;
        int leftText = R.string.receive_file;
        int content = R.string.share_waiting_recv;
        int stateIcon = R.drawable.ic_notification_island_small_icon_done;
        if (TapDataUtil.isWifi(tapRecvData)) {
            MiShareLogger.debug(TAG, "is wifi");
            isWifi = true;
            rightText = R.string.cancel;
            leftText = R.string.connect;
            content = R.string.share_waiting_connect;
            stateIcon = R.drawable.ic_notification_island_wifi;
        }
        MiShareLogger.debug(TAG, "title: " + buildTitle() + ", content: " +
                context.getString(R.string.share_notification_receive_confirm_content, deviceName));

        // The right button's cancel intent is also set as the delete intent below, so swiping the
        // prompt away sends the same action as pressing that button.
        PendingIntent rightIntent = intentFactory.createCancelIntent(
                context, notifyId, jobId);
        notificationHelper.buildTemplate18TwoTextButton(builder
                , buildTitle(), context.getString(R.string.share_notification_receive_confirm_content, deviceName),
                content, stateIcon, 2,
                isWifi, rightText, rightIntent, leftText,
                intentFactory.createOpenIntent(context, notifyId, jobId));
        builder.setDeleteIntent(rightIntent);
        notifyDirectly(builder.build());
    }

    /**
     * Stores the job id and device name first, since later notifications for this share read them.
     * An empty device name gives empty description text, and the accept intent serves both as the
     * button and as the swipe-away action.
     */
    public void showRemindNotification(String jobId, String deviceName) {
        MiShareLogger.info(TAG, "show receive remind notification!");
        setNotificationShown(true);
        this.jobId = jobId;
        this.deviceName = deviceName;
        MiShareUtils.wakeUpScreen(context, 50L);
        Notification.Builder builder = newBuilder();
        String contentDescribe = TextUtils.isEmpty(deviceName) ? ""
                : context.getResources().getString(R.string.share_notification_receive_confirm_content, deviceName);
        PendingIntent pendingIntent = intentFactory.createAcceptIntent(context, notifyId, jobId);
        notificationHelper.buildTemplate18TextButton(
                builder, R.string.onehop_recv_tips, contentDescribe,
                R.string.share_to_be_sent, R.string.cancel, pendingIntent);
        builder.setDeleteIntent(pendingIntent);
        notifyDirectly(builder.build());
    }

    /**
     * Stops the helper's timer first, then posts the completion through the 500 ms spacing and, 3
     * s later, wakes the screen if it is off.
     */
    public void showSuccessNotification(FileInfo[] fileInfos) {
        MiShareLogger.info(TAG, "show receive success notification!");
        notificationHelper.onDismiss();
        checkUiThread();
        Notification notification = buildCompleteNotification(fileInfos);
        showDelayed(notification);
        handler.postDelayed(this::requestWakeUp, 3000L);
    }

    /**
     * Shows the waiting-for-access-point prompt for the given job; the device name comes from
     * earlier state, and the accept intent is both the button and the delete intent.
     */
    public void showWaitingAp(String jobId) {
        this.jobId = jobId;
        setNotificationShown(true);
        MiShareLogger.info(TAG, "showWaitingAp");
        Notification.Builder builder = newBuilder()
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        PendingIntent pendingIntent = intentFactory.createAcceptIntent(context, notifyId, this.jobId);
        notificationHelper.buildTemplate18TextButton(
                builder, R.string.onehop_wait_for_connect_ap,
                context.getString(R.string.share_notification_receive_confirm_content, deviceName),
                R.string.share_waiting_connect, R.string.cancel, pendingIntent);

        builder.setDeleteIntent(pendingIntent);
        notifyDirectly(builder.build());
    }

    /**
     * Codes with no template, anything other than 0, 1, 3 or 4, give a null builder and post
     * nothing, though the code is still logged.
     */
    public void showWifiConnecting(int code, String apName) {
        setNotificationShown(true);
        MiShareUtils.wakeUpScreen(context, 50L);
        Notification.Builder builder = buildWifiConnectingNotification(code, apName);
        if (builder != null) {
            showDelayed(builder.build());
        }
        MiShareLogger.info(TAG, "show showWifiConnecting notification! status = " + code);
    }

    private Notification.Builder buildWifiConnectingNotification(int code, String apName) {
        Notification.Builder builder = newBuilder()
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        String text = context.getString(R.string.share_notification_receive_confirm_content, deviceName);
        Notification.Builder result;
        // 0: 连接中, 1: 已连接, 3: 连接失败, 4: 不支持
        switch (code) {
            // Connected: the template gets no click intent, and the screen state selects one of
            // its numeric arguments, 1 when the screen is on and 5 when it is off.
            case 1:
                boolean isScreenOn = !MiShareUtils.isScreenOff(context);
                notificationHelper.buildTemplate12PicButton(builder,
                        context.getString(R.string.tap_share_wifi_connected, apName), text,
                        R.string.connected, -1, -1, null,
                        true, isScreenOn ? 1 : 5, 10,
                        R.drawable.ic_notification_island_wifi_done, true, "");

                result = builder;
                break;
            // Connecting: the cancel intent is both the button and the delete intent, so
            // dismissing the prompt sends the same cancel action.
            case 0:
                PendingIntent pendingIntent = intentFactory.createCancelIntent(context, notifyId, jobId);
                notificationHelper.buildTemplate12TextButton(builder,
                        context.getString(R.string.tap_share_connecting_wifi, apName), text,
                        R.string.nfc_connecting, R.drawable.ic_notification_island_wifi, pendingIntent, 720, -2);
                builder.setDeleteIntent(pendingIntent);

                result = builder;
                break;
            case 4:
                notificationHelper.buildTemplate12NoButton(builder,
                        R.string.tap_share_wifi_cannot_share, text,
                        R.string.share_not_supported, R.drawable.ic_notification_island_wifi);

                result = builder;
                break;
            case 3:
                notificationHelper.buildTemplate12NoButton(builder,
                        R.string.tap_share_wifi_fail, text,
                        R.string.tap_share_wifi_fail, R.drawable.ic_notification_island_wifi);

                result = builder;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Classifies the thumbnail: 0 with no bitmap; otherwise 2 when hasFileItemInList matches
     * fileInfos against the paths, else 3 when every path is a live image, else 1. Without a task
     * the type is only logged and the bitmap is not kept.
     */
    public void updateThumbInfo(List recvList, Bitmap ten) {
        this.filePaths = recvList;
        int type = 0;
        if (ten != null) {
            if (FileUtils.hasFileItemInList(this.fileInfos, this.filePaths)) {
                type = 2;
            } else if (ShareFileUtils.isAllLiveImages(this.filePaths)) {
                type = 3;
            } else {
                type = 1;
            }
        }
        MiShareLogger.info(TAG, "updateThumbInfo:" + type);
        if (transferTask != null) {
            transferTask.setThumbnails(ten, null);
            transferTask.setFileType(type);
        }
    }

    /**
     * Classifies by the first path's MIME type: video gives 2, image gives 3 if all paths are live
     * images and 1 otherwise, anything else 4. Forcing the icon also gives 4, and a null or empty
     * list leaves 0. For example, a bitmap with a video path first gives 2.
     */
    public void updateThumbInfoWithFileIcon(List recvList, Bitmap ten, boolean isUseIcon) {
        this.filePaths = recvList;
        int type = 0;
        if (ten != null) {
            if (isUseIcon) {
                type = 4;
            } else {
                if (recvList != null && recvList.isEmpty() == false) {
                    String filePath = (String) recvList.get(0);
                    if (ShareFileUtils.isVideoMime(filePath)) {
                        type = 2;
                    } else if (ShareFileUtils.isImageMime(filePath)) {
                        if (ShareFileUtils.isAllLiveImages(this.filePaths)) {
                            type = 3;
                        } else {
                            type = 1;
                        }
                    } else {
                        type = 4;
                    }
                }
            }
        }
        MiShareLogger.info(TAG, "updateThumbInfo:" + type + ", useFileIcon=" + isUseIcon);
        if (transferTask != null) {
            transferTask.setThumbnails(ten, null);
            transferTask.setFileType(type);
        } else {
            // With no task the bitmap goes to the helper as a fallback; a note tap always uses the
            // bundled note icon, even when no bitmap was given.
            Bitmap displayBitmap = ten;
            if (TapDataUtil.isNote(tapRecvData)) {
                displayBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.icon_note_png);
            }
            notificationHelper.setFallbackThumbnail(displayBitmap);
        }
    }

    /**
     * 保存当前状态
     */
    protected void saveState(Bundle bundle) {
        // Only tapRecvData is saved, so intents built by createContentIntent carry it under this
        // key for the service.
        if (tapRecvData != null) {
            bundle.putParcelable("tap_recv_data", tapRecvData);
        }
    }

    /**
     * Must run on the main thread; the delayed dismiss posts this through the handler, so that
     * handler has to run on the main looper or this throws.
     */
    public void cancelNotification() {
        MiShareLogger.info(TAG, "cancelNotification");
        checkUiThread();
        notificationManager.cancel(notifyId);
    }

    /**
     * 确认是否在UI线程
     */
    protected void checkUiThread() {
        // Throws rather than touching notifications from another thread; work arriving off the
        // main thread has to be posted through the handler first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must run on UI thread");
        }
    }

    protected Notification.Builder newBuilder() {
        return newBuilderWithIcon(R.drawable.ic_notification_island_small_icon_done);
    }

    protected Notification.Builder newBuilderWithIcon(int icon) {
        // All notifications use one channel, stay dismissible and clear themselves when tapped.
        return new Notification.Builder(context, "mishare_files_notification")
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * Stops the helper's timer first. With the screen on, cancelNotification runs after 10.5 s;
     * with it off, removal is left to the focus helper. The notification itself still goes through
     * showDelayed.
     */
    protected void showAndScheduleDismiss(Notification notification) {
        //关闭掉定时器
        notificationHelper.onDismiss();
        if (!MiShareUtils.isScreenOff(context)) {
            //屏幕亮的情况下，提示信息10s后关掉
            MiShareLogger.info(TAG, "is screen on, dismiss notification after 10s!");
            handler.postDelayed(this::cancelNotification, 10500L);
        } else {
            FocusNotificationHelper.dismissNotificationDelayed(notifyId);
            MiShareLogger.info(TAG, "is screen off, dismiss notification after 5min!");
        }
        showDelayed(notification);
    }

    protected void setNotificationShown(boolean shown) {
        this.notificationShown = shown;
    }

    /**
     * Keeps posts at least 500 ms apart. Example: last post at 10,000 ms and now 10,200 ms gives a
     * target of 10,500 and a 300 ms delay, so the post is deferred through the handler; at 10,600
     * ms the delay is -100 and it posts at once.
     */
    protected void showDelayed(Notification notification) {
        long now = SystemClock.elapsedRealtime();
        long targetTime = lastShowTime + 500L;
        long delay = targetTime - now;
        if (delay <= 0L) {
            notifyDirectly(notification);
        } else {
            MiShareLogger.info(TAG, String.format("need delay %dms to show notification", delay));
            // The deferred post also goes through notifyDirectly, so lastShowTime reflects when it
            // actually appears.
            handler.postDelayed(() -> notifyNow(notification), delay);
        }
    }

    protected void notifyDirectly(Notification notification) {
        MiShareLogger.debug(TAG, "showNotification call notify! notifyId :" + notifyId);
        notificationManager.notify(notifyId, notification);
        // Recorded after notify so showDelayed measures spacing from the real post time.
        lastShowTime = SystemClock.elapsedRealtime();
    }

    /**
     * Builds the tap target for the completion notification: the service action with the
     * notification id, the file list copied into an ArrayList when present, and the saved tap
     * data. It uses notifyId as request code like the factory's intents, and its distinct action
     * keeps it from replacing them.
     */
    protected PendingIntent createContentIntent(FileInfo[] fileInfos) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.FOCUS_NOTIFICATION_RECEIVE_CLICK");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putInt("notification_id", notifyId);
        if (fileInfos != null) {
            ArrayList<FileInfo> infos = new ArrayList<>(Arrays.asList(fileInfos));
            bundle.putParcelableArrayList("file_info", infos);
        }
        saveState(bundle);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public int getNotifyId() {
        return notifyId;
    }

    /**
     * 获取标题文字描述
     */
    protected String buildTitle() {
        // Wi-Fi, browser, contact, sound-record and note taps use the tap description with mode 11
        // and getFileCount; other shares use the count-only or per-file description with mode 2.
        if (TapDataUtil.isWifi(tapRecvData) || TapDataUtil.isBrowser(tapRecvData)
                || TapDataUtil.isContact(tapRecvData) || TapDataUtil.isSoundRecord(tapRecvData)
                || TapDataUtil.isNote(tapRecvData)) {
            return FileUtils.getDescForTapShare(context, 11,
                    tapRecvData, getFileCount());
        }
        return useCountOnly ?
                FileUtils.getReceivedFileDesc(context, fileCount, 2) :
                FileUtils.getFileDescForNotification(context, fileInfos, filePaths, 2, transferTask);
    }

    /**
     * 获取进度文字描述
     */
    protected String buildProgressText() {
        // Works like buildTitle with modes 12 and 3, except that Wi-Fi taps fall through to the
        // file descriptions.
        if (TapDataUtil.isBrowser(tapRecvData) || TapDataUtil.isContact(tapRecvData)
                || TapDataUtil.isSoundRecord(tapRecvData)
                || TapDataUtil.isNote(tapRecvData)) {
            return FileUtils.getDescForTapShare(context, 12,
                    tapRecvData, getFileCount());
        }
        return useCountOnly ?
                FileUtils.getReceivedFileDesc(context, fileCount, 3) :
                FileUtils.getFileDescForNotification(context, fileInfos, filePaths, 3, transferTask);
    }

    /**
     * 获取详细文字描述
     */
    protected String buildContentText() {
        // Uses modes 10 and 4, and both branches append a vertical-bar separator and the
        // from-device line, so a receive reads as the file description followed by the sender
        // sentence.
        if (TapDataUtil.isBrowser(tapRecvData) || TapDataUtil.isContact(tapRecvData)
                || TapDataUtil.isSoundRecord(tapRecvData)
                || TapDataUtil.isNote(tapRecvData)) {
            return FileUtils.getDescForTapShare(context, 10,
                    tapRecvData, getFileCount())
                    + " | " + context.getString(R.string.share_notification_receive_confirm_content, deviceName);
        }
        return (useCountOnly ?
                FileUtils.getReceivedFileDesc(context, fileCount, 4) :
                FileUtils.getFileDescForNotification(context, fileInfos, filePaths, 4, transferTask))
                + " | " + context.getString(R.string.share_notification_receive_confirm_content, deviceName);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /***
     * 接收方开始TAP传输
     * @param deviceName 设备名称
     * @param tapRecvData TAP数据
     * @param jobId 任务ID
     * @param taskId 任务ID
     **/
    public void startTapReceive(String deviceName, TapRecvData tapRecvData, String jobId, String taskId) {
        // Sets tap-share context; the task found by id may be null, which the thumbnail and count
        // code tolerate. The file list and count keep whatever startReceive last set.
        this.deviceName = deviceName;
        this.jobId = jobId;
        this.tapRecvData = tapRecvData;
        transferTask = TaskManager.getInstance().findTask(taskId);
        notificationHelper.setTaskInfo(transferTask);
    }

    /***
     * 接收方开始传输
     */
    public void startReceive(
            String deviceName, List fileInfos, String jobId, String taskId,
            boolean useCountOnly, int fileCount, long totalSize) {
        // Sets file-share context before any show call reads it; the task lookup result, possibly
        // null, is handed to the helper as well.
        this.deviceName = deviceName;
        this.fileInfos = fileInfos;
        this.jobId = jobId;
        transferTask = TaskManager.getInstance().findTask(taskId);
        this.useCountOnly = useCountOnly;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
        notificationHelper.setTaskInfo(transferTask);
    }

    public void updateProgress(float progress, long fileSize) {
        // Converts a 0 to 1 fraction to a truncated percent, for example 0.457 gives 45; a post
        // happens only when the helper's updateValue returns true.
        int newProgress = (int) (100.0F * progress);
        if (notificationHelper.updateValue(newProgress)) {
            MiShareLogger.debug(TAG, "set progress: " + progress + ", size: " + fileSize);
            setNotificationShown(true);
            notifyDirectly(buildProgressNotification(newProgress, fileSize).build());
        }
    }

    /**
     * 构建接收进度通知
     */
    private Notification.Builder buildProgressNotification(int progress, long fileSize) {
        MiShareLogger.info(TAG, "show progress: " + progress);
        Notification.Builder builder = newBuilder();
        // The progress extra is added before the template fills the builder, and the template
        // receives the factory's reject and accept intents.
        FocusNotificationHelper.addProgressExtra(builder);
        String progressText = buildProgressText();
        notificationHelper.buildTemplate12Progress(builder, progressText, progress, fileSize, false,
                intentFactory.createRejectIntent(context, notifyId, jobId),
                intentFactory.createAcceptIntent(context, notifyId, jobId));
        return builder;
    }

    /**
     * Prefers the file list's size; with no list it uses the task's count when a task exists, else
     * fileCount. Example: empty list, no task and fileCount 3 give 3.
     */
    private int getFileCount() {
        if (fileInfos == null || fileInfos.isEmpty()) {
            return transferTask != null ? transferTask.getTask().count : fileCount;
        }
        return fileInfos.size();
    }
}
