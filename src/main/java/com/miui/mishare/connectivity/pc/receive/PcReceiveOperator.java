/*
 * Receives a batch of files from a remote peer over HTTPS, driven by a hierarchical state machine.
 * PcReceiveOperator builds two Retrofit clients against the base URL of the chosen config, owns at
 * most one ReceiveStateMachine at a time, and forwards lifecycle events to a ReceiveCallback. The
 * machine moves from MetaInfoState, which fetches the file list, to DownloadState, which
 * downloads, writes and md5-verifies each file in turn, to FinishState, which reports completion,
 * hands file infos to the listener and then destroys itself. ErrorState is the parent of the first
 * two states and handles their errors, cancels and timeouts. start must run before cancelTask has
 * any effect, and release stops both the machine and the operator's executor.
 */
package com.miui.mishare.connectivity.pc.receive;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.gson.reflect.TypeToken;
import com.miui.mishare.connectivity.pc.model.BaseResponse;
import com.miui.mishare.connectivity.pc.model.ErrorResponse;
import com.miui.mishare.connectivity.pc.model.FileListResponse;
import com.miui.mishare.connectivity.pc.model.FileMeta;
import com.miui.mishare.connectivity.pc.model.FileReportRequest;
import com.miui.mishare.connectivity.pc.model.ReportProgressInfo;
import com.miui.mishare.connectivity.pc.model.ReportProgressInfo.ReportProgressInfoBuilder;
import com.miui.mishare.connectivity.pc.model.TaskCompleteResponse;
import com.miui.mishare.connectivity.pc.send.GsonProvider;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;

import app.util.CryptoUtils;
import app.util.FileUtils;
import app.util.HttpsUtils;
import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;
import mishare.transfer.ShareHelper;
import mishare.transfer.TransferErrorCode;
import app.util2.MiShareLogger;
import app.util2.MediaScanUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the shared HTTP APIs, the listener and the callback executor used by the inner state
 * machine. stateMachine is non-null only while a task exists; destroyTask or release clears it so
 * that the next start can create a fresh machine.
 */
public class PcReceiveOperator {

    private static final String TAG = "PCReceiveOperator";

    /**
     * Decimal string of connectionResult. It is handed to the machine as its remoteTaskId, which
     * is the first argument of every API call the machine makes.
     */
    private final String taskId;
    private final Context context;
    private ReceiveStateMachine stateMachine;
    private PcReportApi mainApi;
    private FileDownloadApi downloadApi;
    /**
     * Chosen by role in the constructor. Its name is the base URL of both Retrofit clients, and
     * its file is the directory whose free space gates the whole batch in DownloadState.
     */
    private final ReceiveTarget config;
    private ReceiveCallback listener;
    /**
     * Callback executor of the download client. Because of it, download callbacks, including the
     * blocking body pump in writeBody, run on this single thread rather than on the main thread.
     * It is shut down in release.
     */
    private ExecutorService executor;

    /**
     * The APIs are built eagerly, so a null SSL socket factory makes the constructor itself throw
     * IllegalStateException.
     */
    public PcReceiveOperator(Context context, ReceiveCallback listener, int connectionResult, int role) {
        this.context = context;
        this.listener = listener;
        this.taskId = Integer.toString(connectionResult);
        this.config = ShareHelper.isSuccess(role)
                ? ShareHelper.createWindowsHotspotConfig() :
                ShareHelper.createAndroidHotspotConfig();
        initApis();
    }

    /**
     * Builds two Retrofit instances with 10-second connect, read and write timeouts and the same
     * SSL factory and hostname verifier. The main client has a Gson converter for typed JSON
     * responses. The download client has no converter and delivers callbacks on executor.
     */
    private void initApis() {
        SSLSocketFactory sSLSocketFactory = HttpsUtils.createSslSocketFactory(this.context);
        if (sSLSocketFactory == null) {
            throw new IllegalStateException(" getSSLSocketFactory fail");
        } else {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                    .sslSocketFactory(sSLSocketFactory, new HttpsUtils.TrustAllManager())
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .hostnameVerifier(new HttpsUtils.AllowAllHostnameVerifier());
            // The executor is created before downRetrofit because it is passed to that builder as
            // the callback executor.
            this.executor = Executors.newSingleThreadExecutor();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(httpBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(config.name)
                    .build();
            // This is a separate client for raw file downloads. Its responses are consumed as
            // ResponseBody streams in DownloadState.writeBody, not parsed.
            OkHttpClient downloadHttpBuilder = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(sSLSocketFactory, new HttpsUtils.TrustAllManager())
                    .hostnameVerifier(new HttpsUtils.AllowAllHostnameVerifier())
                    .build();
            Retrofit downRetrofit = new Retrofit.Builder()
                    .client(downloadHttpBuilder)
                    .baseUrl(config.name)
                    .callbackExecutor(executor)
                    .build();
            mainApi = retrofit.create(PcReportApi.class);
            downloadApi = downRetrofit.create(FileDownloadApi.class);
        }
    }

    /**
     * Each notify helper forwards to the listener only when one is set, so with a null callback
     * these events are dropped.
     */
    private void notifyMetaReady(String taskId, int index, long metaSize) {
        if (listener != null) {
            listener.onStart(taskId, index, metaSize);
        }
    }

    private void notifyFileDone(String taskId, int index, long size) {
        if (listener != null) {
            listener.onComplete(taskId, index, size);
        }
    }

    private void notifyProgress(String taskId, int index, long curSize, long Size) {
        if (listener != null) {
            listener.onProgress(taskId, index, curSize, Size);
        }
    }

    private void notifyTaskDone(String currentTask, String nextTaskId, int nextTaskFileCount,
            FileInfo[] infos) {
        if (listener != null) {
            listener.onFileList(currentTask, nextTaskId, nextTaskFileCount, infos);
        }
    }

    private void notifyFileSize(String taskId, long fileSize) {
        if (listener != null) {
            listener.onPrepared(taskId, fileSize);
        }
    }

    /**
     * Allows only one task per operator. A second start while a machine exists reports error 127
     * for file index 0 and leaves the running task untouched.
     */
    public void start(String task) {
        if (stateMachine != null) {
            MiShareLogger.warn(TAG, "receiverBusy");
            listener.onError(task, 0, 127);
            return;
        }
        // The operator's taskId becomes the machine's remoteTaskId, and the task argument becomes
        // the machine's local taskId.
        stateMachine = new ReceiveStateMachine();
        stateMachine.startTask(taskId, task);
    }

    /**
     * Does nothing before start or after destroy. The machine itself ignores ids that differ from
     * its own local taskId.
     */
    public void cancelTask(String taskId, boolean manual) {
        if (stateMachine != null) {
            stateMachine.cancelTask(taskId, manual);
        }
    }

    /**
     * Asks the machine to destroy itself (message 33) and drops the reference at once, then shuts
     * down the download callback executor.
     */
    public void release() {
        if (stateMachine != null) {
            stateMachine.stopTask();
            stateMachine = null;
        }
        executor.shutdown();
    }

    /**
     * Reports the end of a canceled task with outcome code 2. toQuit is true on the remote-cancel
     * path, when resultCode is 5 in FinishState.
     */
    public void notifyCanceled(String taskId, boolean toQuit) {
        MiShareLogger.debug(TAG, "notifyCanceled, isRemote:" + toQuit);
        if (listener != null) {
            listener.onFinish(taskId, toQuit, 2);
        }
    }

    /**
     * The error code and file index come from a message 32, where arg1 is the error and arg2 is
     * the index.
     */
    public void notifyError(String taskId, int fileIndex, int error) {
        if (listener != null) {
            listener.onError(taskId, fileIndex, error);
        }
    }

    /**
     * Runs one receive task. Results are reported back through the outer notify helpers, and every
     * asynchronous callback hands its work back to the machine as a message. resultCode is atomic
     * because cancelTask reads it from callers outside the machine thread.
     */
    class ReceiveStateMachine extends StateMachineBase {
        /**
         * Directories that deleteExistingFiles removes recursively on cancel.
         */
        private List rootDirs;
        /**
         * Maps a file id to the temp FileDirs written for it but not yet verified or failed. It is
         * concurrent because download callbacks insert into it off the machine thread. destroyTask
         * deletes whatever entries remain.
         */
        private Map downloadedFiles;
        /**
         * Maps a file id to a verified and renamed FileMeta. It is the source of the file list
         * built in FinishState and of the files deleted on cancel.
         */
        private Map completedFiles;

        // 1 created, 2 preparing, 3 finished, 4 failed, 5 canceled by remote, 6 canceled locally
        private AtomicInteger resultCode = new AtomicInteger(1);
        /**
         * remoteTaskId is the connection id from the operator; taskId is the task string given to
         * start.
         */
        private String remoteTaskId;
        private String taskId;
        private ErrorState errorState;
        /**
         * Worker for the file-writing half of writeBody. It must be a thread other than the
         * download callback thread, because that thread blocks pumping into the pipe while this
         * one drains it.
         */
        private ExecutorService executor;
        private State finishState;
        private State downloadState;
        private State prepareState;

        /**
         * Builds the hierarchy. prepare and download are children of ErrorState, so messages they
         * leave unhandled (errors 32, cancels 30 and 31, destroy 33, timeout 35) fall through to
         * it. FinishState is a separate root and must handle those messages itself.
         */
        public ReceiveStateMachine() {
            super("ReceiveSM");
            this.errorState = new ErrorState();
            this.prepareState = new MetaInfoState();
            this.downloadState = new DownloadState();
            this.finishState = new FinishState();

            this.addState(errorState);
            this.addChildState(prepareState, this.errorState);
            this.addChildState(downloadState, this.errorState);
            this.addState(finishState);
            this.setInitialState(prepareState);

            this.downloadedFiles = new ConcurrentHashMap();
            this.completedFiles = new ArrayMap();
            this.rootDirs = new ArrayList();
            this.executor = Executors.newSingleThreadExecutor();
        }

        /**
         * The boolean travels as message.obj of 34. In DownloadState and MetaInfoState, true leads
         * to message 31 (resultCode 5) and false leads to 30 (resultCode 6).
         */
        public void cancelTask(String taskId, boolean remote) {
            MiShareLogger.debug(TAG, String.format("cancelTask, taskId:%s ,remote:%s", taskId, remote));
            if (resultCode.get() == 6 || resultCode.get() == 5) {
                MiShareLogger.warn(TAG,
                        String.format("task :%s was already canceled, remote:%s", taskId, remote));
                return;
            }
            // Returns early when a cancel or its follow-up message is already queued, so repeated
            // cancels yield a single outcome.
            if (hasMessages(34) || hasMessages(31) || hasMessages(30)) {
                return;
            }

            if (TextUtils.equals(taskId, this.taskId)) {
                sendMessageObj(34, remote);
            } else {
                MiShareLogger.warn(TAG, "cancel task:" + taskId + " ,but task is not exist");
            }
        }

        /**
         * Inside FinishState, destruction is delayed by 500 ms; in any other state, message 33 is
         * queued immediately.
         */
        public void stopTask() {
            if (getCurrentState() == finishState) {
                sendMessageDelayed(33, 500L);
            } else {
                sendMessage(33);
            }
        }

        /**
         * The ids must be set before start(), because MetaInfoState.enter reads taskId as soon as
         * the machine starts.
         */
        public void startTask(String remoteTaskId, String taskId) {
            this.remoteTaskId = remoteTaskId;
            this.taskId = taskId;
            this.start();
        }

        /**
         * Deletes the temp files still tracked in downloadedFiles. Verified and failed files were
         * already removed from the map, so verified files survive. It then stops the writer
         * executor, quits the machine and clears the outer reference.
         */
        private void destroyTask() {
            MiShareLogger.debug(TAG, "ReceiveSM onDestroy");
            Iterator iterator = downloadedFiles.values().iterator();
            while (iterator.hasNext()) {
                FileDirs fileDirs = (FileDirs) iterator.next();
                if (fileDirs.exists()) {
                    fileDirs.delete();
                }
            }
            downloadedFiles.clear();
            executor.shutdown();
            super.quit();
            stateMachine = null;
        }

        /**
         * Used only on cancel. It deletes files that were already verified and renamed, then every
         * recorded root directory, and empties both collections.
         */
        private void deleteExistingFiles() {
            Collection<FileMeta> values = completedFiles.values();
            Collection dirs = rootDirs;
            MiShareLogger.debug(TAG, "deleteExists, fileSize=" + values.size() + ",rootDis=" + dirs.size());
            Iterator<FileMeta> it = values.iterator();
            while (it.hasNext()) {
                FileMeta next = it.next();
                if (next.miuiFile != null && next.miuiFile.exists()) {
                    next.miuiFile.delete();
                }
            }
            completedFiles.clear();
            Iterator dirIterator = dirs.iterator();
            while (dirIterator.hasNext()) {
                FileUtils.deleteRecursive((File) dirIterator.next());
            }
            rootDirs.clear();
        }

        /**
         * Posts a progress or status record for this task to the peer without waiting for it. A
         * successful response only re-arms the timeout watchdog; failures are ignored.
         */
        private void reportState(ReportProgressInfo info) {
            FileReportRequest fileReportRequest = new FileReportRequest();
            fileReportRequest.data = info;
            String fileId = this.taskId;
            mainApi.reportProgress(remoteTaskId, fileId, fileReportRequest).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    resetTimeout();
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                }
            });
        }

        /**
         * Builds the completion payload: status 0 on success and 1 on failure, with message as the
         * reason. For example, buildResult(false, "x") yields status 1 with reason "x".
         */
        private ErrorResponse buildResult(boolean result, String message) {
            ErrorResponse.ErrorDetail detail = new ErrorResponse.ErrorDetail();
            detail.reason = message;
            ErrorResponse response = new ErrorResponse();
            response.status = !result ? 1 : 0;
            response.data = detail;
            return response;
        }

        /**
         * Watchdog: each call removes any pending 35 and reposts it 10 s ahead. So 35 is only
         * delivered after 10 s with no response or progress, and ErrorState merely logs it.
         */
        private void resetTimeout() {
            removeMessages(35);
            sendMessageDelayed(35, 10000L);
        }

        /**
         * Terminal state. It reports the outcome to the peer, turns the reply into message 21 for
         * the listener, then destroys the machine with 33. Late cancel, error and timeout messages
         * are absorbed here.
         */
        class FinishState extends State {
            @Override
            public void enter() {
                super.enter();
            }

            /**
             * On an abnormal finish, message 21 is queued at once with no file list, and the
             * completion call is fire-and-forget. On a normal finish, 21 is queued only from the
             * call's callback, carrying the reply data or null when the call fails.
             */
            private void reportTaskComplete(String remoteTaskId, String taskId, ErrorResponse errorResponse, boolean abnormal, FileInfo[] fileList) {
                MiShareLogger.debug(TAG,
                        String.format("reportTaskComplete, abnormal=%s", abnormal));
                if (abnormal) {
                    sendInfos(taskId, fileList);
                }
                mainApi.completeTask(remoteTaskId, taskId, errorResponse)
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                MiShareLogger.debug(TAG,
                                        (TaskCompleteResponse) response.body() != null ? "reportTaskComplete success." : "reportTaskComplete fail.");
                                if (!abnormal) {
                                    TaskCompleteResponse completeResponse = (TaskCompleteResponse) response.body();
                                    sendInfos(taskId, fileList, completeResponse != null ? completeResponse.data : null);
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable error) {
                                MiShareLogger.debugWithThrowable(TAG,
                                        "reportTaskComplete fail, ", error);
                                if (!abnormal) {
                                    sendInfos(taskId, fileList);
                                }
                            }
                        });

            }

            /**
             * Convenience overload that sends no reply data.
             */
            private void sendInfos(String taskId, FileInfo[] fileList) {
                sendInfos(taskId, fileList, null);
            }

            /**
             * Carries the task id and file infos in the bundle and the reply data in obj. The
             * message is sent only when it has a target handler; otherwise nothing is delivered.
             */
            private void sendInfos(String taskId, FileInfo[] fileList, Object data) {
                Bundle bundle = new Bundle();
                bundle.putString("current_task", taskId);
                bundle.putParcelableArray("infos", fileList);
                Message message = obtainMessage(21);
                message.obj = data;
                message.setData(bundle);
                if (message.getTarget() != null) {
                    message.sendToTarget();
                }
            }

            /**
             * Codes handled here: 20 means all files are verified, 21 means the completion reply
             * is ready, 24 means a failure or cancel occurred, 33 means destroy and 34 means a
             * late cancel request.
             */
            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                if (what != 20) {
                    if (what != 21) {
                        // Failure path entered from ErrorState. message.obj becomes the reason; it
                        // is null for the cancel paths, which send a bare 24.
                        if (what == 24) {
                            ErrorResponse errorResponse = buildResult(false, (String) message.obj);
                            reportTaskComplete(remoteTaskId, taskId, errorResponse, true, null);
                            return true;
                        }
                        switch (what) {
                            case 33:
                                destroyTask();
                                return true;

                            case 34:
                                notifyCanceled(taskId, (Boolean) message.obj);
                                return true;

                            // Cancel outcomes, errors and timeouts arriving after the task has
                            // ended are swallowed, so they do not reach ErrorState logic.
                            case 30:
                            case 31:
                            case 32:
                            case 35:
                                return true;
                            default:
                                return super.processMessage(message);

                        }
                    } else {
                        // A cancel outcome takes priority over the reply. Otherwise the listener
                        // receives the file list plus the next task id and count from the reply,
                        // or null and 0 when there is no reply.
                        MiShareLogger.debug(TAG, "FinishState COMPLETE_RESPONSE_SUCCESS");
                        if (resultCode.get() == 6) {
                            notifyCanceled(taskId, false);
                        } else if (resultCode.get() == 5) {
                            notifyCanceled(taskId, true);
                        } else {
                            TaskCompleteResponse.TaskCompleteData task = (TaskCompleteResponse.TaskCompleteData) message.obj;
                            Bundle bundle = message.getData();
                            FileInfo[] infos = (FileInfo[]) bundle.getParcelableArray("infos");
                            if (task == null) {
                                notifyTaskDone(taskId, null, 0, infos);
                            } else {
                                notifyTaskDone(taskId, task.nextTaskId, task.nextTaskFileCount, infos);
                            }
                        }
                        // Each branch of 21 ends by destroying the machine, which also clears the
                        // outer stateMachine.
                        sendMessage(33);
                        return true;
                    }
                } else {
                    // Builds one FileInfo per verified file from its final, renamed path and its
                    // mime type, then reports success.
                    MiShareLogger.debug(TAG, "task:" + taskId + " , download finish");
                    Collection<FileMeta> values = completedFiles.values();
                    String[] paths = new String[values.size()];
                    // File type 1 is used above Android Q (API 29). Otherwise type 2 is used, and
                    // only then are the paths handed to MediaScanUtil.
                    int fileType = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? 1 : 2;
                    FileInfo[] fileInfos = new FileInfo[values.size()];
                    int index = 0;
                    for (FileMeta next : values) {
                        fileInfos[index] = new FileInfo(next.miuiFile.getPath(), next.mimeType, fileType);
                        paths[index] = next.miuiFile.getPath();
                        index++;
                    }
                    if (fileType == 2) {
                        MediaScanUtil.scanFiles(paths, null);
                    }

                    ErrorResponse errorResponse = buildResult(true, "success");
                    // resultCode 3 is set before the completion call, so a later 21 is not
                    // mistaken for a cancel.
                    resultCode.set(3);
                    reportTaskComplete(remoteTaskId, taskId, errorResponse, false, fileInfos);
                    return true;
                }
            }
        }

        /**
         * Downloads pending files strictly one at a time by index through message 11. After
         * writing, each file is verified asynchronously while the next one starts. processedIds
         * holds the ids still awaiting verification, and the task finishes only when that set is
         * empty and every index has been started.
         */
        class DownloadState extends State {
            /**
             * The in-flight download request, cancelled by message 34; it is volatile because
             * callbacks clear it off the machine thread.
             */
            volatile Call downloadCall;
            List pending = new LinkedList();
            /**
             * Filled by checkPaths and drained by type-1 entries and by verify outcomes (12 and
             * 13). Unlike the other fields, enter and exit do not clear it.
             */
            Set processedIds = Collections.synchronizedSet(new HashSet());
            /**
             * Counts retries of the current file. It is reset when a file is done and on case 10,
             * enter and exit.
             */
            AtomicInteger retryCount = new AtomicInteger(0);
            /**
             * 0 means running, 1 means cancel without the remote flag, 2 means cancel with it,
             * including a USER_CANCELED status from the server. Any non-zero value stops retries,
             * further downloads and success reports.
             */
            AtomicInteger cancelState = new AtomicInteger(0);

            /**
             * workingTask is the position in pending, while fileMeta.index is the listener-facing
             * index. A type-1 entry transfers nothing and just advances. Types 0 and 2 write to a
             * ".temp" FileDirs, at the default location for type 0 and under fileMeta.path for
             * type 2. Any other type returns without advancing.
             */
            private void downloadFile(String remoteTaskId, String taskId,
                    FileMeta fileMeta, int workingTask) {
                Call downloadFile = downloadApi.downloadFile(remoteTaskId, taskId, fileMeta.id);
                downloadCall = downloadFile;
                if (fileMeta.type == 1) {
                    processedIds.remove(fileMeta.id);
                    onFileDone(workingTask);
                    return;
                }
                String tmpName = fileMeta.name + ".temp";
                FileDirs shareDirs = null;
                if (fileMeta.type == 0) {
                    shareDirs = new FileDirs(context, null, tmpName, fileMeta.mimeType);
                } else {
                    if (fileMeta.type == 2) {
                        shareDirs = new FileDirs(context, fileMeta.path, tmpName, fileMeta.mimeType);
                    } else {
                        return;
                    }
                }
                fileMeta.miuiFile = shareDirs;
                // Checks free space for this file on external storage; -1 is treated as unknown
                // and lets the download proceed. When space is short, the peer gets code 8 and the
                // task fails with error 7 at file index 0.
                long size = FileUtils.getFreeSpaceBytes(Environment.getExternalStorageDirectory().getPath());
                if (size != -1 && size < fileMeta.size) {
                    ReportProgressInfo info = new ReportProgressInfoBuilder()
                            .setCode(8).setId(fileMeta.id).build();
                    reportState(info);
                    sendMessageArgs(32, 7, 0);
                    return;
                }
                final FileDirs fileDirs = shareDirs;
                downloadFile.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        ResponseBody body = null;
                        try {
                            MiShareLogger.debug(TAG, "download response,file id:" + fileMeta.id + ",retry:" + retryCount.get());
                            resetTimeout();
                            // A response that arrives after a cancel is dropped, so no data is
                            // written.
                            if (downloadFile.isCanceled() || cancelState.get() != 0) {
                                MiShareLogger.warn(TAG, "task " + taskId + "is canceled");
                                return;
                            }
                            // The server's JSON error body decides the outcome. USER_CANCELED is
                            // treated as a cancel with cancelState 2, sending 31. FILE_NOT_EXIST
                            // maps to error 3, FILE_ERROR to 9, and any other status to 201. An
                            // unreadable or absent body also gives 201.
                            if (!response.isSuccessful()) {
                                ResponseBody error = response.errorBody();
                                if (error != null) {
                                    String errorText = null;
                                    BaseResponse<ErrorResponse.ErrorDetail> errorResponse = null;
                                    try {
                                        errorText = error.string();
                                        errorResponse = GsonProvider
                                                .getGson().fromJson(errorText,
                                                        new TypeToken<BaseResponse<ErrorResponse.ErrorDetail>>() {
                                                        }.getType());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    MiShareLogger.warn(TAG,
                                            "download File:" + fileMeta.id + " , not successful, response:" + errorText);
                                    if (errorResponse != null) {
                                        int status = errorResponse.status;
                                        if (status == TransferErrorCode.USER_CANCELED.code) {
                                            cancelState.set(2);
                                            sendMessage(31);
                                            return;
                                        }
                                        sendMessageFull(32, status == TransferErrorCode.FILE_NOT_EXIST.code ? 3
                                                : status == TransferErrorCode.FILE_ERROR.code ? 9
                                                        : 201,
                                                fileMeta.index,
                                                "download File:" + fileMeta.id + " , not successful");
                                        return;
                                    }
                                }
                                sendMessageFull(32, 201, fileMeta.index,
                                        "download File:" + fileMeta.id + " , not successful");
                            } else {
                                // Reports code 3 (transfer starting) with the destination path. It
                                // records the temp file before writing, so a crash or cancel
                                // mid-write still leaves the file for destroyTask to delete.
                                body = (ResponseBody) response.body();
                                ReportProgressInfo info = new ReportProgressInfoBuilder()
                                        .setCode(3).setId(fileMeta.id).setDstName(fileMeta.path + File.separator + fileMeta.name).build();
                                reportState(info);
                                downloadedFiles.put(fileMeta.id, fileDirs);
                                // This call blocks the callback thread until the whole body has
                                // been pumped. The finally block then closes the body and clears
                                // downloadCall.
                                writeBody(fileMeta, body, fileDirs, workingTask);
                            }
                        } finally {
                            if (body != null) {
                                body.close();
                            }
                            downloadCall = null;
                        }
                    }

                    // Network failures count as error 5 and go through the single-retry logic.
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        MiShareLogger.errorWithThrowable(TAG, "download fail, onFailure retry:" + retryCount + ", error:", t);
                        onFileFailed(workingTask, fileMeta, fileDirs, 5);
                        downloadCall = null;
                    }
                });
            }

            /**
             * Advances to the next position and resets the retry budget. Verification of the
             * current file is still pending at this point.
             */
            private void onFileDone(int workingTask) {
                sendMessageArg(11, workingTask + 1);
                retryCount.set(0);
            }

            /**
             * Synchronized because it runs on both the download callback thread and the writer
             * thread. The first failure of a file re-queues the same index and increments
             * retryCount from 0 to 1. A second failure deletes the temp file and fails the task
             * with the given error. After a cancel it does nothing.
             */
            private synchronized void onFileFailed(int workingTask, FileMeta fileMeta, FileDirs fileDirs, int error) {
                if (cancelState.get() != 0) {
                    MiShareLogger.debug(TAG, "task already canceled, skip fail");
                } else if (retryCount.get() < 1) {
                    sendMessageArg(11, workingTask);
                    retryCount.incrementAndGet();
                } else {
                    downloadedFiles.remove(fileMeta.id);
                    if (fileDirs.exists()) {
                        fileDirs.delete();
                    }
                    sendMessageFull(32, error, fileMeta.index, "download fail");
                }
            }

            /**
             * Streams the body into a pipe on the current thread, while a task on the machine's
             * executor reads the other end and writes the FileDirs. errorState is shared between
             * the two sides. When the file completes cleanly, it computes an md5, starts
             * verification and advances to the next file.
             */
            private void writeBody(FileMeta fileMeta, ResponseBody responseBody, FileDirs fileDirs, int workingTask) {
                final long length = responseBody.contentLength();
                String path = fileMeta.path + File.separator + fileMeta.name;
                InputStream inputStream = responseBody.byteStream();
                ParcelFileDescriptor[] pipe;
                try {
                    pipe = ParcelFileDescriptor.createPipe();
                } catch (IOException e) {
                    e.printStackTrace();
                    onFileFailed(workingTask, fileMeta, fileDirs, 127);
                    return;
                }
                // the response is pumped through a pipe to a worker thread that writes the file
                final InputStream in = new BufferedInputStream(new FileInputStream(pipe[0].getFileDescriptor()));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(pipe[1].getFileDescriptor()));

                // Write-side outcome: 0 means ok, 2 means the file write failed, 3 means the file
                // could not be opened, 5 means a short or interrupted transfer and 6 means the
                // pipe read failed. Only the first failure is kept where the code checks for 0.
                final AtomicInteger errorState = new AtomicInteger(0);
                Runnable runThread = new Runnable() {
                    @Override
                    public void run() {
                        long accumulateLength = 0;
                        long lastUpdateTime = 0;
                        try {
                            OutputStream openFileOutput;
                            try {
                                openFileOutput = fileDirs.openOutputStream();
                            } catch (FileNotFoundException e) {
                                errorState.set(3);
                                onFileFailed(workingTask, fileMeta, fileDirs, errorState.get());
                                return;
                            }
                            // The loop ends at EOF, which happens after the pump closes its end of
                            // the pipe, or on the first read or write error.
                            byte[] data = new byte[32768];
                            while (true) {
                                int len;
                                try {
                                    len = in.read(data);
                                } catch (IOException e) {
                                    MiShareLogger.error(TAG, "broken pipe");
                                    if (errorState.get() == 0) {
                                        errorState.set(6);
                                    }
                                    break;
                                }
                                if (len < 0) {
                                    break;
                                }
                                try {
                                    openFileOutput.write(data, 0, len);
                                } catch (IOException e) {
                                    errorState.set(2);
                                    break;
                                }
                                accumulateLength += len;
                                long uptimeMillis = SystemClock.uptimeMillis();
                                // This catches error 5 set by the pump thread while this loop is
                                // still reading buffered data.
                                if (errorState.get() != 0) {
                                    break;
                                }
                                // Progress is throttled to once every 2 s of uptime. Each update
                                // goes both to the listener (message 14, which also re-arms the
                                // watchdog) and to the peer as code 4.
                                if (uptimeMillis - lastUpdateTime >= 2000) {
                                    ReportProgressInfoBuilder builder = new ReportProgressInfoBuilder();
                                    ReportProgressInfo info = builder.setCode(4).setCur(accumulateLength).setTotal(length).setDstName(path).setId(fileMeta.id).build();
                                    sendMessageFull(14, fileMeta.index, 0, info);
                                    reportState(info);
                                    lastUpdateTime = uptimeMillis;
                                }
                            }
                            // A short transfer is detected only when contentLength is known. For
                            // example, 900 bytes received against a length of 1000 gives error 5.
                            // When the length is -1 (unknown), this check never triggers.
                            if (accumulateLength < length && errorState.get() == 0) {
                                MiShareLogger.debug(TAG, "download size less than length,set error");
                                errorState.set(5);
                            }
                            MiShareLogger.debug(TAG, "download finish ,error=" + errorState.get()
                                    + " , cancel=" + cancelState.get());
                            // On a cancel or error the output is closed here. Otherwise it is
                            // closed just before the md5 is computed, so the hash sees the flushed
                            // file.
                            if (cancelState.get() != 0 || errorState.get() != 0) {
                                try {
                                    openFileOutput.close();
                                } catch (IOException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                            }
                            // After a cancel the temp file is kept for now; destroyTask deletes it
                            // through downloadedFiles.
                            if (cancelState.get() != 0) {
                                MiShareLogger.debug(TAG, "write file task already canceled");
                                return;
                            }
                            if (errorState.get() != 0) {
                                onFileFailed(workingTask, fileMeta, fileDirs, errorState.get());
                            } else {
                                try {
                                    openFileOutput.close();
                                } catch (IOException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                                String md5;
                                try {
                                    // The hash is read back from the written file, not from the
                                    // stream, and is sent with code 5 for the server to compare.
                                    md5 = CryptoUtils.md5(fileDirs.openInputStream());
                                } catch (FileNotFoundException e) {
                                    errorState.set(3);
                                    onFileFailed(workingTask, fileMeta, fileDirs, errorState.get());
                                    return;
                                }
                                if (cancelState.get() == 0) {
                                    ReportProgressInfoBuilder builder = new ReportProgressInfoBuilder();
                                    ReportProgressInfo info = builder.setId(fileMeta.id).setDstName(path)
                                            .setCur(fileMeta.size).setCode(5).setMd5(md5).build();
                                    // verifyFile only enqueues the request, so onFileDone starts
                                    // the next file without waiting; the outcome arrives later as
                                    // 12 or 13.
                                    verifyFile(fileMeta, info, fileDirs);
                                    reportState(info);
                                    onFileDone(workingTask);
                                }
                            }
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                            try {
                                pipe[0].close();
                            } catch (IOException e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                        }
                    }
                };
                // The reader must be started before pumping. Otherwise writes would block once the
                // pipe buffer fills, with nothing draining it.
                executor.execute(runThread);

                try {
                    byte[] bs = new byte[32768];
                    while (true) {
                        int read = inputStream.read(bs);
                        if (read < 0) {
                            break;
                        }
                        out.write(bs, 0, read);
                    }
                } catch (IOException e) {
                    // A network read failure while pumping is recorded as error 5 unless the
                    // writer has already recorded its own error.
                    if (errorState.get() == 0) {
                        errorState.set(5);
                    }
                    MiShareLogger.errorWithThrowable(TAG, "write pipeOut error ",
                            e);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        MiShareLogger.errorWithThrowable(TAG, "", e);
                    }
                    try {
                        pipe[1].close();
                    } catch (IOException e) {
                        MiShareLogger.errorWithThrowable(TAG, "", e);
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        MiShareLogger.errorWithThrowable(TAG, "", e);
                    }
                }
            }

            /**
             * Asks the peer to check the reported md5. Status 0 posts 12 to keep and rename the
             * file, and status 9 posts 13 to discard it. A missing body or a network failure fails
             * the task with error 201.
             */
            private void verifyFile(FileMeta fileMeta, ReportProgressInfo report, FileDirs sharedFiles) {
                FileReportRequest fileReportRequest = new FileReportRequest();
                fileReportRequest.data = report;
                mainApi.verifyFile(remoteTaskId, taskId, fileReportRequest).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        resetTimeout();
                        BaseResponse verifyResponse = (ErrorResponse) response.body();
                        if (verifyResponse != null) {
                            int verifyResult = verifyResponse.status;
                            if (verifyResult == 0) {
                                sendMessageObj(12, Pair.create(fileMeta, sharedFiles));
                            } else if (verifyResult == 9) {
                                sendMessageObj(13, Pair.create(fileMeta, sharedFiles));
                            }
                        } else {
                            sendMessageFull(32, 201, fileMeta.index, "verify response error");
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        sendMessageFull(32, 201, fileMeta.index, "verify response error");
                    }
                });
            }

            /**
             * Resets the per-entry state. The list itself arrives afterward with message 10.
             */
            @Override
            public void enter() {
                super.enter();
                this.pending.clear();
                this.downloadCall = null;
                this.retryCount.set(0);
            }

            @Override
            public void exit() {
                super.exit();
                this.retryCount.set(0);
                this.pending.clear();
                this.downloadCall = null;
            }

            /**
             * Returns 127 at the first invalid entry; otherwise it adds each id to processedIds
             * and returns 0. A path is rejected if any '/'-separated segment is "..". For example,
             * "a/../b" splits into [a, .., b] and is rejected. A name is rejected if it is empty
             * or contains "../", except for type-1 entries that have a non-empty path. Ids of
             * entries before the rejected one stay in processedIds.
             */
            private int checkPaths(List list) {
                boolean invalidRootDir;
                File rootDir = config.file;
                Map hashMap = new ArrayMap();
                Iterator it = list.iterator();
                int invalid = 0;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    FileMeta next = (FileMeta) it.next();
                    String path = next.path;
                    if (!TextUtils.isEmpty(path)) {
                        String[] paths = path.split("/");
                        if (paths.length > 1) {
                            invalidRootDir = false;
                            for (String segment : paths) {
                                if ("..".equals(segment)) {
                                    invalidRootDir = true;
                                    break;
                                }
                            }
                        } else {
                            invalidRootDir = "..".equals(path);
                        }
                        if (invalidRootDir) {
                            invalid = 127;
                            break;
                        } else if (next.type != 1 && (TextUtils.isEmpty(next.name) || next.name.contains("../"))) {
                            invalid = 127;
                            break;
                        } else {
                            MiShareLogger.debug(TAG, String.format("metaInfo: path:%s, name:%s", next.path, next.name));
                            processedIds.add(next.id);
                        }
                    } else if (TextUtils.isEmpty(next.name) || next.name.contains("../")) {
                        invalid = 127;
                        break;
                    } else {
                        MiShareLogger.debug(TAG, String.format("metaInfo: path:%s, name:%s", next.path, next.name));
                        processedIds.add(next.id);
                    }
                }
                // Roots are recorded only when every entry passes.
                if (invalid == 0) {
                    rootDirs.addAll(hashMap.values());
                }
                return invalid;
            }

            /**
             * Codes: 10 carries the file list, 11 starts the file at index arg1, 12 and 13 carry
             * verify outcomes, 14 carries progress and 34 is a cancel request. Anything else goes
             * to ErrorState.
             */
            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                if (what != 34) {
                    switch (what) {
                        // Sums the sizes, derives each mime type from the lower-cased extension
                        // and queues the entries. After validation, the total is checked against
                        // free space under config.file. For example, sizes 100 and 300 give 400;
                        // with 350 bytes free, the peer gets code 8 and the task fails with error
                        // 7.
                        case 10:
                            List list = (List) message.obj;
                            if (list == null || list.isEmpty()) {
                                sendMessageFull(32, 127, 0, "");
                            } else {
                                long totalSize = 0;
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    FileMeta next = (FileMeta) it.next();
                                    totalSize += next.size;
                                    next.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                            app.util2.FileUtils.getFileExtension(next.name).toLowerCase());
                                    this.pending.add(next);
                                }
                                int checkResult = checkPaths(this.pending);
                                if (checkResult == 0) {
                                    long freeBytes = FileUtils.getFreeSpaceBytes(config.file.getAbsolutePath());
                                    if (freeBytes == -1 || freeBytes >= totalSize) {
                                        this.retryCount.set(0);
                                        sendMessageArg(11, 0);
                                    } else {
                                        ReportProgressInfo info = new ReportProgressInfoBuilder()
                                                .setCode(8).build();
                                        reportState(info);
                                        sendMessageArgs(32, 7, 0);
                                    }
                                } else {
                                    sendMessageFull(32, checkResult, 0, "determine Dir error");
                                }
                            }
                            return true;
                        case 11:
                            if (this.cancelState.get() != 0) {
                                return true;
                            }
                            int argIndex = message.arg1;
                            int fileIndex = argIndex;
                            // An index past the end means every file has been started. The task
                            // finishes here only if verification has already cleared processedIds;
                            // otherwise case 12 finishes it.
                            if (argIndex >= this.pending.size()) {
                                if (this.processedIds.isEmpty()) {
                                    transitionTo(finishState);
                                    sendMessage(20);
                                }
                            } else {
                                FileMeta fileMeta = (FileMeta) this.pending.get(fileIndex);
                                notifyMetaReady(taskId, fileMeta.index, fileMeta.size);
                                downloadFile(remoteTaskId, taskId, fileMeta, fileIndex);
                            }
                            return true;
                        // The verified file is reported with its on-disk size and removed from
                        // both tracking sets, so destroyTask will not delete it. It is then
                        // renamed from ".temp" to the original name, and the name actually used
                        // replaces meta.name. The last verification moves the machine to
                        // FinishState.
                        case 12:
                            Pair verifiedPair = (Pair) message.obj;
                            FileMeta meta = (FileMeta) verifiedPair.first;
                            FileDirs dirs = (FileDirs) verifiedPair.second;
                            notifyFileDone(taskId, meta.index, dirs.getSize());
                            this.processedIds.remove(meta.id);
                            downloadedFiles.remove(meta.id);
                            String originFilename = meta.name;
                            dirs.setVerified(true);
                            FileDirs.RenameResult result = dirs.renameTo(originFilename);
                            if (result.isSuccess()) {
                                meta.name = result.getName();
                                completedFiles.put(meta.id, meta);
                                if (this.processedIds.isEmpty()) {
                                    transitionTo(finishState);
                                    sendMessage(20);
                                }
                            } else {
                                // A failed rename jumps ahead of queued messages as error 200 at
                                // index 0, so no further file is started first.
                                sendMessageAtFrontOfQueue(32, 200, 0,
                                        "file verify fail");
                            }
                            return true;
                        // The server rejected the md5, so the temp file is deleted and the task
                        // fails with error 200 unless it is already being canceled.
                        case 13:
                            Pair failedPair = (Pair) message.obj;
                            FileMeta failedMeta = (FileMeta) failedPair.first;
                            FileDirs failedDirs = (FileDirs) failedPair.second;
                            this.processedIds.remove(failedMeta.id);
                            downloadedFiles.remove(failedMeta.id);
                            if (failedDirs.exists()) {
                                failedDirs.delete();
                            }
                            if (this.cancelState.get() == 0) {
                                sendMessageFull(32, 200, 0,
                                        "server md5 verify fail");
                            }
                            return true;
                        // arg1 is the listener-facing fileMeta.index set by the writer. Progress
                        // also re-arms the timeout watchdog.
                        case 14:
                            ReportProgressInfo progressInfo = (ReportProgressInfo) message.obj;
                            notifyProgress(taskId, message.arg1, progressInfo.getCur(), progressInfo.getTotal());
                            resetTimeout();
                            return true;
                        default:
                            return super.processMessage(message);

                    }
                } else {
                    // Cancels the in-flight request and marks the cancel before posting the
                    // outcome, so the callbacks and the writer see cancelState and stop. true
                    // leads to 31 and false leads to 30, both handled by ErrorState.
                    if (this.downloadCall != null && !this.downloadCall.isCanceled()) {
                        this.downloadCall.cancel();
                    }
                    boolean manual = (boolean) message.obj;
                    this.cancelState.set(manual ? 2 : 1);
                    sendMessage(manual ? 31 : 30);
                    return true;
                }
            }
        }

        /**
         * Parent of the prepare and download states. It turns errors and cancels into a
         * resultCode, cleans up and hands the ending to FinishState through message 24.
         */
        class ErrorState extends State {
            @Override
            public void enter() {
                super.enter();
            }

            @Override
            public boolean processMessage(Message message) {
                switch (message.what) {
                    case 33:
                        destroyTask();
                        return true;

                    // Reports the error to the listener, marks the task failed (4) and lets
                    // FinishState send the failure report to the peer.
                    case 32: {
                        notifyError(taskId, message.arg2, message.arg1);
                        resultCode.set(4);
                        transitionTo(finishState);
                        sendMessage(24);
                        return true;
                    }
                    // Local cancel (6). It tells the peer with code 2 and deletes the files
                    // received so far before finishing.
                    case 30: {
                        resultCode.set(6);
                        ReportProgressInfoBuilder builder = new ReportProgressInfoBuilder();
                        ReportProgressInfo info = builder.setCode(2).build();
                        reportState(info);
                        deleteExistingFiles();
                        transitionTo(finishState);
                        sendMessage(24);
                        return true;
                    }
                    // Remote cancel (5). Files are deleted as for a local cancel, but no progress
                    // report is sent.
                    case 31: {
                        resultCode.set(5);
                        deleteExistingFiles();
                        transitionTo(finishState);
                        sendMessage(24);
                        return true;
                    }
                    // The timeout only logs; the task keeps waiting.
                    case 35: {
                        MiShareLogger.error(TAG, "network speed is too slow, workingTask=" + taskId);
                        return true;
                    }
                    // Returns false for unknown messages, leaving them unhandled.
                    default: {
                        MiShareLogger.debug(TAG, "defaultState:illegal state,processMsg" + message + " ,currentState=" + getCurrentState());
                        return false;
                    }
                }

            }
        }

        /**
         * First state. It requests the file list and, on a valid reply, numbers the entries and
         * passes them to DownloadState.
         */
        class MetaInfoState extends State {
            volatile Call call;

            @Override
            public void enter() {
                MiShareLogger.debug(TAG, "enter PrepareState");
                sendMessageObj(1, ReceiveStateMachine.this.taskId);
                resultCode.set(2);
            }

            /**
             * requestId is the local task id and taskId is the remoteTaskId. Replies after a
             * cancel are dropped, and a network failure fails the task with error 5 at index 0.
             */
            private void fetchFileInfo(String requestId, String taskId) {
                Call fileInfo = mainApi.getFileInfo(taskId, requestId);
                fileInfo.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call fileInfoCall, Response response) {
                        resetTimeout();
                        if (fileInfoCall.isCanceled()) {
                            MiShareLogger.warn(TAG, "task " + requestId + "is canceled");
                            return;
                        }
                        FileListResponse body = (FileListResponse) response.body();
                        sendMessageObj(2, body);
                        call = null;
                    }

                    @Override
                    public void onFailure(Call fileInfoCall, Throwable t) {
                        if (!fileInfoCall.isCanceled()) {
                            sendMessageFull(32, 5, 0, "fetch fileinfo fail");
                        } else {
                            MiShareLogger.warn(TAG, "task " + requestId + "is canceled");
                        }
                        call = null;
                    }
                });
                // Set after enqueue, so the cancel path in 34 can reach the request.
                call = fileInfo;
            }

            @Override
            public void exit() {
                this.call = null;
            }

            @Override
            public boolean processMessage(Message message) {
                int fileSize;
                switch (message.what) {
                    // Cancels the pending fetch and queues the outcome, 31 for true and 30 for
                    // false. It then returns the base State result rather than claiming the
                    // message.
                    case 34: {
                        if (this.call != null && !this.call.isCanceled()) {
                            this.call.cancel();
                        }
                        boolean manual = (boolean) message.obj;
                        sendMessage(!manual ? 30 :
                                31);
                        return super.processMessage(message);
                    }
                    // A reply is accepted only with status 0 and a non-empty list. USER_CANCELED
                    // is treated as a remote cancel (31). Any other reply, including a null body,
                    // fails the task with error 127.
                    case 2: {
                        BaseResponse body = (FileListResponse) message.obj;
                        if ((body != null) && (body.status == 0 && body.data != null && !((List) body
                                .data).isEmpty())) {
                            List metaData = (List) body.data;
                            fileSize = metaData.size();
                            long totalSize = 0;
                            // Assigns indexes 0..n-1 in list order, which later identify files to
                            // the listener, and sums the sizes. For example, sizes 10 and 20 give
                            // indexes 0 and 1 and a total of 30.
                            for (int index = 0; index < fileSize; index++) {
                                ((FileMeta) metaData.get(index)).index = index;
                                totalSize += ((FileMeta) metaData.get(index)).size;
                            }
                            notifyFileSize(taskId, totalSize);
                            MiShareLogger.debug(TAG,
                                    String.format("metaInfo got, taskId:%s", taskId));
                            // The transition takes effect after this message, so
                            // DownloadState.enter clears its state before message 10 is handled.
                            transitionTo(downloadState);
                            sendMessageObj(10, metaData);
                            return true;
                        }
                        if ((body != null) && (body.status == TransferErrorCode.USER_CANCELED.code)) {
                            sendMessageObj(31, taskId);
                        } else {
                            sendMessageFull(32, 127, 0,
                                    "meta info error " + body);
                        }
                        return true;
                    }
                    // Starts the fetch with the task id that enter placed in obj.
                    case 1: {
                        fetchFileInfo((String) message.obj, remoteTaskId);
                        return true;
                    }
                    default: {
                        return super.processMessage(message);
                    }
                }
            }
        }
    }
}
