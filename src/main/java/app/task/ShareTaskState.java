/*
 * Holds one MiShareTask together with its TaskInfo progress, display data (title, label,
 * thumbnails, file type) and timing stamps. Each lifecycle event updates TaskInfo and then
 * forwards to the TaskEventListener. onProgress writes status 1, remote results and file selection
 * write 2, and markFailed writes 3. The async prepare methods run a loader through
 * ThreadUtils.callWithTimeout, apply the result, and then run the caller's Runnable. The apply
 * step may replace task.clipData with text converted to files and resync task.count. The thumbnail
 * and fileType together decide getNotificationFileType.
 */
package app.task;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapData;
import com.miui.mishare.tap.TapPreviewBean;
import com.miui.mishare.tap.TapSendData;

import app.util2.ThreadUtils;
import app.util2.ClipDataHelper;
import app.util2.DeviceUtil;
import app.util2.BitmapUtil;
import app.util2.MiShareLogger;

import app.tap.TapDataUtil;

import app.mishare.util.ShareFileUtils;

import app.res.ResourceDrawables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareTaskState {

        private static final String TAG = "TaskInner";

        private final MiShareTask task;
        private final TaskInfo status;
        private final TaskEventListener listener;
        public TapSendData sendData;
        private String title;
        private Bitmap thumbnail;
        private Bitmap secondaryThumbnail;
        private Mission mission = null;
        private String label;
        private List mimeTypes;
        /**
         * Set to 1 for an image MIME, 2 for a video MIME, and 4 or 5 otherwise, with 5 used when
         * tap data is present. It stays 0 until one of these paths runs.
         */
        private int fileType = 0;
        /**
         * Both stamps come from SystemClock.elapsedRealtime and stay 0 until markStarted or
         * markCreated runs, so the elapsed getters then return the whole uptime.
         */
        private long startedAt;
        private long createdAt;
        private boolean ended;
        private boolean flagged;
        private boolean needsRefresh;

        public interface TaskEventListener {
                void onTaskStarted(ShareTaskState state);

                void onTaskFailed(ShareTaskState state);

                void onRemoteError(ShareTaskState state, int errorType, int errorCode, boolean isTaskTriggered);

                void onCreateAdvanceChannel(ShareTaskState state);

                void onFilesSelected(ShareTaskState state);

                void onFileListChanged(ShareTaskState state);

                void onProgressChanged(ShareTaskState state, long currentBytes, long totalBytes);
        }

        public ShareTaskState(MiShareTask task, boolean isSender, TaskEventListener listener) {
                this.task = task;
                this.status = new TaskInfo(isSender);
                this.listener = listener;
        }

        /**
         * Reads TaskInfo's send flag, which is written only through setStatusFlag.
         */
        public boolean isReady() {
                return status.isSend();
        }

        public MiShareTask getTask() {
                return task;
        }

        public boolean isEnded() {
                return ended;
        }

        public void markEnded() {
                ended = true;
        }

        /**
         * downloadCode is stored both as failCount and as error, with errorType fixed at 2, before
         * the listener hears of the failure.
         */
        public void markFailed(boolean isTaskFinished, int downloadCode) {
                this.status.status = 3;
                this.status.finished = isTaskFinished;
                this.status.failCount = downloadCode;
                this.status.errorType = 2;
                this.status.error = downloadCode;
                listener.onTaskFailed(this);
        }

        public void notifyAdvanceChannel() {
                listener.onCreateAdvanceChannel(this);
        }

        public void onRemoteResult(boolean isTaskFinished, boolean isTaskTriggered, int errorType, int errorCode) {
                MiShareLogger.debug(
                        TAG,
                        "remote: " + isTaskFinished + " taskHasAdded: " + isTaskTriggered + " errorType: " + errorType + " error: " + errorCode + " status.error: " + status.error);
                this.status.status = 2;
                // A nonzero error stored earlier, by setStatusCode or markFailed, is kept, while
                // errorType and finished are always overwritten. For example, with status.error 5
                // and errorCode 7, status.error stays 5 but the listener still receives 7.
                if (this.status.error == 0) {
                        this.status.error = errorCode;
                }
                this.status.errorType = errorType;
                this.status.finished = isTaskFinished;
                listener.onRemoteError(this, errorType, errorCode, isTaskTriggered);
        }

        public void onFilesSelected(FileInfo[] files, int count) {
                this.status.status = 2;
                this.status.files = files;
                this.status.count = count;
                listener.onFilesSelected(this);
        }

        public boolean isSpeedModeAvailable() {
                // True for speed mode types 1 and 2.
                return getSpeedModeType() >= 1;
        }

        public void onProgress(long progress) {
                this.status.status = 1;
                this.status.receivedSize = progress;
                listener.onTaskStarted(this);
        }

        public boolean isFlagged() {
                return flagged;
        }

        public void setFlagged(boolean value) {
                this.flagged = value;
        }

        public List getMimeTypes() {
                return mimeTypes;
        }

        public void setFileList(List files) {
                // A null list leaves mimeTypes null rather than empty. The listener is notified in
                // both cases.
                mimeTypes = null;
                if (files != null) {
                        mimeTypes = new ArrayList<>(files.size());
                        for (FileInfo fileInfo : (List<FileInfo>) files) {
                                mimeTypes.add(fileInfo.mimeType);
                        }
                }
                listener.onFileListChanged(this);
        }

        public void setStatusCode(int statusCode) {
                this.status.error = statusCode;
        }

        public void markStarted() {
                startedAt = SystemClock.elapsedRealtime();
        }

        public String getTitle() {
                return title;
        }

        public void setTitle(String title) {
                this.title = title;
        }

        /**
         * Text is converted to files only when the clip has no URIs, so a null first value means
         * the clip stays as it is. The thumbnail callback classifies each MIME through
         * detectFileType.
         */
        private Pair loadClipAndThumbnail(Context context) {
                List uris = ClipDataHelper.getUris(this.task.clipData);
                ClipData clipData = uris.isEmpty() ? ClipDataHelper.convertTextToFiles(this.task.clipData) : null;
                Bitmap bitmap = app.tap.ThumbnailUtil.getThumbnailWithCallback(context, uris, true, mime -> detectFileType((String) mime));
                return new Pair<>(clipData, bitmap);
        }

        private void applyPreparedData(Runnable runnable, Pair data) {
                // With null data the thumbnail and clip are left untouched, but the runnable still
                // runs.
                if (data != null) {
                        setThumbnail((Bitmap) data.second);
                        if (data.first != null) {
                                MiShareLogger.info(TAG, "prepareData| change clip data");
                                this.task.clipData = (ClipData) data.first;
                                // Count is resynced to the new clip, so getItemCount reports the
                                // converted items.
                                this.task.count = this.task.clipData.getItemCount();
                        }
                }
                runnable.run();
        }

        public void prepareDataAsync(Context context, Runnable runnable) {
                // The load is given 2000 ms through callWithTimeout, and the result is applied by
                // applyPreparedData.
                ThreadUtils.callWithTimeout(
                        () -> loadClipAndThumbnail(context), 2000, data -> applyPreparedData(runnable, (Pair) data));
        }

        public Mission getMission() {
                return mission;
        }

        public void setMission(Mission mission) {
                this.mission = mission;
        }

        public String getLabel() {
                return label;
        }

        public void setLabel(String label) {
                this.label = label;
        }

        private ClipData loadClipData() {
                return ClipDataHelper.convertTextToFiles(this.task.clipData);
        }

        private void applyClipData(Runnable runnable, ClipData data) {
                if (data != null) {
                        MiShareLogger.info(TAG, "prepareTextData| change clip data");
                        this.task.clipData = data;
                        this.task.count = this.task.clipData.getItemCount();
                }
                runnable.run();
        }

        public void prepareClipDataAsync(Runnable runnable) {
                // A clip that already has URIs needs no conversion, so the runnable runs
                // immediately on the caller's thread. Otherwise the text conversion is given 1000
                // ms.
                if (!ClipDataHelper.getUris(this.task.clipData).isEmpty()) {
                        runnable.run();
                } else {
                        ThreadUtils.callWithTimeout(
                                this::loadClipData, 1000, data -> applyClipData(runnable, (ClipData) data));
                }
        }

        public TaskInfo getStatus() {
                return status;
        }

        public void setThumbnail(Bitmap bitmap) {
                MiShareLogger.info(TAG, "thumbnail is null: " + (bitmap == null));
                this.thumbnail = bitmap;
        }

        public Bitmap getThumbnail() {
                return this.thumbnail;
        }

        public void setThumbnails(Bitmap primary, Bitmap secondary) {
                this.thumbnail = primary;
                this.secondaryThumbnail = secondary;
        }

        @Override public String toString() {
                return String.format("Status: %d, %s", status.status, this.task);
        }

        public void markNeedsRefresh() {
                this.needsRefresh = true;
        }

        public Bitmap getSecondaryThumbnail() {
                return this.secondaryThumbnail;
        }

        // 判断是否是极速模式
        public int getSpeedModeType() {
                // Returns 0 when turbo mode is off on this device or the target's turbo flag is
                // false. It returns 2 only when DeviceUtil.isUnsupported() is true and the target
                // supports double P2P, and 1 in the other cases. For example, with turbo on at
                // both ends, isUnsupported true and no double P2P on the target, the result is 1.
                int type = 0;
                String targetInfo = "";
                if (!SettingsUtils.isTurboModeEnabled(MiShareApplication.getInstance())) {
                        targetInfo = "本机不支持极速模式";
                } else if (!DeviceUtil.getTurboMode(this.task.device)) {
                        targetInfo = "目标设备不支持极速模式";
                } else { // 本机 和 设备 都支持极速模式
                        type = 1;
                        if (!DeviceUtil.isUnsupported()) {
                                targetInfo = "本机不支持双P2P，传输模式为 P2P_160";
                        } else if (!DeviceUtil.supportsDoubleP2p(this.task.device)) {
                                targetInfo = "目标设备不支持双P2P，传输模式为 P2P_160";
                        } else {
                                MiShareLogger.debug(TAG, "双端均支持双 P2P，传输模式为 P2P_160_80");
                                return 2;
                        }
                }
                MiShareLogger.debug(TAG, targetInfo);
                return type;
        }

        public void setStatusFlag(boolean statusFlag) {
                this.status.setSend(statusFlag);
        }

        public int getItemCount() {
                // A positive task.count wins, otherwise the clip's item count is used, or 0
                // without a clip. For example, count 0 with a clip of 3 items gives 3.
                return this.task.count > 0
                        ? this.task.count
                        : (this.task.clipData == null ? 0 : this.task.clipData.getItemCount());
        }

        public void detectFileType(String mimeType) {
                int type;
                if (ShareFileUtils.isImageMime(mimeType)) {
                        type = 1;
                } else if (ShareFileUtils.isVideoMime(mimeType)) {
                        type = 2;
                } else if (this.thumbnail != null) {
                        type = 4;
                } else {
                        return;
                }
                this.fileType = type;
        }

        public RemoteDevice getDevice() {
                return this.task.device;
        }

        public void setDevice(RemoteDevice remoteDevice) {
                // A null device is ignored, so the current device is kept.
                if (remoteDevice != null) {
                        this.task.device = remoteDevice;
                }
        }

        public String getTaskId() {
                return this.task.taskId;
        }

        public ClipData getClipData() {
                return this.task.clipData;
        }

        public void setFileType(int type) {
                this.fileType = type;
        }

        public long getElapsedSinceCreated() {
                return SystemClock.elapsedRealtime() - this.createdAt;
        }

        public void markCreated() {
                this.createdAt = SystemClock.elapsedRealtime();
        }

        public TapSendData getSendData() {
                return sendData;
        }

        public boolean isHandledByLyra() {
                RemoteDevice remoteDevice = this.task.device;
                if (remoteDevice == null) {
                        MiShareLogger.debug(TAG, "handleByLyra device is null");
                        return false;
                }
                // Lyra handling depends only on the device's "connection_lyra" extra.
                return remoteDevice.getExtras().getBoolean("connection_lyra");
        }

        public void prepareThumbnail(Context context, TapSendData tapSendData) {
                MiShareLogger.info(TAG, "prepareThumb.");
                // Returns early when a thumbnail exists, so the first thumbnail prepared wins. The
                // URI-based thumbnail is computed first and is kept unless a note or contact
                // replaces it.
                if (this.thumbnail != null) {
                        return;
                }
                Bitmap thumbnail = app.tap.ThumbnailUtil.getThumbnailWithCallback(context, ClipDataHelper.getUris(this.task.clipData), true, mime -> detectFileType((String) mime));
                if (TapDataUtil.isNote(tapSendData)) {
                        MiShareLogger.info(TAG, "prepareThumb note");
                        // transfer note
                        thumbnail = app.tap.ThumbnailUtil.getOneHopThumbnail(
                                context, "", null, tapSendData);
                        // tapSendData is non-null on this path, so fileType becomes 5.
                        setFileTypeFromTap(tapSendData);
                } else if (TapDataUtil.isContact(tapSendData)) {
                        Uri uri = tapSendData.getUri();
                        // find previewUri
                        ArrayList<TapPreviewBean> previews = tapSendData.getPreviews();
                        // The first preview URI takes precedence over the data's own URI.
                        if (!previews.isEmpty()) {
                                uri = previews.get(0).getUri();
                        }
                        MiShareLogger.info(TAG, "contact previewUri:" + uri);
                        if (uri != null) {
                                // The contact's icon is built from a thumbnail of the chosen URI.
                                tapSendData.setOverrideIcon(new BitmapDrawable(MiShareApplication.getInstance().getResources(), app.tap.ThumbnailUtil.getThumbnail(MiShareApplication.getInstance(), Collections.singletonList(uri), false)));
                                tapSendData.setUri(null); // clear uri
                        } else {
                                tapSendData.setOverrideIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(), R.drawable.ic_contact_png));
                        }
                        Drawable icon = tapSendData.getDisplayIcon();
                        // Without a display icon, the URI-based thumbnail computed above is kept.
                        if (icon != null) {
                                thumbnail = BitmapUtil.drawableToBitmap(icon);
                        }
                }
                setThumbnail(thumbnail);
                MiShareLogger.info(TAG, "prepareThumb end");
        }

        public void setFileTypeFromTap(TapData tapData) {
                if (tapData != null) {
                        // 5 marks a thumbnail from tap data, and 4 one without it.
                        fileType = 5;
                } else {
                        fileType = 4;
                }
        }

        public void onProgressUpdate(long receivedSize, long totalSize) {
                listener.onProgressChanged(this, receivedSize, totalSize);
        }

        public int getNotificationFileType() {
                // Without a thumbnail the result is always 0. Otherwise fileType is returned,
                // where 0 is only logged, and 1 becomes 3 when isAllVideo is true. For example,
                // fileType 1 with mimeTypes that ShareFileUtils.isAllLiveImages accepts gives 3.
                if (this.thumbnail == null) {
                        return 0;
                }
                if (this.fileType == 0) {
                        MiShareLogger.warn(TAG, "getNotificationFileType| thumbnail exist but no fileType");
                }
                if (fileType == 1 && isAllVideo()) {
                        return 3;
                }
                return fileType;
        }

        public boolean isSupportedFile() {
                return ShareFileUtils.isAllImagesOrTask(this.task, this.mimeTypes);
        }

        public boolean isAllVideo() {
                return ShareFileUtils.isAllLiveImages(this.mimeTypes);
        }

        public long getCreatedAt() {
                return createdAt;
        }

        public long getElapsedSinceStarted() {
                return SystemClock.elapsedRealtime() - startedAt;
        }

        public void updateThumbnail(Context context, String thumbUriStr, ThumbInfo taskBeanInfo, TapData tapData) {
                // The thumbnail is replaced unconditionally, and taskBeanInfo must be non-null
                // because isImage is called on it. For images, detectFileType sees the new
                // thumbnail, so a tag that is neither image nor video MIME gives 4.
                thumbnail = app.tap.ThumbnailUtil.getOneHopThumbnail(context, thumbUriStr,
                        taskBeanInfo, tapData);
                MiShareLogger.info(TAG, "updateThumbnail isSupport:" + taskBeanInfo.isImage());
                if (taskBeanInfo.isImage()) {
                        detectFileType(taskBeanInfo.getTag());
                } else {
                        fileType = tapData != null ? 5 : 4;
                }
        }
}
