/*
 * Handles HTTP requests for the send-to-PC flow. URIs under /api/1.0/ map to action codes, are
 * checked against the single active TaskSession by user and task id, and are forwarded to that
 * session's handlers. A dedicated HandlerThread runs session setup, MD5 loading and a 10-second
 * connect timeout. canHandle restarts that timeout on every request, a file-info request arms it
 * again, and taskcomplete or stopTask cancels it. addTask queues session creation ahead of MD5
 * loading, and quit tears the session down on the worker before stopping its looper.
 */
package com.miui.mishare.connectivity.pc.send;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.util2.MiShareLogger;

import mishare.transfer.TransferErrorCode;

import dalnoto.RequestHandler;

import nanohttp.NanoHttpServer.HttpRequest;
import nanohttp.NanoHttpServer.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PcRequestProcessor implements RequestHandler {
    /**
     * Maps the action name after the prefix to the switch code used by handle; a name absent here
     * makes canHandle refuse the request.
     */
    private static final Map actionCodes = new ArrayMap();
    private final SendCallback callback;
    private Context context;
    private final WorkerHandler handler;
    /**
     * Only one session exists at a time; it is written on the worker thread (message 1 and
     * release) and read by handle and stopTask on their calling threads.
     */
    private TaskSession task;
    private final HandlerThread workerThread;

    /**
     * Message codes: 1 creates the session, 2 loads MD5s, 4 releases and stops, 5 restarts the
     * timeout, 6 means the timeout fired, and 7 cancels the timeout.
     */
    private class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        private void cancelTimeout() {
            removeMessages(6);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    PcTransferTask pcTransferTask = (PcTransferTask) message.obj;
                    String userId = pcTransferTask.remoteUserId;
                    String taskId = pcTransferTask.taskId;
                    // A second addTask while a session exists is rejected with error 127 instead
                    // of replacing the session.
                    if (PcRequestProcessor.this.task != null) {
                        MiShareLogger.warn("PCRequestProcessor", "task already added");
                        PcRequestProcessor.this.callback.onError(taskId, false, 0, 127);
                    } else {
                        PcRequestProcessor.this.task = new TaskSession(PcRequestProcessor.this.context, userId, PcRequestProcessor.this.callback, pcTransferTask);
                    }
                    break;
                case 2:
                    ((PcTransferTask) message.obj).loadFileMd5s(PcRequestProcessor.this.context);
                    break;
                case 4:
                    cancelTimeout();
                    PcRequestProcessor.this.release();
                    break;
                case 5:
                    // any incoming request restarts the connect timeout
                    cancelTimeout();
                    sendEmptyMessageDelayed(6, 10000L);
                    break;
                // Fires 10 s after the last restart if nothing cancelled it; it reports error 5
                // with the second argument true and leaves the session in place.
                case 6:
                    MiShareLogger.warn("PCRequestProcessor", "client connect timeout");
                    if (PcRequestProcessor.this.task != null) {
                        PcRequestProcessor.this.callback.onError(PcRequestProcessor.this.task.getTaskId(), true, 0, 5);
                    }
                    break;
                case 7:
                    cancelTimeout();
                    break;
                default:
                    break;
            }
        }
    }

    static {
        // Keys are compared against the whole rest of the URI, so /api/1.0/file and
        // /api/1.0/fileinfo map to different codes.
        actionCodes.put("fileinfo", 1);
        actionCodes.put("file", 2);
        actionCodes.put("report", 3);
        actionCodes.put("taskcomplete", 4);
        actionCodes.put("fileverify", 5);
    }

    public PcRequestProcessor(Context context, SendCallback callback) {
        this.context = context;
        this.workerThread = new HandlerThread("NanoServerWorker");
        this.workerThread.start();
        this.handler = new WorkerHandler(workerThread.getLooper());
        this.callback = callback;
    }

    public static PcRequestProcessor create(Context context, SendCallback callback) {
        return new PcRequestProcessor(context, callback);
    }

    /**
     * Runs on the worker via message 4. After quit, the looper handles no further messages, so
     * anything posted to the handler later is not processed.
     */
    private void release() {
        TaskSession taskSession = this.task;
        if (taskSession != null) {
            taskSession.release();
        }
        this.task = null;
        this.workerThread.quit();
    }

    /**
     * Posts message 5 for every request it is asked about, even ones it then refuses. For example,
     * /api/1.0/report yields "report", which is in actionCodes, so the result is true; /api/1.0/
     * alone yields an empty action and false.
     */
    @Override
    public boolean canHandle(HttpRequest httpRequest) {
        this.handler.sendEmptyMessage(5);
        String uri = httpRequest.getUri();
        // the action name follows the "/api/1.0/" prefix
        return uri.startsWith("/api/1.0/") && !TextUtils.isEmpty(uri.substring(9)) && actionCodes.containsKey(uri.substring(9));
    }

    /**
     * Stops the worker looper directly, without the session release that quit performs.
     */
    @Override
    public void close() {
        this.workerThread.quit();
    }

    /**
     * Expects a URI that canHandle accepted, because substring(9) needs at least nine characters.
     * Only the first user, task and id values are used. A missing or empty user or task, or a pair
     * that does not match the current session, yields NOT_FOUND_TASK.
     */
    @Override
    public HttpResponse handle(HttpRequest httpRequest) {
        String uri = httpRequest.getUri();
        String action = uri.substring(9);
        MiShareLogger.debug("PCRequestProcessor", String.format("method=%s, uri=%s", new Object[]{action, uri}));
        if (!TextUtils.isEmpty(action) && actionCodes.get(action) != null) {
            Map parameters = httpRequest.getParameters();
            List values = (List) parameters.get("user");
            List taskValues = (List) parameters.get("task");
            String fileId = null;
            String userId;
            String taskId;
            if (values == null || values.isEmpty() || taskValues == null || taskValues.isEmpty()) {
                userId = null;
                taskId = null;
            } else {
                userId = (String) values.get(0);
                taskId = (String) taskValues.get(0);
            }
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(taskId)) {
                MiShareLogger.warn("PCRequestProcessor", String.format("method:%s ,request no taskId or userId", new Object[]{action}));
                return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
            }
            TaskSession taskSession = this.task;
            if (taskSession == null || !taskSession.matchesTaskId(taskId) || !TextUtils.equals(userId, taskSession.getSessionId())) {
                return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
            }
            switch (((Integer) actionCodes.get(action)).intValue()) {
                case 1:
                    // Arms another connect timeout 10 s out once the file list has been requested.
                    this.handler.sendEmptyMessageDelayed(6, 10000);
                    return taskSession.handleFileMetaList(taskId);
                case 2:
                    // Reuses values to hold the id parameter list; a missing or empty id yields
                    // LACK_NECESSARY_INFO.
                    values = (List) parameters.get("id");
                    if (!(values == null || values.isEmpty())) {
                        fileId = (String) values.get(0);
                    }
                    if (!TextUtils.isEmpty(fileId)) {
                        return taskSession.handleFileDownload(taskId, fileId, httpRequest);
                    }
                    return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
                case 3:
                    // parseBody fills the map, and the report JSON is read from its postData
                    // entry; a parse failure yields LACK_NECESSARY_INFO.
                    Map reportBody = new HashMap();
                    try {
                        httpRequest.parseBody(reportBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MiShareLogger.errorWithThrowable("PCRequestProcessor", "progress report,parse body fail", e);
                        return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
                    }
                    return taskSession.handleStatusReport(taskId, (String) reportBody.get("postData"));
                case 4:
                    // This message queues behind the message 5 that canHandle already posted, so
                    // on the shared worker queue this cancel runs last and the timeout stays off.
                    this.handler.obtainMessage(7).sendToTarget();
                    Map startBody = new HashMap();
                    try {
                        httpRequest.parseBody(startBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MiShareLogger.errorWithThrowable("PCRequestProcessor", "progress report,parse body fail", e);
                        return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
                    }
                    return taskSession.handleFileStart(taskId, (String) startBody.get("postData"));
                case 5:
                    Map verifyBody = new HashMap();
                    try {
                        httpRequest.parseBody(verifyBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MiShareLogger.errorWithThrowable("PCRequestProcessor", "progress report,parse body fail", e);
                        return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
                    }
                    return taskSession.handleFileVerify(taskId, (String) verifyBody.get("postData"));
                // Reached only if actionCodes gains a value that this switch does not list.
                default:
                    return PcResponseFactory.buildErrorResponse(TransferErrorCode.HTTP_METHOD_ERROR);
            }
        }
        // An empty action, or one missing from actionCodes, lands here with LACK_NECESSARY_INFO.
        return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
    }

    public void addTask(PcTransferTask pcTransferTask) {
        // Both messages go through the same worker queue, so the session exists before MD5 loading
        // starts on the same task object.
        this.handler.obtainMessage(1, pcTransferTask).sendToTarget();
        this.handler.obtainMessage(2, pcTransferTask).sendToTarget();
    }

    public void stopTask(String taskId) {
        TaskSession taskSession;
        // removeMessages may be called from any thread, so the timeout is cleared before the
        // session check; a task id that does not match only logs a warning.
        this.handler.cancelTimeout();
        taskSession = this.task;
        if (taskSession != null) {
            if (taskSession.matchesTaskId(taskId)) {
                taskSession.cancelBySender();
                return;
            }
        }
        MiShareLogger.warn("PCRequestProcessor", String.format("illegal taskId, your taskId is%s", new Object[]{taskId}));
    }

    public void quit() {
        // Release happens asynchronously on the worker, after any messages already queued.
        this.handler.sendEmptyMessage(4);
    }
}
