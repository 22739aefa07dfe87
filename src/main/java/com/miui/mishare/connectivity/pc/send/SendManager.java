/*
 * Accepts send missions for one PC and passes them to a PcRequestProcessor, which the constructor
 * registers with the HTTP server. setDevice must run first: it stores the device id in decimal and
 * an optional expected task id. addMission then accepts a mission only for that device, once per
 * task id, and for the expected id when one is set. Accepted tasks stay in a concurrent map until
 * cancelMission removes them or reset clears them. Each rejection is reported through onError.
 */
package com.miui.mishare.connectivity.pc.send;

import android.content.ClipData;
import android.content.Context;
import android.text.TextUtils;

import com.miui.mishare.Mission;

import app.util2.MiShareLogger;

import dalnoto.HttpServer;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SendManager {
    private Context context;
    private String deviceId;
    private SendCallback listener;
    private HttpServer nanoServer;
    private String pendingTaskId;
    private PcRequestProcessor requestProcessor;
    private Map tasks;

    public SendManager(Context context, HttpServer httpServer, SendCallback sendCallback) {
        this.context = context;
        this.tasks = new ConcurrentHashMap();
        this.nanoServer = httpServer;
        this.requestProcessor = PcRequestProcessor.create(this.context, sendCallback);
        this.nanoServer.addRequestHandler(this.requestProcessor);
        this.listener = sendCallback;
    }

    /**
     * Parses hex and prints decimal, so "1a" becomes "26". A non-hex string, or a value above
     * 7fffffff, throws NumberFormatException, which neither addMission nor setDevice catches.
     */
    private String toDecimalId(String hexId) {
        return Integer.toString(Integer.parseInt(hexId, 16));
    }

    public void addMission(String hexDeviceId, Mission mission) {
        // Starts at 127, so every path that does not reach success reports that code, including an
        // unexpected exception.
        int errorCode = 127;
        if (!this.tasks.containsKey(mission.taskId)) {
            String decimalId = toDecimalId(hexDeviceId);
            // deviceId is null until setDevice runs, so before then every mission fails with 127.
            if (TextUtils.equals(this.deviceId, decimalId)) {
                PcTransferTask pcTransferTask = new PcTransferTask();
                pcTransferTask.remoteUserId = decimalId;
                boolean taskMatches = true;
                if (this.pendingTaskId != null) {
                    // The expected task id is one-shot: a matching mission clears it, while a
                    // different mission is rejected and leaves it set.
                    if (TextUtils.equals(this.pendingTaskId, mission.taskId)) {
                        pcTransferTask.taskId = mission.taskId;
                        this.pendingTaskId = null;
                    } else {
                        taskMatches = false;
                    }
                } else {
                    pcTransferTask.taskId = mission.taskId;
                }
                if (taskMatches) {
                    try {
                        ClipData clipData;
                        // Clip data is used only when the mission defers it and actually carries
                        // some; otherwise the URI list is read.
                        if (!mission.mDelayClipData || (clipData = mission.mClipData) == null) {
                            pcTransferTask.setFilesFromUris(this.context, mission.uris);
                        } else {
                            pcTransferTask.setFilesFromClipData(this.context, clipData);
                        }
                        this.requestProcessor.addTask(pcTransferTask);
                        this.tasks.put(mission.taskId, pcTransferTask);
                        errorCode = 0;
                    } catch (FileNotFoundException e) {
                        MiShareLogger.warn("PCSendManager", "make fileMeta fail, file not found");
                        // A file missing behind an album URI, signalled by exactly this exception
                        // message, maps to 10; any other missing file maps to 3.
                        if (TextUtils.equals(e.getMessage(), "by_album_uri_notfound_file")) {
                            errorCode = 10;
                        } else {
                            errorCode = 3;
                        }
                    } catch (Exception e) {
                        // reported below with the default error code
                    }
                }
            } else {
                MiShareLogger.warn("PCSendManager", "Device : " + hexDeviceId + "must initial");
                errorCode = 127;
            }
        } else {
            errorCode = 127;
        }
        if (errorCode != 0) {
            this.listener.onError(mission.taskId, false, 0, errorCode);
            MiShareLogger.debug("PCSendManager", "addMission error ,code=" + errorCode);
        }
    }

    public boolean cancelMission(String taskId) {
        // Removing first means a repeated cancel for the same id finds nothing and reports
        // onResult with failure code 1.
        PcTransferTask pcTransferTask = (PcTransferTask) this.tasks.remove(taskId);
        if (pcTransferTask == null) {
            MiShareLogger.warn("PCSendManager", "cancelMission fail , task  is  not exist");
            this.listener.onResult(taskId, false, 1);
            return false;
        }
        this.requestProcessor.stopTask(pcTransferTask.taskId);
        this.nanoServer.release();
        return true;
    }

    public void reset() {
        this.deviceId = null;
        this.pendingTaskId = null;
        this.tasks.clear();
        this.pendingTaskId = null;
        // The map and ids are cleared at once, while the processor's worker stops asynchronously.
        this.requestProcessor.quit();
    }

    /**
     * hexDeviceId is a hex device id, stored in decimal. taskId is the task id the next addMission
     * must carry, or null to accept any.
     */
    public void setDevice(String hexDeviceId, String taskId) {
        this.deviceId = toDecimalId(hexDeviceId);
        this.pendingTaskId = taskId;
    }

    public void abortMission(String taskId) {
        // When an expected id is pending, it is dropped and nothing is cancelled, whatever taskId
        // is passed; only with none pending does this cancel taskId.
        if (this.pendingTaskId != null) {
            MiShareLogger.warn("PCSendManager", "task is not exist");
            this.pendingTaskId = null;
            return;
        }
        cancelMission(taskId);
    }
}
