/*
 * Turns usage, error, click, timing, task and device events into a name plus an ordered map of
 * named values, and passes each to one private sink that writes a debug log line under a fixed
 * tag. params builds the map from alternating key/value arguments, taskParams adds a TaskInfo's
 * fields after those, and record formats name and map into the line. Many public methods are
 * aliases that give the same event name and keys; for example trackConnectDuration,
 * recordConnectDuration and reportDuration all log "connect_duration" with "ms". The class holds
 * no state between calls, so its methods can be called in any order and from any caller.
 */
package stats;

import android.content.Context;

import com.miui.mishare.RemoteDevice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.task.ShareTaskState;
import app.task.TaskInfo;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

/**
 * Usage and error events. On a device these would be reported to an analytics server; here each
 * event is written as a log line. Event names are the ids or texts the callers pass in; each
 * method adds its values as named parameters. Nothing blocks and nothing throws.
 */
public final class StatTracker {
    private static final String TAG = "StatTracker";

    private StatTracker() {
    }

    public static void init(Context context) {
        // The context is not read; only the bare name "init" is logged, since the map is empty.
        record("init", params());
    }

    /**
     * Insertion order is kept, so the logged parameters appear in the order the caller passed
     * them.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments are read two at a time, and a trailing key without a value is dropped:
        // params("a", 1, "b") gives {a=1}. A repeated key keeps its first position but takes the
        // later value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // String.valueOf turns a null key into the text "null" instead of failing.
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    private static void record(String name, Map<String, Object> params) {
        // A null name logs as empty text, and an empty map adds nothing, so record("x", {value=y})
        // logs "x {value=y}" while record("x", {}) logs just "x".
        MiShareLogger.debug(TAG, (name == null ? "" : name) + (params.isEmpty() ? "" : " " + params));
    }

    private static Map<String, Object> taskParams(TaskInfo taskInfo, Object... extra) {
        // The extras go in first, so they lead the log line; the task fields follow, and a task
        // field with the same key as an extra would replace that extra's value in its place.
        Map<String, Object> map = params(extra);
        // With a null taskInfo only the extras are logged.
        if (taskInfo != null) {
            map.put("send", taskInfo.send);
            map.put("status", taskInfo.status);
            map.put("count", taskInfo.count);
            map.put("errorType", taskInfo.errorType);
            map.put("deviceLabel", taskInfo.deviceLabel);
            map.put("deviceType", taskInfo.deviceTypeName);
            map.put("manufacturer", taskInfo.manufacturer);
            map.put("bytes", taskInfo.transferredBytes);
        }
        return map;
    }

    // ---- plain events ----

    public static void trackEvent(String name) {
        record(name, params());
    }

    public static void trackEvent(String name, String value) {
        record(name, params("value", value));
    }

    public static void trackEventWithValue(String name, String value) {
        // Logs exactly what trackEvent(name, value) logs.
        record(name, params("value", value));
    }

    public static void recordEvent(String name) {
        record(name, params());
    }

    public static void track(String name) {
        record(name, params());
    }

    public static void track(String name, String direction) {
        record(name, params("direction", direction));
    }

    public static void trackApEvent(String name) {
        record(name, params("link", "ap"));
    }

    public static void recordOpenHelp(boolean fromTip) {
        record("open_help", params("fromTip", fromTip));
    }

    public static void trackPrivacyResult(boolean agreed) {
        record("privacy_result", params("agreed", agreed));
    }

    public static void trackPrepareNotReady(String callerSource) {
        record("prepare_not_ready", params("caller", callerSource));
    }

    public static void trackDiscoverStarted(String callerSource) {
        record("discover_started", params("caller", callerSource));
    }

    // ---- errors ----

    public static void trackError(String reason) {
        // Here the reason itself is the event name, with no parameters.
        record(reason, params());
    }

    public static void trackError(String reason, String direction) {
        record(reason, params("direction", direction));
    }

    public static void trackError(String reason, boolean lyra, boolean send) {
        // The send flag becomes the same "send" or "receive" text that the String direction
        // overloads take, so both kinds of call give comparable lines.
        record(reason, params("lyra", lyra, "direction", send ? "send" : "receive"));
    }

    public static void recordError(String reason, String direction) {
        record(reason, params("direction", direction));
    }

    public static void report(String reason, String direction) {
        record(reason, params("direction", direction));
    }

    public static void reportError(String reason, String direction) {
        record(reason, params("direction", direction));
    }

    public static void trackFailure(String reason, String direction) {
        record(reason, params("direction", direction));
    }

    public static void trackP2pError(String reason) {
        // The link and failed markers are fixed, so every call is tagged as a failed p2p link.
        record(reason, params("link", "p2p", "failed", true));
    }

    public static void trackConnectError(String reason, String direction) {
        record(reason, params("direction", direction, "failed", true));
    }

    public static void recordFailReason(String reason) {
        record(reason, params());
    }

    public static void recordConnectFailure(int code) {
        record("connect_failure", params("code", code));
    }

    public static void recordFailure(boolean supportedDevice, int code, String modelName, boolean inProgress) {
        // All four values are logged under the fixed name "transfer_failure", so the failure cases
        // are told apart only by their parameters.
        record("transfer_failure", params("supportedDevice", supportedDevice, "code", code,
                "model", modelName, "inProgress", inProgress));
    }

    // ---- clicks and exposures ----

    public static void trackClick(String pointId, String button) {
        record(pointId, params("button", button));
    }

    public static void trackButtonClick(String pointId, String button, boolean sameAccount) {
        record(pointId, params("button", button, "sameAccount", sameAccount));
    }

    public static void trackAction(String pointId, String action) {
        record(pointId, params("action", action));
    }

    public static void trackExpose(String pointId) {
        record(pointId, params());
    }

    public static void trackView(String pointId) {
        record(pointId, params());
    }

    public static void trackTipsShown(String remoteDeviceName) {
        record("tips_shown", params("device", remoteDeviceName));
    }

    public static void trackTipsClick(String area, String remoteDeviceName) {
        record("tips_click", params("area", area, "device", remoteDeviceName));
    }

    public static void onReceiveDialogShow() {
        record("receive_dialog", params());
    }

    public static void trackReceive() {
        record("receive", params());
    }

    public static void trackAccept() {
        record("receive_accept", params());
    }

    public static void trackRefuse() {
        record("receive_refuse", params());
    }

    public static void trackResult(String pointId, String versionLabel, boolean sameAccount) {
        record(pointId, params("version", versionLabel, "sameAccount", sameAccount));
    }

    /**
     * "v" plus the version, or "unknown" when there is none.
     */
    public static String versionLabel(String version) {
        // Whitespace is trimmed before both the check and the label: " 1.2 " gives "v1.2", while
        // null, "" and "   " all give "unknown".
        if (version == null || version.trim().isEmpty()) {
            return "unknown";
        }
        return "v" + version.trim();
    }

    // ---- connection timing ----

    public static void trackConnectDuration(long durationMs) {
        record("connect_duration", params("ms", durationMs));
    }

    public static void recordConnectDuration(long durationMs) {
        record("connect_duration", params("ms", durationMs));
    }

    public static void reportDuration(long durationMs) {
        record("connect_duration", params("ms", durationMs));
    }

    // ---- tasks ----

    public static void track(String taskId, String source, boolean ready, boolean lyra) {
        record("task_start", params("taskId", taskId, "source", source, "ready", ready, "lyra", lyra));
    }

    public static void trackStart(String taskId, String source, boolean ready, boolean lyra) {
        record("task_start", params("taskId", taskId, "source", source, "ready", ready, "lyra", lyra));
    }

    public static void trackTaskAdded(String taskId, String source, boolean ready, boolean lyra) {
        record("task_added", params("taskId", taskId, "source", source, "ready", ready, "lyra", lyra));
    }

    public static void recordRequest(String taskId, String source, boolean inProgress, boolean lyra) {
        record("task_request", params("taskId", taskId, "source", source, "inProgress", inProgress, "lyra", lyra));
    }

    public static void recordStart(ShareTaskState task, boolean lyra) {
        // The task's status supplies the task fields, and the task id and lyra flag lead the line
        // because they are passed as extras.
        record("transfer_start", taskParams(task.getStatus(), "taskId", task.getTaskId(), "lyra", lyra));
    }

    public static void trackTaskState(ShareTaskState task, boolean lyra) {
        record("task_state", taskParams(task.getStatus(), "taskId", task.getTaskId(),
                "label", task.getLabel(), "lyra", lyra));
    }

    public static void trackSendStarted(TaskInfo taskInfo, String discoverSource, long elapsedMs, boolean lyra) {
        record("send_started", taskParams(taskInfo, "source", discoverSource, "ms", elapsedMs, "lyra", lyra));
    }

    public static void trackResult(TaskInfo taskInfo, String sourcePackage, long elapsedMs, boolean lyra) {
        record("task_result", taskParams(taskInfo, "package", sourcePackage, "ms", elapsedMs, "lyra", lyra));
    }

    public static void trackSendResult(TaskInfo taskInfo, String label, long elapsedMs, boolean lyra) {
        record("send_result", taskParams(taskInfo, "label", label, "ms", elapsedMs, "lyra", lyra));
    }

    public static void trackReceiveResult(TaskInfo taskInfo, long elapsedMs, boolean lyra, boolean success) {
        record("receive_result", taskParams(taskInfo, "ms", elapsedMs, "lyra", lyra, "success", success));
    }

    public static void reportTaskEnd(TaskInfo taskInfo, String label, long elapsedMs, boolean lyra) {
        record("task_end", taskParams(taskInfo, "label", label, "ms", elapsedMs, "lyra", lyra));
    }

    public static void reportCancel(TaskInfo taskInfo, boolean lyra, String direction, boolean connected) {
        record("task_cancel", taskParams(taskInfo, "lyra", lyra, "direction", direction, "connected", connected));
    }

    public static void reportTransferResult(TaskInfo taskInfo, boolean lyra, String direction, boolean connected) {
        record("transfer_result", taskParams(taskInfo, "lyra", lyra, "direction", direction, "connected", connected));
    }

    public static void trackSendComplete(double averageSpeed, double maxSpeed, long totalBytes, long elapsedMs,
                                         int fileCount, boolean speedMode, String channel, boolean localMcc, boolean remoteMcc) {
        record("send_complete", params("avgSpeed", averageSpeed, "maxSpeed", maxSpeed, "bytes", totalBytes,
                "ms", elapsedMs, "files", fileCount, "speedMode", speedMode, "channel", channel,
                "localMcc", localMcc, "remoteMcc", remoteMcc));
    }

    public static void recordCompletion(double averageSpeed, double maxSpeed, long totalBytes, long elapsedMs,
                                        int fileCount, boolean speedMode, String channel, boolean localMcc, boolean remoteMcc) {
        // Same event name and keys as trackSendComplete, since it simply forwards every argument.
        trackSendComplete(averageSpeed, maxSpeed, totalBytes, elapsedMs, fileCount, speedMode, channel, localMcc, remoteMcc);
    }

    public static void trackNfcShare(String fileName, boolean miNfc, boolean sameAccount) {
        // Only the file's extension is kept, not its name.
        String extension = "";
        if (fileName != null) {
            // Only the text after the last dot is kept: "a.tar.gz" gives "gz", "README" gives ""
            // and "photo." gives "".
            int dot = fileName.lastIndexOf('.');
            extension = dot >= 0 ? fileName.substring(dot + 1) : "";
        }
        record("nfc_share", params("ext", extension, "miNfc", miNfc, "sameAccount", sameAccount));
    }

    public static void onTaskRemoved() {
        record("task_removed", params());
    }

    // ---- devices ----

    /**
     * A short category of the remote device for reports: phone, pad, tv, watch, pc or other.
     */
    public static String getDeviceLabel(RemoteDevice device) {
        // A null device is labelled "unknown" before any DeviceUtil lookup is made.
        if (device == null) {
            return "unknown";
        }
        // The PC-manager check runs before the type is read, so such a device is labelled "pc"
        // whatever type it reports.
        if (DeviceUtil.isPcManagerDevice(device)) {
            return "pc";
        }
        // The type checks run in order and the first match wins; a type none of them accepts ends
        // as "other".
        int type = DeviceUtil.getDeviceType(device);
        if (DeviceUtil.isTypePhone(type)) {
            return "phone";
        }
        if (DeviceUtil.isTypePad(type)) {
            return "pad";
        }
        if (DeviceUtil.isTypeTv(type)) {
            return "tv";
        }
        if (DeviceUtil.isTypeWatch(type)) {
            return "watch";
        }
        return "other";
    }

    /**
     * What the stats keep about one discovered device: its label and raw type.
     */
    public static String getDeviceStat(RemoteDevice device) {
        // The label comes before the first colon; saveDeviceStats splits the text there again to
        // count devices by label.
        return getDeviceLabel(device) + ":" + DeviceUtil.getDeviceType(device);
    }

    /**
     * Records how many discovered devices (device id to getDeviceStat) there were of each label.
     */
    public static void saveDeviceStats(HashMap stats) {
        // Only the map's values are read; the device ids that key them are ignored.
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Object value : stats.values()) {
            String stat = String.valueOf(value);
            int colon = stat.indexOf(':');
            // A value with no colon counts under its whole text as the label.
            String label = colon >= 0 ? stat.substring(0, colon) : stat;
            Object count = counts.get(label);
            // Every value in counts is an Integer at this point, since "total" is only added after
            // the loop. For values phone:x, phone:y and tv:z the counts become {phone=2, tv=1}.
            counts.put(label, count == null ? 1 : ((Integer) count) + 1);
        }
        // The total is the number of entries, so the example above logs {phone=2, tv=1, total=3},
        // and an empty map logs {total=0}.
        counts.put("total", stats.size());
        record("discovered_devices", counts);
    }
}
