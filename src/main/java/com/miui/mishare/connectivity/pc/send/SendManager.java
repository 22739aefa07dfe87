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
     * Parses hex into decimal text; "1a" becomes "26". Non-hex input or values above 0x7fffffff
     * throw NumberFormatException.
     */
    private String toDecimalId(String str) {
        return Integer.toString(Integer.parseInt(str, 16));
    }

    /**
     * The failure code defaults to 127: duplicate id, unknown device, pending-id mismatch or any
     * unexpected exception. A missing file gives 10 or 3. Success reports nothing.
     */
    public void addMission(String str, Mission mission) {
        int i = 127;
        if (!this.tasks.containsKey(mission.taskId)) {
            String decimalId = toDecimalId(str);
            // The mission's device must equal the one given to setDevice, compared in decimal
            // form.
            if (TextUtils.equals(this.deviceId, decimalId)) {
                PcTransferTask pcTransferTask = new PcTransferTask();
                pcTransferTask.remoteUserId = decimalId;
                boolean taskMatches = true;
                // If setDevice named a task, only that task id is accepted, and only once, because
                // the pending id is then cleared.
                if (this.pendingTaskId != null) {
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
                        if (!mission.mDelayClipData || (clipData = mission.mClipData) == null) {
                            pcTransferTask.setFilesFromUris(this.context, mission.uris);
                        } else {
                            pcTransferTask.setFilesFromClipData(this.context, clipData);
                        }
                        // Registered with the processor before being recorded here. A failure
                        // while reading the files leaves both undone.
                        this.requestProcessor.addTask(pcTransferTask);
                        this.tasks.put(mission.taskId, pcTransferTask);
                        i = 0;
                    } catch (FileNotFoundException e) {
                        MiShareLogger.warn("PCSendManager", "make fileMeta fail, file not found");
                        if (TextUtils.equals(e.getMessage(), "by_album_uri_notfound_file")) {
                            i = 10;
                        } else {
                            i = 3;
                        }
                    } catch (Exception e2) {
                        // reported below with the default error code
                    }
                }
            } else {
                MiShareLogger.warn("PCSendManager", "Device : " + str + "must initial");
                i = 127;
            }
        } else {
            i = 127;
        }
        if (i != 0) {
            this.listener.onError(mission.taskId, false, 0, i);
            MiShareLogger.debug("PCSendManager", "addMission error ,code=" + i);
        }
    }

    /**
     * The task is removed first, so a second cancel of the same id reports onResult(false, 1). A
     * successful cancel also releases the HTTP server.
     */
    public boolean cancelMission(String str) {
        PcTransferTask pcTransferTask = (PcTransferTask) this.tasks.remove(str);
        if (pcTransferTask == null) {
            MiShareLogger.warn("PCSendManager", "cancelMission fail , task  is  not exist");
            this.listener.onResult(str, false, 1);
            return false;
        }
        this.requestProcessor.stopTask(pcTransferTask.taskId);
        this.nanoServer.release();
        return true;
    }

    /**
     * Clears the device and all tasks, and asks the processor to quit its worker thread.
     */
    public void reset() {
        this.deviceId = null;
        this.pendingTaskId = null;
        this.tasks.clear();
        this.pendingTaskId = null;
        this.requestProcessor.quit();
    }

    /**
     * str is a hex device id, stored in decimal. str2 is the task id the next addMission must
     * carry, or null to accept any.
     */
    public void setDevice(String str, String str2) {
        this.deviceId = toDecimalId(str);
        this.pendingTaskId = str2;
    }

    /**
     * While a pending id is unused, abort only clears it. Otherwise it cancels the named mission.
     */
    public void abortMission(String str) {
        if (this.pendingTaskId != null) {
            MiShareLogger.warn("PCSendManager", "task is not exist");
            this.pendingTaskId = null;
            return;
        }
        cancelMission(str);
    }
}
