/*
 * Runs the sending side of a file share over a message connection. sendFiles checks the input and
 * posts preProcessFiles to the executor. preProcessFiles turns each URI into a protobuf file info
 * with thumbnails and an optional SHA-256 hash, keeps the request as pendingRequest and reports
 * onFilesReady. bindTransfer must supply the connection before sendRequest or sendPendingRequest
 * sends that request, and the peer's replies are routed in through handleResponse. startSend then
 * streams the files one at a time, each file's completion starting the next, and finishes with a
 * complete message. One cancelled flag, set by cancel, by a peer cancel or by a rejection, stops
 * the loops and callbacks that check isFinished.
 */
package app.share.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.DeviceNameUtil;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteResponseOuterClass;
import com.miui.mishare.message.proto.FileSendRequestOuterClass;
import com.miui.mishare.message.proto.FileSendRequestRespone;
import com.miui.mishare.tap.TapSendData;
import com.xiaomi.continuity.channel.Packet;

import app.util.ByteUtils;
import app.util.CryptoUtils;

import sender.LyraSender;

import mishare.transfer2.ProtocolCodec;
import mishare.transfer2.SpeedRecorder;
import mishare.transfer2.TransferInfo;
import mishare.transfer2.TransferSessionBase;

import stats.StatTracker;

import app.tap.MimeTypeUtils;
import app.tap.TapDataUtil;

import app.task.ShareTaskState;
import app.task.TaskManager;

import channel.Connection2;
import transfer.FileEntry;
import channel.ResponseCallback;
import transport.Transfer;

import app.util2.FileUtils;
import app.util2.MiShareLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

public class LyraFileSender {
    /**
     * Events reported to the owner of this sender. In onError, fatal is true for processing
     * failures and failed control sends, and false for empty input, unreadable files and failed
     * per-file transfers.
     */
    public interface SenderCallback {
        void onAccepted(boolean accepted);

        void onCancelReceived(FileSendCancelOuterClass.FileSendCancel cancel);

        void onCancelResponse(FileSendCancelResponseOuterClass.FileSendCancelResponse response);

        void onCancelSent(int code);

        void onCompleteReceived(FileSendCompleteResponseOuterClass.FileSendCompleteResponse response);

        void onError(int code, boolean fatal);

        /**
         * thumbs is passed on as received, fileInfos holds the name and MIME type of each accepted
         * file in request order, and totalSize is the sum of their sizes.
         */
        void onFilesReady(List thumbs, List fileInfos, long totalSize, TapSendData tapData);

        void onSendFinished(int code);

        void onSendProgress(long transferred, long total);
    }

    /**
     * Set by bindTransfer. While it is null, sendPacket and cancel skip the send and sendRequest
     * logs and returns.
     */
    private Connection2 messageTransfer;

    private final Context context;
    /**
     * Read from the remote device extras in bindTransfer (false when absent) and used only in the
     * completion statistics, like localMcc.
     */
    private boolean remoteMcc;
    private final SenderCallback callback;
    /**
     * Built at the end of a successful preProcessFiles. sendRequest, sendPendingRequest and
     * isRequestReady read it, so they depend on that step having finished.
     */
    private SendRequestWrapper pendingRequest;
    private final TransferInfo session;
    /**
     * Entry whose packet is streaming now. It is set in sendFile once the packet opens and cleared
     * when the file completes, so the cancel paths can abort the live stream through its packet.
     */
    private FileEntry currentFile;
    private final int requestId;
    /**
     * Sum of the sizes of all accepted files. It is reset together with transferredSize on each
     * preProcessFiles.
     */
    private long totalSize = 0;
    /**
     * Bytes of files that have fully completed. Live progress adds the current file's offset on
     * top of this.
     */
    private long transferredSize = 0;
    /**
     * FileEntry objects in request order. sendFile walks this list by index.
     */
    private List fileList;
    private final ExecutorService executor;
    private final SpeedRecorder speedMeter;
    /**
     * Set by cancel, handleCancel, a rejected request or setFinished, and read through isFinished.
     */
    private boolean cancelled;
    private boolean localMcc;

    protected Packet toPacket(MessageLite message) {
        byte[] data = ProtocolCodec.encode(message);
        return Packet.fromBytes(data);
    }

    /**
     * Protected factory, so a subclass can supply another transfer session. The default binds a
     * LyraSender to the current connection.
     */
    protected TransferSessionBase createSender(FileEntry entry, Transfer.TransferCallback transferCallback) {
        return new LyraSender(this.messageTransfer, entry, transferCallback);
    }

    public LyraFileSender(Context context, TransferInfo session, int requestId, ExecutorService executor, SenderCallback callback) {
        this.context = context;
        this.session = session;
        this.callback = callback;
        this.speedMeter = new SpeedRecorder();
        this.requestId = requestId;
        this.executor = executor;
    }

    /**
     * Dispatches a decoded peer message by its runtime type. Any other message type is ignored.
     */
    public void handleResponse(MessageLite message) {
        if (message instanceof FileSendRequestRespone.FileSendRequestResponse) {
            handleRequestResponse((FileSendRequestRespone.FileSendRequestResponse) message);
        } else if (message instanceof FileSendCompleteResponseOuterClass.FileSendCompleteResponse) {
            handleCompleteResponse((FileSendCompleteResponseOuterClass.FileSendCompleteResponse) message);
        } else if (message instanceof FileSendCancelResponseOuterClass.FileSendCancelResponse) {
            handleCancelResponse((FileSendCancelResponseOuterClass.FileSendCancelResponse) message);
        } else if (message instanceof FileSendCancelOuterClass.FileSendCancel) {
            handleCancel((FileSendCancelOuterClass.FileSendCancel) message);
        }
    }

    /**
     * Runs on the executor. URIs whose parameters cannot be read are skipped without notice. If
     * every URI is skipped, the method throws into the catch below, which reports -2002 as fatal.
     * In the multi-file branch, thumbs are matched to URIs by position: with 3 URIs and 2 thumbs,
     * the third file gets no thumb.
     */
    private void preProcessFiles(TapSendData tapData, List uris, List thumbs, boolean withHash) {
        MiShareLogger.info("LyraSenderLogic", "pre process files start ");
        long start = SystemClock.uptimeMillis();
        FileSendRequestOuterClass.FileSendRequest.Builder builder = FileSendRequestOuterClass.FileSendRequest.newBuilder();
        builder.setRequestId(this.requestId);
        builder.setDeviceName(DeviceNameUtil.getDeviceName(this.context));
        builder.setJobId(this.session.getJobId());
        TapDataUtil.updateSendRequest(builder, tapData, this.session.getDevice());
        try {
            ArrayList fileInfo = new ArrayList();
            this.fileList = new ArrayList();
            this.totalSize = 0L;
            this.transferredSize = 0L;
            int fileCount = 0;
            // A null URI list counts as zero files, which is the text-only case that sendFiles
            // lets through.
            if (uris != null) {
                fileCount = uris.size();
            }
            MiShareLogger.info("LyraSenderLogic", "fileCount:" + fileCount);
            // A single file with several thumbnails carries all of them in one file info
            if (fileCount == 1 && thumbs != null && thumbs.size() > 1) {
                Uri uri = (Uri) uris.get(0);
                FileUtils.FileParams params = FileUtils.getFileParams(this.context, uri);
                if (params != null) {
                    FileSendRequestOuterClass.FileSendRequest.FileInfo info = buildFileInfoWithThumbs(params, uri, thumbs, withHash);
                    this.totalSize += info.getSize();
                    fileInfo.add(info);
                    this.fileList.add(new FileEntry(info.getId(), info.getName(), info.getSize(), "", uri, info.getMimeType()));
                }
            } else {
                for (int i = 0; i < fileCount; i++) {
                    // Checked before each file so a cancel during slow hashing stops processing
                    // early, without building pendingRequest or calling onFilesReady.
                    if (isFinished()) {
                        MiShareLogger.info("LyraSenderLogic", "It is possible that there was a connection failure, break file process");
                        return;
                    }
                    Uri uri = (Uri) uris.get(i);
                    FileUtils.FileParams params = FileUtils.getFileParams(this.context, uri);
                    if (params != null) {
                        FileSendRequestOuterClass.FileSendRequest.FileInfo info = buildFileInfo(params, uri, (thumbs == null || thumbs.isEmpty() || i >= thumbs.size()) ? null : (ThumbInfo) thumbs.get(i), i, withHash);
                        this.totalSize += info.getSize();
                        fileInfo.add(info);
                        this.fileList.add(new FileEntry(info.getId(), info.getName(), info.getSize(), "", uri, info.getMimeType()));
                    }
                }
            }
            // An empty list passes because only a non-empty list that produced no entries is an
            // error. For example, 2 URIs that both return null parameters throw here.
            if (uris != null && !uris.isEmpty() && this.fileList.isEmpty()) {
                throw new IllegalStateException("pre process files error");
            }
            ShareTaskState config = this.session.getConfig();
            byte[] compressedBitmap;
            // The session thumbnail is sent as a full-quality JPEG, except when
            // TapDataUtil.isBrowser reports true for the tap data.
            if (config.getThumbnail() != null && !TapDataUtil.isBrowser(tapData)) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                config.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, stream);
                compressedBitmap = stream.toByteArray();
                MiShareLogger.info("LyraSenderLogic", "thumbnail size " + compressedBitmap.length);
            } else {
                compressedBitmap = null;
            }
            this.pendingRequest = new SendRequestWrapper(builder, fileInfo, compressedBitmap);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("LyraSenderLogic", "processFiles error", e);
            StatTracker.trackError("\u6587\u4ef6\u5904\u7406\u5f02\u5e38", "send");
            this.callback.onError(-2002, true);
            return;
        }
        MiShareLogger.info("LyraSenderLogic", "file pre process end use " + (SystemClock.uptimeMillis() - start) + " ms");
        // A cancel that arrives after the loop still leaves pendingRequest built, but onFilesReady
        // is suppressed.
        if (isFinished()) {
            MiShareLogger.info("LyraSenderLogic", "already finished");
        } else {
            this.callback.onFilesReady(thumbs, (List) this.fileList.stream().map(entry -> {
                return toFileInfo((FileEntry) entry);
            }).collect(Collectors.toList()), this.totalSize, tapData);
        }
    }

    private static FileInfo toFileInfo(FileEntry entry) {
        return new FileInfo(entry.getName(), entry.getMimeType());
    }

    public boolean isFinished() {
        return this.cancelled;
    }

    /**
     * Aborts the stream of the file in flight, if any, before passing the peer's cancel response
     * on.
     */
    private void handleCancelResponse(FileSendCancelResponseOuterClass.FileSendCancelResponse response) {
        MiShareLogger.info("LyraSenderLogic", "handleFileCancelResponse|requestId:" + response.getRequestId() + " reason: " + response.getCancelReason());
        if (this.currentFile != null && this.messageTransfer != null) {
            this.messageTransfer.sendCancel(this.currentFile.getPacket());
        }
        this.callback.onCancelResponse(response);
    }

    private void handleCompleteResponse(FileSendCompleteResponseOuterClass.FileSendCompleteResponse response) {
        MiShareLogger.info("LyraSenderLogic", "request " + response.getRequestId() + " complete ");
        this.callback.onCompleteReceived(response);
    }

    /**
     * The peer cancelled. The flag is set first so that transfer callbacks still in flight stop
     * reporting. The response echoes the peer's request id and reason.
     */
    private void handleCancel(FileSendCancelOuterClass.FileSendCancel cancel) {
        this.cancelled = true;
        this.callback.onCancelReceived(cancel);
        FileSendCancelResponseOuterClass.FileSendCancelResponse response = FileSendCancelResponseOuterClass.FileSendCancelResponse.newBuilder().setRequestId(cancel.getRequestId()).setCancelReason(cancel.getCancelReason()).build();
        this.messageTransfer.sendPacket(toPacket(response), code -> {
            onCancelResult(code);
        });
    }

    /**
     * Delegates to the pending request, so it needs preProcessFiles to have built one.
     */
    public boolean isRequestReady(boolean forceInclude) {
        return this.pendingRequest.needsThumbnail(forceInclude);
    }

    private void handleRequestResponse(FileSendRequestRespone.FileSendRequestResponse response) {
        // A reject reason of 0 means accepted. Any other value marks this sender finished, so
        // startSend's callbacks stay silent and isFinished returns true.
        boolean isAccept = response.getRejectReason() == 0;
        MiShareLogger.debug("LyraSenderLogic", "accept " + isAccept);
        if (!isAccept) {
            this.cancelled = true;
        }
        this.callback.onAccepted(isAccept);
    }

    private void onCancelResult(int result) {
        MiShareLogger.debug("LyraSenderLogic", "cancel result " + result);
        this.callback.onCancelSent(result);
    }

    /**
     * When the device or its extras are null, both flags keep their earlier values, which start as
     * false.
     */
    public void bindTransfer(Connection2 connection, RemoteDevice remoteDevice) {
        this.messageTransfer = connection;
        if (remoteDevice != null && remoteDevice.getExtras() != null) {
            this.localMcc = remoteDevice.getExtras().getBoolean("isLocalMcc", false);
            this.remoteMcc = remoteDevice.getExtras().getBoolean("isRemoteMcc", false);
        }
    }

    /**
     * The threshold is an area in pixels. For example, 400x500 = 200000 counts as small, while
     * 480x640 = 307200 does not.
     */
    private static boolean isSmallBitmap(Bitmap bitmap) {
        return bitmap.getWidth() * bitmap.getHeight() < 204800;
    }

    public void sendFiles(List uris, List thumbs, TapSendData tapData, boolean withHash) {
        // Input is rejected only when there are no URIs and also no tap text. An empty URI list
        // with the text "hi" still proceeds, with zero files.
        if ((uris == null || uris.isEmpty()) && (tapData == null || TextUtils.isEmpty(tapData.getText()))) {
            StatTracker.trackError("\u7a7a\u6587\u4ef6", "send");
            this.callback.onError(-2001, false);
        } else {
            postTask(() -> {
                preProcessFiles(tapData, uris, thumbs, withHash);
            });
        }
    }

    public void postTask(Runnable runnable) {
        this.executor.execute(runnable);
    }

    /**
     * A code of 0 means the cancel packet was sent, so only nonzero codes are reported, as fatal.
     */
    private void handleSendError(int errorCode) {
        if (errorCode != 0) {
            this.callback.onError(errorCode, true);
        }
    }

    protected void sendPacket(Packet packet, ResponseCallback responseCallback) {
        if (this.messageTransfer != null) {
            this.messageTransfer.sendPacket(packet, responseCallback);
        }
    }

    public void sendRequest() {
        if (this.messageTransfer == null) {
            MiShareLogger.error("LyraSenderLogic", "messageTransfer is null");
            return;
        }
        // The connection's readiness decides which form of the request SendRequestWrapper builds.
        // The send result comes back through onConnectResult.
        Packet packet = toPacket(this.pendingRequest.build(this.messageTransfer.isReady()));
        MiShareLogger.debug("LyraSenderLogic", "sendRequest");
        this.messageTransfer.sendPacket(packet, code -> {
            onConnectResult(code);
        });
    }

    /**
     * A failed request send is fatal. Success is silent here, because acceptance arrives later
     * through handleRequestResponse.
     */
    private void onConnectResult(int errorCode) {
        if (errorCode != 0) {
            StatTracker.trackError("\u5929\u7434\u5efa\u8fde\u63e1\u624b\u5f02\u5e38", "send");
            this.callback.onError(errorCode, true);
        }
    }

    /**
     * Thumbnails with alpha are saved as lossless PNG. Otherwise the JPEG quality depends on
     * position and size: index 1 at 1000x1000 gets quality 20, index 0 at any size gets 100, and
     * index 2 at 300x300 (90000 pixels) gets 100.
     */
    private static byte[] compressBitmap(ThumbInfo thumbInfo, int index) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap = thumbInfo.getBitmap();
        if (bitmap.hasAlpha()) {
            MiShareLogger.debug("LyraSenderLogic", "bitmap has alpha");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        } else {
            MiShareLogger.debug("LyraSenderLogic", "bitmap has no alpha");
            Bitmap.CompressFormat jpeg = Bitmap.CompressFormat.JPEG;
            // Only the first thumbnail and small bitmaps keep full quality
            int compressQuality = 100;
            if (index != 0 && !isSmallBitmap(bitmap)) {
                compressQuality = 20;
            }
            bitmap.compress(jpeg, compressQuality, byteArrayOutputStream);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        MiShareLogger.info("LyraSenderLogic", "thumbnail size " + byteArray.length);
        return byteArray;
    }

    /**
     * Passing forceReady = true forces the ready form even when the connection is not ready. The
     * runnable runs only after the request was sent with code 0. Without a connection, the failure
     * is only logged and the runnable never runs.
     */
    public void sendPendingRequest(boolean forceReady, Runnable runnable) {
        // The send result goes to onHandshakeResult, which reports a nonzero code as fatal instead
        // of running the runnable.
        MiShareLogger.debug("LyraSenderLogic", "sendRequest");
        if (this.messageTransfer == null) {
            MiShareLogger.error("LyraSenderLogic", "messageTransfer is null");
        } else {
            SendRequestWrapper request = this.pendingRequest;
            this.messageTransfer.sendPacket(toPacket(request.build(forceReady || this.messageTransfer.isReady())), code -> {
                onHandshakeResult(runnable, code);
            });
        }
    }

    /**
     * Passing false clears the flag, so the loops and transfer callbacks that check isFinished run
     * again.
     */
    public void setFinished(boolean finished) {
        this.cancelled = finished;
    }

    /**
     * Needs fileList from preProcessFiles. The task state is tracked only if the task manager
     * still knows this task id.
     */
    public void startSend() {
        ShareTaskState config = TaskManager.getInstance().findTask(this.session.getTaskId());
        if (config != null) {
            StatTracker.trackTaskState(config, true);
        }
        sendFile(0);
    }

    /**
     * The flag is set before anything is sent so that callbacks arriving during teardown are
     * ignored. The live stream is aborted, then the peer is told with reason 0.
     */
    public void cancel() {
        this.cancelled = true;
        if (this.currentFile != null && this.messageTransfer != null) {
            this.messageTransfer.sendCancel(this.currentFile.getPacket());
        }
        sendPacket(toPacket(FileSendCancelOuterClass.FileSendCancel.newBuilder().setCancelReason(0).setRequestId(this.requestId).build()), code -> {
            handleSendError(code);
        });
    }

    private void onHandshakeResult(Runnable runnable, int errorCode) {
        if (errorCode != 0) {
            StatTracker.trackError("\u5929\u7434\u5efa\u8fde\u63e1\u624b\u5f02\u5e38", "send");
            this.callback.onError(errorCode, true);
        } else if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Closes the speed measurement and clears currentFile before sending the complete message.
     * onSendFinished follows only if the packet is actually handed to a connection, because
     * sendPacket skips the send while none is bound.
     */
    private void sendComplete() {
        this.speedMeter.markEnd();
        MiShareLogger.info("LyraSenderLogic", "send file complete " + this.speedMeter.getSummary());
        this.currentFile = null;
        MiShareLogger.debug("LyraSenderLogic", String.format("instantaneous-speed=%10s average-speed=%10s", new Object[]{ByteUtils.formatSpeed(this.speedMeter.getMaxSpeed()), ByteUtils.formatSpeed(this.speedMeter.getAverageSpeed())}));
        if (this.fileList != null) {
            StatTracker.trackSendComplete(this.speedMeter.getAverageSpeed(), this.speedMeter.getMaxSpeed(), this.speedMeter.getTotalBytes(), this.speedMeter.getElapsedTime(), this.fileList.size(), this.session.getConfig().isSpeedModeAvailable(), "天琴", this.localMcc, this.remoteMcc);
        }
        FileSendCompleteOuterClass.FileSendComplete complete = FileSendCompleteOuterClass.FileSendComplete.newBuilder().setRequestId(this.requestId).setJobId(this.session.getJobId()).build();
        sendPacket(toPacket(complete), code -> {
            onSendEnd(code);
        });
    }

    private void onSendEnd(int errorCode) {
        MiShareLogger.info("LyraSenderLogic", errorCode == 0 ? "send file end success" : "send file end error: " + errorCode);
        this.callback.onSendFinished(errorCode);
    }

    /**
     * A thumbnail is attached only for the first three files (index 0 to 2). A fourth file sends
     * none, even if a ThumbInfo is present.
     */
    private FileSendRequestOuterClass.FileSendRequest.FileInfo buildFileInfo(FileUtils.FileParams fileParams, Uri uri, ThumbInfo thumbInfo, int index, boolean withHash) {
        FileSendRequestOuterClass.FileSendRequest.FileInfo.Builder newBuilder = FileSendRequestOuterClass.FileSendRequest.FileInfo.newBuilder();
        MiShareLogger.info("LyraSenderLogic", "setThumb:" + thumbInfo);
        if (!(thumbInfo == null || thumbInfo.getBitmap() == null || index >= 3)) {
            newBuilder.setThumb(ByteString.copyFrom(compressBitmap(thumbInfo, index)));
            newBuilder.setIsSupport(thumbInfo.isImage());
        }
        return fillFileInfo(fileParams, uri, newBuilder, withHash);
    }

    /**
     * Each non-null thumb is compressed once, using its own index for quality. With several
     * thumbs, every one is added to the repeated thumb list, and the first also fills the single
     * thumb field: 3 thumbs give 3 list entries plus thumb set to the first. If the first thumb is
     * null, the single field stays unset.
     */
    private FileSendRequestOuterClass.FileSendRequest.FileInfo buildFileInfoWithThumbs(FileUtils.FileParams fileParams, Uri uri, List thumbInfos, boolean withHash) {
        FileSendRequestOuterClass.FileSendRequest.FileInfo.Builder newBuilder = FileSendRequestOuterClass.FileSendRequest.FileInfo.newBuilder();
        int size = thumbInfos.size();
        for (int i = 0; i < size; i++) {
            ThumbInfo thumbInfo = (ThumbInfo) thumbInfos.get(i);
            if (!(thumbInfo == null || thumbInfo.getBitmap() == null)) {
                byte[] bitmap = compressBitmap(thumbInfo, i);
                if (size != 1) {
                    FileSendRequestOuterClass.FileSendRequest.ThumbInfo.Builder thumbBuilder = FileSendRequestOuterClass.FileSendRequest.ThumbInfo.newBuilder();
                    thumbBuilder.setThumb(ByteString.copyFrom(bitmap));
                    thumbBuilder.setIsSupport(thumbInfo.isImage());
                    newBuilder.addThumbInfo(thumbBuilder.build());
                }
                if (i == 0) {
                    newBuilder.setThumb(ByteString.copyFrom(bitmap));
                    newBuilder.setIsSupport(thumbInfo.isImage());
                }
            }
        }
        return fillFileInfo(fileParams, uri, newBuilder, withHash);
    }

    /**
     * Sends file index, then continues from the transfer callback with index + 1. When index
     * reaches the list size, the complete message is sent. With zero files, as in a text-only
     * share, that happens on the first call. If a file cannot be opened, the error is non-fatal
     * but the chain stops with no complete message.
     */
    private void sendFile(int index) {
        MiShareLogger.info("LyraSenderLogic", "do File send " + index + " / " + this.fileList.size());
        this.callback.onSendProgress(this.transferredSize, this.totalSize);
        MiShareLogger.debug("LyraSenderLogic-FileTransferCallback", "doFileSend|transferredSize= " + this.transferredSize + ", total=" + this.totalSize);
        if (index == this.fileList.size()) {
            sendComplete();
            return;
        }
        FileEntry entry = (FileEntry) this.fileList.get(index);
        try {
            entry.setPacket(openPacket(entry.getId(), entry.getName(), entry.getUri()));
        } catch (FileNotFoundException | SecurityException e) {
            StatTracker.trackError("\u6587\u4ef6\u8bfb\u5f02\u5e38", "send");
            this.callback.onError(-2002, false);
            MiShareLogger.error("LyraSenderLogic", e.getMessage());
            if (e instanceof SecurityException) {
                MiShareLogger.error("LyraSenderLogic", "Maybe the gallery was killed!");
            }
            return;
        }
        // Set before the session starts so that cancel can abort this stream.
        this.currentFile = entry;
        this.speedMeter.startKey("lyra_send", entry.getSize());
        createSender(entry, new Transfer.TransferCallback() {
            // Starts at 0, so the first progress event always passes the one-second check.
            private long lastProgressTime;

            @Override
            public void onComplete(int result) {
                MiShareLogger.info("LyraSenderLogic", "send " + index + " file result " + result);
                LyraFileSender.this.currentFile = null;
                if (!LyraFileSender.this.isFinished()) {
                    if (result != 0) {
                        if (result == -2009) {
                            LyraFileSender.this.callback.onError(-2003, false);
                            return;
                        }
                        StatTracker.trackError("\u5929\u7434\u4f20\u8f93\u6587\u4ef6\u5f02\u5e38 : " + result, "send");
                        LyraFileSender.this.callback.onError(result, false);
                        return;
                    }
                    LyraFileSender.this.transferredSize += entry.getSize();
                    LyraFileSender.this.callback.onSendProgress(LyraFileSender.this.transferredSize, LyraFileSender.this.totalSize);
                    LyraFileSender.this.sendFile(index + 1);
                }
            }

            @Override
            public void onStart(String fileName) {
                MiShareLogger.info("LyraSenderLogic", "send file start " + fileName);
            }

            @Override
            public void onProgress(long current, long total) {
                long currentTimeMillis = System.currentTimeMillis();
                // Overall progress is the completed bytes plus the current file's offset. For
                // example, 100 done plus 20 of the second file gives 120.
                long transferred = LyraFileSender.this.transferredSize + current;
                // Report progress to the callback at most once per second
                if (currentTimeMillis - this.lastProgressTime > 1000 && !LyraFileSender.this.isFinished()) {
                    LyraFileSender.this.callback.onSendProgress(transferred, LyraFileSender.this.totalSize);
                    this.lastProgressTime = currentTimeMillis;
                }
                // The speed meter is fed on every event, even when the progress callback is
                // throttled.
                LyraFileSender.this.speedMeter.updateKey("lyra_send", new Pair(Long.valueOf(current), Long.valueOf(currentTimeMillis)));
                MiShareLogger.debug("LyraSenderLogic-FileTransferCallback", "onProgress|transferredSize= " + transferred + ", total=" + LyraFileSender.this.totalSize);
                MiShareLogger.debug("LyraSenderLogic-FileTransferCallback", String.format("instantaneous-speed=%10s", new Object[]{ByteUtils.formatSpeed(LyraFileSender.this.speedMeter.getRecordedSpeed("lyra_send"))}));
            }
        }).start();
    }

    /**
     * True while a file of this share is being streamed.
     */
    public boolean hasCurrentFile() {
        return this.currentFile != null;
    }

    /**
     * A missing file surfaces as FileNotFoundException from openInputStream and is handled in
     * sendFile.
     */
    private Packet openPacket(String id, String name, Uri uri) throws FileNotFoundException {
        InputStream inputStream = this.context.getContentResolver().openInputStream(uri);
        return Packet.fromFileStream(inputStream, name, id);
    }

    /**
     * A new random UUID is drawn on each call, so every build gets a fresh file id. Without
     * withHash, or when the file cannot be opened for hashing, the hash stays empty. Times are sent
     * in whole seconds, e.g. 1500 ms becomes 1.
     */
    private FileSendRequestOuterClass.FileSendRequest.FileInfo fillFileInfo(FileUtils.FileParams fileParams, Uri uri, FileSendRequestOuterClass.FileSendRequest.FileInfo.Builder builder, boolean withHash) {
        String name = fileParams.name;
        long size = fileParams.size;
        String uuid = UUID.randomUUID().toString();
        String mimeType = MimeTypeUtils.getMimeType(this.context, uri);
        MiShareLogger.info("LyraSenderLogic", "start process file name " + name + " file length " + size + " mimeType " + mimeType);
        String hash = "";
        if (withHash) {
            MiShareLogger.info("LyraSenderLogic", "hash start");
            try {
                // Only FileNotFoundException is caught here. Any other failure while hashing
                // propagates to the catch in preProcessFiles.
                hash = CryptoUtils.sha256(app.util.FileUtils.openUriStream(this.context, uri));
            } catch (FileNotFoundException e) {
                MiShareLogger.errorWithThrowable("LyraSenderLogic", "hash error", e);
            }
            MiShareLogger.info("LyraSenderLogic", "hash end");
        }
        return builder.setId(uuid).setName(name).setSize(size).setHash(hash).setMimeType(mimeType).setCreateTime(fileParams.createTimeInMills / 1000).setModifyTime(fileParams.modifyTimeInMills / 1000).build();
    }
}
