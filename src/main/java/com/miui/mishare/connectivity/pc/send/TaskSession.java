/*
 * Serves one pending send to a PC over HTTP. The remote side fetches the file list, verifies each
 * file's MD5, downloads it, reports status and confirms completion; each handler answers with a
 * JSON response from PcResponseFactory, or a streamed one for downloads. A volatile TaskState,
 * shared by the HTTP handler threads, the copy workers and cancelBySender, gates these steps, so a
 * canceled session answers verify, download and status calls with USER_CANCELED. CallbackHandler
 * moves every SendCallback call onto the main looper, where error and result messages can be
 * delayed or replaced. Downloads copy each file into a pipe on a three-thread pool, which release
 * shuts down.
 */
package com.miui.mishare.connectivity.pc.send;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.util2.MiShareLogger;

import com.miui.mishare.connectivity.pc.model.BaseResponse;
import com.miui.mishare.connectivity.pc.model.ErrorResponse;
import com.miui.mishare.connectivity.pc.model.FileListResponse;
import com.miui.mishare.connectivity.pc.model.FileMeta;
import com.miui.mishare.connectivity.pc.model.ReportProgressInfo;
import com.miui.mishare.connectivity.pc.model.TaskCompleteResponse;

import mishare.transfer.TransferErrorCode;

import http.HttpResponses;
import http.HttpResponses.HttpRequest;
import http.HttpResponses.HttpResponse2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskSession {
    private final ExecutorService executor;
    private String sessionId;

    private final ContentResolver contentResolver;

    /**
     * Moves from ADDED to META_GOT to DOWNLOADING, then to COMPLETED or one of the canceled
     * states. Handlers read it without locking, while cancelBySender and the download check
     * synchronize on this.
     */
    private volatile TaskState state;
    private CallbackHandler callbackHandler;
    private PcTransferTask taskInfo;
    private Context context;

    TaskSession(Context appContext, String sessionId, SendCallback sendCallback, PcTransferTask pcTransferTask) {
        this.context = appContext;
        this.sessionId = sessionId;
        this.contentResolver = appContext.getContentResolver();
        // Three workers limit how many file copies run at once; further downloads queue until one
        // finishes.
        this.executor = Executors.newFixedThreadPool(3);
        this.callbackHandler = new CallbackHandler(sendCallback);
        this.taskInfo = pcTransferTask;
        this.state = TaskState.ADDED;
    }

    /**
     * Reports an error through the main-thread handler with no delay, which first drops any error
     * messages still queued.
     */
    private void notifyRemote(String taskId, boolean remote, int fileIndex, int reason) {
        this.callbackHandler.postMessage(taskId, remote, fileIndex, reason, 0);
    }

    /**
     * Progress for an id that matches no file is ignored.
     */
    private void reportFileProgress(PcTransferTask transferTask, String taskId, ReportProgressInfo reportProgressInfo) {
        FileMeta metaInfo = transferTask.findFileMetaInfo(reportProgressInfo.getId());
        if (metaInfo == null) {
            return;
        }
        this.callbackHandler.onProgress(taskId, metaInfo.index, reportProgressInfo.getCur(), reportProgressInfo.getTotal());
    }

    /**
     * Reports a result with success true and reason 2, then marks the receiver cancel so later
     * verify, download and report calls get USER_CANCELED.
     */
    private void cancelByReceiver(PcTransferTask transferTask, String taskId) {
        this.callbackHandler.onResult(taskId, true, 2);
        this.state = TaskState.RECEIVER_CANCELED;
    }

    /**
     * Synchronized with the state check in handleFileDownload, so a download cannot switch the
     * state to DOWNLOADING after this cancel. If the remote already has the list or is
     * downloading, the result (reason 2) is queued 5000 ms later; otherwise it goes out at once
     * with reason 1. In both cases queued errors and results are cleared first.
     */
    public synchronized void cancelBySender() {
        TaskState old = this.state;
        this.state = TaskState.SENDER_CANCELED;
        if (old == TaskState.META_GOT || old == TaskState.DOWNLOADING) {
            this.callbackHandler.sendMessageInternal(this.taskInfo.taskId, false, 2, 5000);
        } else {
            this.callbackHandler.onResult(this.taskInfo.taskId, false, 1);
        }
    }

    public void release() {
        this.executor.shutdown();
    }

    public String getTaskId() {
        return this.taskInfo.taskId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public boolean matchesTaskId(String taskId) {
        return TextUtils.equals(taskId, this.taskInfo.taskId);
    }

    /**
     * Parses the body as a status reply. A null body or non-zero status reports remote error 201;
     * status 0 calls onCancel and marks COMPLETED; a sender-canceled session only reports its
     * result. The reply always carries action 0.
     */
    public HttpResponse2 handleFileStart(String taskId, String content) {
        if (this.taskInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
        }
        if (this.state == TaskState.SENDER_CANCELED) {
            this.callbackHandler.onResult(taskId, false, 2);
        } else {
            BaseResponse<ErrorResponse.ErrorDetail> baseResponse = GsonProvider.getGson().fromJson(content, new TypeToken<BaseResponse<ErrorResponse.ErrorDetail>>() {
            }.getType());
            if (baseResponse == null || baseResponse.status != 0) {
                notifyRemote(taskId, true, 0, 201);
            } else {
                this.callbackHandler.onCancel(taskId);
                this.state = TaskState.COMPLETED;
            }
        }
        TaskCompleteResponse completeResponse = new TaskCompleteResponse();
        TaskCompleteResponse.TaskCompleteData nextTask = new TaskCompleteResponse.TaskCompleteData();
        nextTask.action = 0;
        completeResponse.data = nextTask;
        return PcResponseFactory.buildOkResponse(completeResponse);
    }

    /**
     * Hands the file list to the remote side. Reaching this step sets META_GOT, which makes a
     * later sender cancel delay its result, and announces the total size.
     */
    public HttpResponse2 handleFileMetaList(String taskId) {
        if (this.taskInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
        }
        if (this.state == TaskState.SENDER_CANCELED) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.USER_CANCELED);
        }
        List fileMetaInfos = this.taskInfo.getFileMetaInfos();
        // An empty list is answered as missing information rather than as an empty transfer.
        if (fileMetaInfos.isEmpty()) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        FileListResponse fileListResponse = new FileListResponse();
        fileListResponse.version = "1";
        fileListResponse.data = fileMetaInfos;
        this.state = TaskState.META_GOT;
        this.callbackHandler.onSize(taskId, this.taskInfo.totalSize);
        return PcResponseFactory.buildOkResponse(fileListResponse);
    }

    /**
     * The body is checked before the task and state, so a malformed report gets
     * LACK_NECESSARY_INFO even on a canceled session.
     */
    public HttpResponse2 handleFileVerify(String taskId, String json) {
        if (TextUtils.isEmpty(json)) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        BaseResponse<ReportProgressInfo> baseResponse = GsonProvider.getGson().fromJson(json, new TypeToken<BaseResponse<ReportProgressInfo>>() {
        }.getType());
        if (baseResponse == null || baseResponse.data == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        if (this.taskInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
        }
        if (this.state == TaskState.SENDER_CANCELED || this.state == TaskState.RECEIVER_CANCELED) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.USER_CANCELED);
        }
        ReportProgressInfo reportProgressInfo = baseResponse.data;
        FileMeta metaInfo = this.taskInfo.findFileMetaInfo(reportProgressInfo.getId());
        if (metaInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.FILE_NOT_EXIST);
        }
        // The comparison ignores case, so a stored lowercase hash matches an uppercase report of
        // the same digest. A null hash on either side, such as a file loadFileMd5s could not open,
        // counts as a mismatch and raises remote error 200.
        if (metaInfo.md5 == null || reportProgressInfo.getMd5() == null || !metaInfo.md5.equalsIgnoreCase(reportProgressInfo.getMd5())) {
            MiShareLogger.debug("TaskSession", "processFileVerify, md5 fail target:" + metaInfo.md5 + " response:" + reportProgressInfo.getMd5());
            notifyRemote(taskId, true, metaInfo.index, 200);
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.FILE_VERIFY_FAIL);
        }
        MiShareLogger.debug("TaskSession", "processFileVerify, md5 ok");
        // Only a verified file fires onStart for its index and size.
        this.callbackHandler.onStart(taskId, metaInfo.index, metaInfo.size);
        return PcResponseFactory.buildStatusResponse(HttpResponse2.HttpStatus.OK, 0, "");
    }

    public HttpResponse2 handleFileDownload(String taskId, String fileId, HttpRequest httpRequest) {
        if (this.taskInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        // The check and the set happen under the lock shared with cancelBySender. Either the
        // cancel wins and this returns USER_CANCELED, or the state becomes DOWNLOADING first and
        // the cancel result is delayed.
        synchronized (this) {
            if (this.state == TaskState.SENDER_CANCELED ||
                    this.state == TaskState.RECEIVER_CANCELED) {
                return PcResponseFactory.buildErrorResponse(TransferErrorCode.USER_CANCELED);
            }
            this.state = TaskState.DOWNLOADING;
        }
        FileMeta metaInfo = null;
        for (FileMeta fileMeta : (List<FileMeta>) this.taskInfo.getFileMetaInfos()) {
            if (TextUtils.equals(fileId, fileMeta.id)) {
                metaInfo = fileMeta;
                break;
            }
        }
        if (metaInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.FILE_NOT_EXIST);
        }
        // onFinish fires before the file is opened and streamed, so it reports the hand-off rather
        // than the end of the copy.
        this.callbackHandler.onFinish(taskId, metaInfo.index, metaInfo.size);
        return sendFile(taskId, metaInfo, httpRequest.getHeaders(), metaInfo.absolutePath);
    }

    /**
     * Handles status codes as follows. Code 2 is a receiver cancel and 4 carries per-file
     * progress. Codes 3 and 5 are acknowledged without action, 8 raises remote error 7 with file
     * index -1, and any other code is answered with status 1.
     */
    public HttpResponse2 handleStatusReport(String taskId, String json) {
        if (TextUtils.isEmpty(json)) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        BaseResponse<ReportProgressInfo> response = GsonProvider.getGson().fromJson(json, new TypeToken<BaseResponse<ReportProgressInfo>>() {
        }.getType());
        if (response == null || response.data == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
        }
        if (this.taskInfo == null) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
        }
        if (this.state == TaskState.RECEIVER_CANCELED || this.state == TaskState.SENDER_CANCELED) {
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.USER_CANCELED);
        }
        ReportProgressInfo reportProgressInfo = response.data;
        switch (reportProgressInfo.getCode()) {
            case 2:
                cancelByReceiver(this.taskInfo, taskId);
                break;
            case 3:
                break;
            case 4:
                reportFileProgress(this.taskInfo, taskId, reportProgressInfo);
                break;
            case 8:
                notifyRemote(taskId, true, -1, 7);
                return PcResponseFactory.buildStatusResponse(HttpResponse2.HttpStatus.OK, 0, "");
            case 5:
                return PcResponseFactory.buildStatusResponse(HttpResponse2.HttpStatus.OK, 0, "");
            default:
                return PcResponseFactory.buildStatusResponse(HttpResponse2.HttpStatus.OK, 1, "not implement");
        }
        return  PcResponseFactory.buildStatusResponse(HttpResponse2.HttpStatus.OK, 0, "");
    }

    /**
     * Opens the file and a pipe; if either fails, a local error is reported with reason 3 for a
     * missing file or 1 otherwise. The response streams the pipe's read end, with the file's
     * recorded size as its length, while a worker fills the write end.
     */
    HttpResponse2 sendFile(String taskId, final FileMeta fileMeta, Map map, String mimeType) {
        int reason = 1;

        InputStream in;
        final ParcelFileDescriptor.AutoCloseOutputStream pipeOut;
        final ParcelFileDescriptor.AutoCloseInputStream pipeIn;
        try {
            in = this.contentResolver.openInputStream(fileMeta.uri);
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipeIn = new ParcelFileDescriptor
                    .AutoCloseInputStream(pipe[0]);
            pipeOut = new ParcelFileDescriptor
                    .AutoCloseOutputStream(pipe[1]);
        } catch (Exception e) {
            e.printStackTrace();
            MiShareLogger.errorWithThrowable("TaskSession", "sendFile fail", e);
            if (e instanceof FileNotFoundException) {
                reason = 3;
            }
            notifyRemote(taskId, false, fileMeta.index, reason);
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.FILE_NOT_EXIST);
        }
        // Copy the file into the pipe on a worker thread while the response reads the other end.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Copies the file in 32 KiB chunks until the end of the stream.
                byte[] buffer = new byte[32768];
                try {
                    while (true) {
                        int read;
                        try {
                            read = in.read(buffer);
                            if (read < 0) {
                                break;
                            }
                        } catch (IOException e) {
                            // A read failure on the source reports local error 1 and ends the
                            // copy; the finally block still closes the pipe.
                            notifyRemote(taskId, false, fileMeta.index, 1);
                            break;
                        }
                        pipeOut.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // A write failure on the pipe, such as the reader closing its end, queues a
                    // delayed remote error with reason 6, unless the sender canceled.
                    e.printStackTrace();
                    MiShareLogger.debug("TaskSession", "pipeOut write fail, currentState=" + TaskSession.this.state);
                    if (TaskSession.this.state != TaskState.SENDER_CANCELED) {
                        TaskSession.this.callbackHandler.postMessage(taskId, true, fileMeta.index, 6, 2000);
                    }
                } finally {
                    // Closing pipeOut signals end of stream to the response reading pipeIn;
                    // without it the reader would keep waiting for data.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        pipeOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        HttpResponses.HttpResponse2 newStreamResponse = HttpResponses.newStreamResponse(HttpResponse2.HttpStatus.OK, mimeType, pipeIn, fileMeta.size);
        newStreamResponse.addHeader("content-disposition", "attachment;filename=" + fileMeta.name);
        return newStreamResponse;
    }

    public enum TaskState {
        ADDED,
        META_GOT,
        DOWNLOADING,
        COMPLETED,
        SENDER_CANCELED,
        RECEIVER_CANCELED
    }

    /**
     * Implements SendCallback by forwarding every call to the wrapped listener on the main thread.
     * Errors travel as message 1 (file index, reason, and the remote flag in a bundle) and results
     * as message 2 (success as 1 or 0, plus reason), so they can be delayed and removed. The other
     * callbacks are plain posts.
     */
    private static class CallbackHandler implements SendCallback {
        Handler handler;
        SendCallback listener;

        CallbackHandler(SendCallback callback) {
            this.listener = callback;
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    String taskId;
                    switch (message.what) {

                        case 1:
                            taskId = (String) message.obj;
                            int fileIndex = message.arg1;
                            int reason = message.arg2;
                            boolean remote = message.getData().getBoolean("remote", false);
                            // An error without a task id is dropped.
                            if (taskId != null) {
                                CallbackHandler.this.listener.onError(taskId, remote, fileIndex, reason);
                                return;
                            }
                            return;
                        case 2:
                            taskId = (String) message.obj;
                            boolean success = message.arg1 == 1;
                            CallbackHandler.this.listener.onResult(taskId, success, message.arg2);
                            return;
                    }
                }
            };
        }

        /**
         * Clears every queued error and result before queuing this one, so the newest result
         * replaces any pending ones, including a delayed sender-cancel result.
         */
        private void sendMessageInternal(String taskId, boolean success, int reason, int delay) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            Message message = this.handler.obtainMessage(2, success ? 1 : 0, reason, taskId);
            if (delay > 0) {
                this.handler.sendMessageDelayed(message, (long) delay);
            } else {
                this.handler.sendMessage(message);
            }
        }

        @Override
        public void onStart(final String taskId, final int fileIndex, final long fileSize) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackHandler.this.listener.onStart(taskId, fileIndex, fileSize);
                }
            });
        }

        @Override
        public void onFinish(final String taskId, final int index, final long size) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackHandler.this.listener.onFinish(taskId, index, size);
                }
            });
        }

        @Override
        public void onSize(final String taskId, final long size) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackHandler.this.listener.onSize(taskId, size);
                }
            });
        }

        @Override
        public void onResult(String taskId, boolean success, int reason) {
            sendMessageInternal(taskId, success, reason, 0);
        }

        @Override
        public void onError(String taskId, boolean remote, int fileIndex, int reason) {
            postMessage(taskId, remote, fileIndex, reason, 0);
        }

        @Override
        public void onCancel(final String taskId) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackHandler.this.listener.onCancel(taskId);
                }
            });
        }

        @Override
        public void onProgress(final String taskId, final int index, final long cur, final long total) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackHandler.this.listener.onProgress(taskId, index, cur, total);
                }
            });
        }

        /**
         * A positive delay queues the error 2000 ms later and leaves pending errors in place. A
         * zero delay removes queued errors first, so only the newest immediate error is pending.
         */
        public void postMessage(String taskId, boolean remote, int fileIndex, int reason, int delay) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("remote", remote);
            Message message = this.handler.obtainMessage(1, fileIndex, reason, taskId);
            message.setData(bundle);
            if (delay > 0) {
                this.handler.sendMessageDelayed(message, 2000);
            } else {
                this.handler.removeMessages(1);
                this.handler.sendMessage(message);
            }
        }
    }
}
