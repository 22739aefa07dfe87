/*
 * Exposes the phone's nearby file sharing to a tool caller through one entry point,
 * manageFileTransfer, which maps an action string to device discovery, file sending, task
 * cancelling or a change of the sharing switch, and returns plain text or JSON that includes
 * guidance for the caller. Every action that talks to the share service first waits, up to five
 * seconds, for the binding that onCreate starts. Discovery fills a shared device cache keyed by
 * device id, and sending reads from that cache, so a send normally follows a discovery. Discovery
 * and sending hold a single-operation flag so only one of them runs at a time. A send then blocks
 * on a latch that a TaskManager listener releases when the task succeeds, fails or is cancelled.
 */
package com.miui.mishare.connectivity.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorlarix.apptoolsdk.AnnotatedToolService;
import com.lorlarix.apptoolsdk.ToolResult;
import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.SettingsUtils;

import app.device.DiscoveredDevice;
import app.task.ShareTaskState;
import app.task.SwitchStateHelper;
import app.task.TaskManager;

import app.util2.MiShareLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with ShareDisableManager as a module, and reports to it through isBusy and
 * triggerModuleDisable whether a discovery or send is in progress.
 */
public class MiShareToolService extends AnnotatedToolService implements ShareDisableManager.ShareModule {
    /**
     * Deadline for ensureServiceBound, converted to 5000 ms before the wait on mBindLock.
     */
    private static final int BIND_TIMEOUT_SECONDS = 5;

    private static final long CTA_CONFIRM_TIMEOUT_MS = 30000; // 30s等待用户确认隐私政策

    /**
     * Used when the caller gives no timeout, and for the automatic rediscovery in doSendFiles.
     */
    private static final int DEFAULT_DISCOVER_TIMEOUT = 8;

    /**
     * Upper bound of the clamp in doDiscoverDevices; the lower bound there is 3, so a request of
     * 50 becomes 30 and a request of 1 becomes 3.
     */
    private static final int MAX_DISCOVER_TIMEOUT = 30;

    private static final int SEND_DISCOVER_WAIT_SECONDS = 5; // 发送前等待目标设备重新发现的超时时间

    private static final int SEND_TIMEOUT_SECONDS = 120;

    private static final int SWITCH_CONFIRM_TIMEOUT_MS = 5000; // 5s等待开关切换确认

    private static final String TAG = "MiShareToolService";

    /**
     * Id of the send that is waiting for its outcome; the listener callbacks compare against it to
     * ignore other tasks, and doSendFiles clears it in its finally block.
     */
    private volatile String mActiveTaskId;

    private volatile IMiShareService mService;

    /**
     * Replaced with a fresh one-count latch for each send and counted down by the listener once
     * the active task finishes.
     */
    private volatile CountDownLatch mTaskLatch;

    private volatile TaskManager.TaskListener mTaskListener;

    /**
     * Written by the listener on the callback thread before it counts down the latch, and read by
     * doSendFiles after the await returns.
     */
    private volatile String mTaskResult;

    private volatile boolean mTaskSuccess;

    /**
     * Guards mService and mBound; onServiceConnected calls notifyAll on it to wake threads waiting
     * in ensureServiceBound.
     */
    private final Object mBindLock = new Object();

    /**
     * Set by acquireOperation and cleared by releaseOperation; doCancel and toggle_switch do not
     * take it, so they can run while a discovery or send is waiting.
     */
    private final AtomicBoolean mOperationInProgress = new AtomicBoolean(false);

    /**
     * Written by binder discovery callbacks while the tool thread reads it, hence the concurrent
     * map; internalDiscover clears it before each scan.
     */
    private final ConcurrentHashMap<String, RemoteDevice> mDiscoveredDevices = new ConcurrentHashMap<>();

    private volatile boolean mBound = false;

    /**
     * Records whether bindService accepted the request, so onDestroy only unbinds a connection
     * that was requested.
     */
    private volatile boolean mBindRequested = false;

    private final ServiceConnection mConnection;

    {
        this.mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service is published and the waiters are woken under the same lock, so a
                // waiter that rechecks mService after waking always sees the new value.
                synchronized (MiShareToolService.this.mBindLock) {
                    MiShareToolService.this.mService = IMiShareService.Stub.asInterface(service);
                    MiShareToolService.this.mBound = true;
                    MiShareToolService.this.mBindLock.notifyAll();
                }
                MiShareLogger.debug(MiShareToolService.TAG, "MiShareService bound");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing mService makes the next ensureServiceBound wait again, up to five
                // seconds, for the system to reconnect.
                synchronized (MiShareToolService.this.mBindLock) {
                    MiShareToolService.this.mService = null;
                    MiShareToolService.this.mBound = false;
                }
                MiShareLogger.warn(MiShareToolService.TAG, "MiShareService disconnected");
            }
        };
    }

    /**
     * Returns false when another discovery or send already holds the flag; every caller that gets
     * true releases it in a finally block.
     */
    private boolean acquireOperation() {
        return this.mOperationInProgress.compareAndSet(false, true);
    }

    /**
     * The first path must resolve or the whole result is null, while later paths that fail to
     * resolve are dropped; for example ["missing", "/sdcard/a.jpg"] yields null, but
     * ["/sdcard/a.jpg", "missing"] yields a one-item ClipData.
     */
    private ClipData buildClipData(List<String> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        Uri firstUri = toUri(files.get(0));
        if (firstUri == null) {
            return null;
        }

        // Every item shares the wildcard MIME type, which matches the mimeType set on the task in
        // doSendFiles.
        ClipData clipData = new ClipData("MiShare", new String[]{"*/*"}, new ClipData.Item(firstUri));
        for (int i = 1; i < files.size(); i++) {
            Uri uri = toUri(files.get(i));
            if (uri != null) {
                clipData.addItem(new ClipData.Item(uri));
            }
        }
        return clipData;
    }

    /**
     * device_id is always present; nickname, model, same_account, protocol and device_type are
     * only added when the device has extras. JSONObject.put can throw, which is why the method
     * declares Exception.
     */
    private JSONObject buildDeviceObj(RemoteDevice remoteDevice) throws Exception {
        JSONObject deviceObj = new JSONObject();
        deviceObj.put("device_id", remoteDevice.getDeviceId());
        Bundle extras = remoteDevice.getExtras();
        if (extras != null) {
            deviceObj.put("nickname", extras.getString("nickname", "Unknown"));
            deviceObj.put("model", extras.getString("model", ""));
            deviceObj.put("same_account", extras.getBoolean("sameAccount", false));
            deviceObj.put("protocol", mapProtocol(extras.getInt("discover_source", 0)));
            deviceObj.put("device_type", mapDeviceType(extras));
        }
        return deviceObj;
    }

    /**
     * Exactly one cached device gives a JSON object; any other count gives the grouped text list.
     * doDiscoverDevices handles the empty case before calling this.
     */
    private String buildDevicesResult() {
        int size = this.mDiscoveredDevices.size();
        if (size == 1) {
            return buildSingleDeviceJson();
        }
        return buildMultiDeviceText();
    }

    /**
     * Sorts devices into six buckets by mapDeviceType and isAppleDevice, then prints the non-empty
     * buckets in a fixed order with one running index. For example, two phones and one iPad are
     * listed as 1 and 2 under the phone section and 3 under the iPad section.
     */
    private String buildMultiDeviceText() {
        ArrayList<RemoteDevice> miPhones = new ArrayList();
        ArrayList<RemoteDevice> iPhones = new ArrayList();
        ArrayList<RemoteDevice> miPcs = new ArrayList();
        ArrayList<RemoteDevice> miPads = new ArrayList();
        ArrayList<RemoteDevice> iPads = new ArrayList();
        ArrayList<RemoteDevice> macs = new ArrayList();
        for (RemoteDevice device : this.mDiscoveredDevices.values()) {
            Bundle extras = device.getExtras();
            // Devices without extras are left out of every bucket and therefore out of the total,
            // so the reported count can be lower than the cache size.
            if (extras != null) {
                String categoryKey = mapDeviceType(extras);
                boolean isApple = isAppleDevice(device);
                if ("pc".equals(categoryKey)) {
                    if (isApple) {
                        macs.add(device);
                    } else {
                        miPcs.add(device);
                    }
                } else if ("pad".equals(categoryKey)) {
                    if (isApple) {
                        iPads.add(device);
                    } else {
                        miPads.add(device);
                    }
                } else {
                    if (isApple) {
                        iPhones.add(device);
                    } else {
                        miPhones.add(device);
                    }
                }
            }
        }
        int total = miPhones.size() + iPhones.size() + miPcs.size() + macs.size() + miPads.size() + iPads.size();
        StringBuilder sb = new StringBuilder();
        // The header gives the caller a troubleshooting checklist, then instructs it to show the
        // list and get the user's explicit confirmation before calling send_files.
        sb.append("发现 ").append(total).append(" 台附近设备。");
        sb.append("互传仅支持一对一传输。\n\n");
        sb.append("【重要提示】如果用户指定的目标设备不在下方列表中，你必须向用户展示以下排查建议：\n");
        sb.append("排查建议：\n");
        sb.append("1. 确认目标设备是否与本机登录同一小米账号，同账号设备会自动发现无需额外操作\n");
        sb.append("2. 如果是非同账号的安卓设备，需要在目标设备上手动打开「小米互传」开关（路径：设置 → 设备互联 → 小米互传）\n");
        sb.append("3. 如果目标设备是 iPhone/iPad，需要对方安装并打开「小米互联服务」App（App Store 搜索「小米互联服务」），并开启其中的互传功能\n");
        sb.append("4. 确认目标设备的 WiFi 已打开\n");
        sb.append("5. 确认目标设备的蓝牙已打开\n");
        sb.append("6. 确认两台设备在附近范围内（建议10米以内）\n");
        sb.append("排查完成后可再次搜索设备。\n\n");
        sb.append("【必须确认】你必须将以下设备列表展示给用户，让用户选择目标设备。\n");
        sb.append("禁止自动选择设备，即使只有一台设备匹配用户描述（如\"iPhone\"），也必须先问用户\"是否发送到[设备名称]？\"\n");
        sb.append("用户明确确认后，使用对应的 device_id 调用 send_files 发送文件。\n\n");
        sb.append("【设备匹配提示】用户说\"pad\"\"平板\"通常指小米平板，说\"iPhone\"\"iPad\"才指 Apple 设备。\n");
        sb.append("优先展示同账号的小米设备，Apple 设备需用户明确指定。\n\n");

        // Runs across all sections, so the numbers stay unique in the whole list.
        int index = 1;
        if (!miPhones.isEmpty()) {
            sb.append("【小米手机】\n");
            for (RemoteDevice device : miPhones) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
            sb.append("\n");
        }
        if (!miPads.isEmpty()) {
            sb.append("【小米平板】（用户说\"pad\"\"平板\"时优先匹配此分类）\n");
            for (RemoteDevice device : miPads) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
            sb.append("\n");
        }
        if (!miPcs.isEmpty()) {
            sb.append("【小米电脑】\n");
            for (RemoteDevice device : miPcs) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
            sb.append("\n");
        }
        if (!iPhones.isEmpty()) {
            sb.append("【iPhone】（仅在用户明确说\"iPhone\"时匹配）\n");
            for (RemoteDevice device : iPhones) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
            sb.append("\n");
        }
        if (!iPads.isEmpty()) {
            sb.append("【iPad】（仅在用户明确说\"iPad\"时匹配）\n");
            for (RemoteDevice device : iPads) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
            sb.append("\n");
        }
        if (!macs.isEmpty()) {
            sb.append("【Mac】\n");
            for (RemoteDevice device : macs) {
                sb.append(formatDeviceEntry(index, device));
                index++;
            }
        }
        return sb.toString();
    }

    /**
     * The local WiFi and Bluetooth section is only added when at least one of them is off; the
     * checklist for the target device follows in every case.
     */
    private String buildNoDeviceHint() {
        boolean wifiEnabled = isWifiEnabled();
        boolean btEnabled = isBluetoothEnabled();
        StringBuilder sb = new StringBuilder();
        sb.append("未发现附近设备。\n\n");
        if (!wifiEnabled || !btEnabled) {
            sb.append("【本机状态异常】\n");
            if (!wifiEnabled) sb.append("- WiFi 未开启，请先打开 WiFi\n");
            if (!btEnabled) sb.append("- 蓝牙未开启，请先打开蓝牙\n");
            sb.append("\n");
        }
        sb.append("请向用户确认以下信息：\n\n");
        sb.append("1. 目标设备是否与本机登录同一小米账号？\n");
        sb.append("   - 同账号设备：确保对方设备已联网（WiFi），同账号设备会通过自组网自动发现\n");
        sb.append("   - 非同账号安卓设备：需要对方手动打开「小米互传」开关（设置→设备互联→小米互传）\n");
        sb.append("   - iPhone/iPad：需要对方安装并打开「小米互联服务」App（App Store 搜索「小米互联服务」）\n\n");
        sb.append("2. 请检查对方设备：\n");
        sb.append("   - WiFi 是否已打开\n");
        sb.append("   - 蓝牙是否已打开\n");
        sb.append("   - 是否在附近范围内\n\n");
        sb.append("排查完成后，可再次调用 discover_devices 重新搜索。");
        return sb.toString();
    }

    /**
     * Copies the map values into a list because a callback may remove the device between the size
     * check in buildDevicesResult and this read. An empty copy, or any JSON error, yields the
     * zero-device JSON. Otherwise the result is {"total":1,"devices":[...],"action_required":...}.
     */
    private String buildSingleDeviceJson() {
        try {
            List<RemoteDevice> devices = new ArrayList<>(this.mDiscoveredDevices.values());
            if (devices.isEmpty()) {
                return "{\"total\":0,\"devices\":[]}";
            }
            RemoteDevice single = devices.get(0);
            JSONObject deviceObj = buildDeviceObj(single);
            JSONObject result = new JSONObject();
            result.put("total", 1);
            result.put("devices", new JSONArray().put(deviceObj));
            boolean isApple = isAppleDevice(single);
            // The nickname key is absent when the device has no extras, so "Unknown" is used.
            String nickname = deviceObj.has("nickname") ? deviceObj.getString("nickname") : "Unknown";
            String actionRequired = "发现1台设备，请先向用户确认：\"是否发送到「" + nickname + "」？\"" +
                    "，用户确认后再调用 send_files。禁止跳过确认直接发送。";
            // The extra note is only appended for devices that isAppleDevice flags.
            if (isApple) {
                actionRequired += "注意：该设备为 iPhone/iPad，对方需安装「小米互联服务」App（App Store 搜索「小米互联服务」）。";
            }
            result.put("action_required", actionRequired);
            return result.toString();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "buildSingleDeviceJson error", e);
            return "{\"total\":0,\"devices\":[]}";
        }
    }

    /**
     * Only statuses 0, 1 and 2 get an explanation; any other value, such as -1, shows just the
     * fallback name from mapSwitchStatusName.
     */
    private String buildSwitchStatusResult(int switchStatus) {
        StringBuilder sb = new StringBuilder();
        sb.append("当前互传开关状态：");
        sb.append(mapSwitchStatusName(switchStatus));
        switch (switchStatus) {
            case 0:
                sb.append("（不可被任何设备发现）");
                break;
            case 1:
                sb.append("（仅同小米账号设备可发现本机）");
                break;
            case 2:
                sb.append("（附近所有设备均可发现本机）");
                break;
        }
        return sb.toString();
    }

    /**
     * Reads the field once into a local, so the latch that is counted down is the one that was
     * checked for null even if doSendFiles replaces the field concurrently.
     */
    private void countDownTaskLatch() {
        CountDownLatch latch = this.mTaskLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Builds a task that carries only the id and passes it to the service. It does not take the
     * operation flag, so it can cancel a send that is still blocked in doSendFiles. An empty id is
     * rejected before any binding.
     */
    private ToolResult doCancel(String taskId) {
        String msg;
        if (TextUtils.isEmpty(taskId)) {
            msg = "取消传输需要 task_id 参数，通过 send_files 返回值获取";
        } else {
            try {
                IMiShareService service = ensureServiceBound();
                if (service == null) {
                    return ToolResult.error("互传服务未就绪，请稍后重试");
                }
                MiShareTask task = new MiShareTask();
                task.taskId = taskId;
                service.cancel(task);
                MiShareLogger.info(TAG, "[AITest] event=CANCEL taskId=" + taskId);
                return ToolResult.success("传输任务 " + taskId + " 已取消。");
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "cancel error", e);
                msg = "取消失败: " + e.getMessage();
            }
        }
        return ToolResult.error(msg);
    }

    /**
     * Holds the operation flag for the whole scan; a second call made meanwhile is rejected at
     * once instead of waiting.
     */
    private ToolResult doDiscoverDevices(Integer timeoutSeconds) {
        int timeout;
        if (!acquireOperation()) {
            return ToolResult.error("已有操作正在进行中，请等待完成后重试");
        }
        try {
            IMiShareService service = ensureServiceBound();
            if (service == null) {
                return ToolResult.error("互传服务未就绪，请稍后重试");
            }
            if (timeoutSeconds != null) {
                // A null timeout gives 8 seconds; otherwise the value is clamped to between 3 and
                // 30, so 2 becomes 3 and 45 becomes 30.
                timeout = Math.max(3, Math.min(timeoutSeconds, MAX_DISCOVER_TIMEOUT));
            } else {
                timeout = DEFAULT_DISCOVER_TIMEOUT;
            }
            // Blocks for the full timeout and leaves the cache holding whatever was found and not
            // lost in that window.
            internalDiscover(service, timeout);
            if (this.mDiscoveredDevices.isEmpty()) {
                return ToolResult.success(buildNoDeviceHint());
            }
            return ToolResult.success(buildDevicesResult());
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "discover error", e);
            return ToolResult.error("设备发现失败: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return when the service is not bound.
            releaseOperation();
        }
    }

    /**
     * Checks the arguments, takes the operation flag and looks up the target in the cache. It then
     * runs a short discovery so the target is seen again, builds the file list, sends it and waits
     * up to 120 seconds for the listener to report the outcome.
     */
    private ToolResult doSendFiles(String deviceId, List<String> files) {
        if (TextUtils.isEmpty(deviceId)) {
            return ToolResult.error("发送文件需要 device_id 参数，请先调用 discover_devices 获取设备列表");
        }
        if (files == null || files.isEmpty()) {
            return ToolResult.error("发送文件需要 files 参数（文件路径列表）");
        }
        CountDownLatch discoverReadyLatch;
        if (!acquireOperation()) {
            return ToolResult.error("已有操作正在进行中，请等待完成后重试");
        }

        IMiShareDiscoverCallback.Stub discoverCallback = null;
        try {
            IMiShareService service = ensureServiceBound();
            if (service == null) {
                return ToolResult.error("互传服务未就绪，请稍后重试");
            }
            RemoteDevice targetDevice = this.mDiscoveredDevices.get(deviceId);
            // Rediscovery only happens when the cache is completely empty; a non-empty cache that
            // lacks this id goes straight to the not-found error.
            if (targetDevice == null && this.mDiscoveredDevices.isEmpty()) {
                MiShareLogger.info(TAG, "Device cache empty, auto re-discovering before send");
                internalDiscover(service, DEFAULT_DISCOVER_TIMEOUT);
                targetDevice = this.mDiscoveredDevices.get(deviceId);
            }
            if (targetDevice == null) {
                return ToolResult.error("未找到设备 '" + deviceId + "'，设备可能已离开范围，请重新调用 discover_devices");
            }
            // Released only when the target id shows up in onDeviceUpdated; devices that are lost
            // are ignored here.
            discoverReadyLatch = new CountDownLatch(1);
            discoverCallback = new IMiShareDiscoverCallback.Stub() {
                @Override
                public void onDeviceLost(String lostDeviceId) {
                }

                @Override
                public void onDeviceUpdated(RemoteDevice discoveredDevice) {
                    if (discoveredDevice != null && deviceId.equals(discoveredDevice.getDeviceId())) {
                        discoverReadyLatch.countDown();
                    }
                }
            };
            // This discovery keeps running through the transfer and is stopped in the finally
            // block by stopSendDiscover.
            service.discover(discoverCallback);
            MiShareLogger.info(TAG, "[AITest] event=SEND_DISCOVER_START ensuring ActiveState for deviceId=" + deviceId);
            boolean targetFound = false;
            try {
                targetFound = discoverReadyLatch.await(SEND_DISCOVER_WAIT_SECONDS, TimeUnit.SECONDS);
                MiShareLogger.info(TAG, "[AITest] event=SEND_DISCOVER_READY targetFound=" + targetFound);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // An interrupt during the wait also leaves targetFound false and ends here.
            if (!targetFound) {
                return ToolResult.error("目标设备未被重新发现，可能已离开范围或未开启互传。请确认目标设备在附近且互传已打开后重试");
            }
            // Paths are only checked here, after the device has been found again, so a bad first
            // path is reported only after up to five seconds of discovery.
            ClipData clipData = buildClipData(files);
            if (clipData == null) {
                return ToolResult.error("无法构建文件列表，请检查文件路径是否正确");
            }
            String taskId = DiscoveredDevice.newTaskId();
            MiShareTask task = new MiShareTask();
            task.send = true;
            task.taskId = taskId;
            task.device = targetDevice;
            // Counts the items that resolved, which can be fewer than files.size(); the log line
            // below uses the requested count, and the success message uses this one.
            task.count = clipData.getItemCount();
            task.clipData = clipData;
            task.mimeType = "*/*";
            // The id, a fresh latch and the reset outcome fields are all set, and the listener is
            // registered, before send is called, so a callback that arrives right after send finds
            // a matching id and a latch to release.
            this.mActiveTaskId = taskId;
            this.mTaskLatch = new CountDownLatch(1);
            this.mTaskResult = null;
            this.mTaskSuccess = false;
            registerTaskListener();
            MiShareLogger.info(TAG, "[AITest] event=SEND_START taskId=" + taskId + " deviceId=" + deviceId + " fileCount=" + files.size());
            service.send(task);
            // A timeout is reported as a success message that carries the task id, so the caller
            // can still cancel the transfer with that id.
            if (this.mTaskLatch.await(120, TimeUnit.SECONDS)) {
                if (this.mTaskSuccess) {
                    MiShareLogger.info(TAG, "[AITest] event=SEND_SUCCESS taskId=" + taskId);
                    return ToolResult.success("已成功发送 " + task.count + " 个文件到设备(" + deviceId + ")。任务ID：" + taskId);
                }
                MiShareLogger.info(TAG, "[AITest] event=SEND_FAILED taskId=" + taskId + " result=" + this.mTaskResult);
                return ToolResult.error("传输失败: " + (this.mTaskResult != null ? this.mTaskResult : "未知错误"));
            }
            MiShareLogger.warn(TAG, "[AITest] event=SEND_TIMEOUT taskId=" + taskId);
            return ToolResult.success("文件传输超时（120秒），任务可能仍在后台运行。任务ID：" + taskId);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "send error", e);
            return ToolResult.error("发送失败: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ToolResult.error("发送被中断");
        } finally {
            stopSendDiscover(discoverCallback);
            removeTaskListenerIfNeeded();
            this.mActiveTaskId = null;
            releaseOperation();
        }
    }

    /**
     * Registers the observer before broadcasting, so a change made right after the broadcast is
     * not missed, and also checks the value once straight away. It waits up to five seconds and
     * then decides from a fresh read of the setting, whatever the await returned.
     */
    private ToolResult doSetSwitch(int currentStatus, int targetStatus) {
        MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH_SET from=" + currentStatus + " to=" + targetStatus);
        CountDownLatch switchLatch = new CountDownLatch(1);
        Uri switchUri = SettingsUtils.getSwitchStatusUri();
        // The handler is bound to the main looper, so onChange runs on the main thread while this
        // thread waits on the latch.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                int newVal = SettingsUtils.getSwitchStatus(MiShareToolService.this);
                MiShareLogger.debug(MiShareToolService.TAG, "[AITest] event=SWITCH_OBSERVER_CHANGE newVal=" + newVal);
                if (newVal == targetStatus) {
                    switchLatch.countDown();
                }
            }
        };
        getContentResolver().registerContentObserver(switchUri, false, observer);
        try {
            SwitchStateHelper.broadcastSwitchState(targetStatus);
            int immediate = SettingsUtils.getSwitchStatus(this);
            if (immediate == targetStatus) {
                switchLatch.countDown();
            }
            // The return value is ignored on purpose in effect, because the final read of the
            // setting below decides success.
            switchLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            getContentResolver().unregisterContentObserver(observer);
            throw t;
        }
        getContentResolver().unregisterContentObserver(observer);
        int finalStatus = SettingsUtils.getSwitchStatus(this);
        MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH_DONE target=" + targetStatus + " actual=" + finalStatus);
        if (finalStatus == targetStatus) {
            return ToolResult.success("互传开关已切换为「" + mapSwitchStatusName(finalStatus) + "」。");
        }
        return ToolResult.error("互传开关切换未完成，当前状态为「" + mapSwitchStatusName(finalStatus) + "」（目标为「" + mapSwitchStatusName(targetStatus) + "」）。\n可能原因：WiFi 未开启、权限未授予或用户尚未同意隐私协议。\n请告知用户检查以上条件后重试。");
    }

    /**
     * Maps on, off, query, same_account and all to the switch states: same_account sets 1 and all
     * sets 2, while on and off go through handlers that may skip the change.
     */
    private ToolResult doToggleSwitch(String switchStatus) {
        if (TextUtils.isEmpty(switchStatus)) {
            return ToolResult.error("toggle_switch 需要 switch_status 参数，可选值：on（打开互传）、off（关闭互传）、query（查询当前状态）、same_account（仅同账号可发现）、all（所有人可发现）");
        }
        MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH requested=" + switchStatus);
        // A bound service is required for every switch action, including query.
        if (ensureServiceBound() == null) {
            return ToolResult.error("互传服务未就绪，请稍后重试");
        }
        int current = SettingsUtils.getSwitchStatus(this);
        switch (switchStatus) {
            case "on":
                return handleSwitchOn(current);
            case "off":
                return handleSwitchOff(current);
            case "query":
                return ToolResult.success(buildSwitchStatusResult(current));
            case "same_account":
                return doSetSwitch(current, 1);
            case "all":
                return doSetSwitch(current, 2);
            default:
                return ToolResult.error("不支持的 switch_status '" + switchStatus + "'，可选值：on、off、query、same_account、all");
        }
    }

    /**
     * Returns null when the agreement setting is true and a ToolResult error otherwise. The
     * observer and the deny receiver are registered before the activity starts, so neither outcome
     * can arrive unseen. It then waits up to 30 seconds.
     */
    private ToolResult ensureCtaAgreed() {
        MiShareLogger.info(TAG, "[AITest] event=CTA_NOT_AGREED, launching CTA dialog");
        final CountDownLatch ctaLatch = new CountDownLatch(1);
        final AtomicBoolean ctaDenied = new AtomicBoolean(false);

        Uri ctaUri = SettingsUtils.getCtaAgreeUri();
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                if (SettingsUtils.isCtaAgreed(MiShareToolService.this)) {
                    ctaLatch.countDown();
                }
            }
        };

        BroadcastReceiver denyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MiShareLogger.info(TAG, "[AITest] event=CTA_DENIED_BY_USER");
                ctaDenied.set(true);
                ctaLatch.countDown();
            }
        };

        try {
            getContentResolver().registerContentObserver(ctaUri, false, observer);

            IntentFilter denyFilter = new IntentFilter("com.miui.mishare.action.DENY_PERMISSION");
            // The receiver is not exported, so broadcasts sent from other apps do not reach it.
            registerReceiver(denyReceiver, denyFilter, Context.RECEIVER_NOT_EXPORTED);

            // 拉起隐私政策弹窗
            Intent intent = new Intent(this, MiSharePermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("perms", new ArrayList<>());
            intent.putExtra("policy", false);
            intent.putExtra("is_from_task", false);
            intent.putExtra("switch_all", false);
            startActivity(intent);

            // Covers the case where the setting became true before the await began.
            if (SettingsUtils.isCtaAgreed(this)) {
                return null; // null means CTA is agreed, proceed
            }
            ctaLatch.await(CTA_CONFIRM_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            // The setting is read again after the wait, so an agreement counts even if a deny
            // broadcast also arrived; a denial is only reported when the setting is still false.
            if (SettingsUtils.isCtaAgreed(this)) {
                MiShareLogger.info(TAG, "[AITest] event=CTA_AGREED_BY_USER");
                return null; // null means CTA is agreed, proceed
            } else if (ctaDenied.get()) {
                return ToolResult.error("用户拒绝了互传隐私政策，无法使用互传功能。\n请告知用户：需要同意小米互传的隐私政策才能使用文件传输功能。\n用户可以再次尝试，届时会重新弹出隐私政策页面。");
            } else {
                MiShareLogger.warn(TAG, "[AITest] event=CTA_TIMEOUT");
                return ToolResult.error("等待用户同意互传隐私政策超时，无法使用互传功能。\n请告知用户：需要同意小米互传的隐私政策才能使用文件传输功能。\n用户可以再次尝试，届时会重新弹出隐私政策页面。");
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "ensureCtaAgreed error", e);
            return ToolResult.error("拉起隐私政策弹窗失败: " + e.getMessage());
        } finally {
            // Each unregister is guarded on its own, so a failure in one, for example
            // unregisterReceiver on a receiver that never got registered, does not skip the other.
            try {
                getContentResolver().unregisterContentObserver(observer);
            } catch (Exception e) {
                MiShareLogger.warnWithThrowable(TAG, "unregisterContentObserver failed", e);
            }
            try {
                unregisterReceiver(denyReceiver);
            } catch (Exception e) {
                MiShareLogger.warnWithThrowable(TAG, "unregisterReceiver failed", e);
            }
        }
    }

    /**
     * Returns the cached binder without locking when it is set. Otherwise it waits on mBindLock
     * until onServiceConnected publishes it or five seconds pass; the loop recomputes the
     * remaining time after each wakeup. It never calls bindService itself, so it depends on the
     * bind made in onCreate, and it returns null on timeout or interrupt.
     */
    private IMiShareService ensureServiceBound() {
        IMiShareService instance = this.mService;
        if (instance != null) {
            return instance;
        }
        synchronized (this.mBindLock) {
            long deadline = System.currentTimeMillis() + ((long) (BIND_TIMEOUT_SECONDS * 1000));
            while (this.mService == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    this.mBindLock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (this.mService == null) {
                MiShareLogger.error(TAG, "Failed to bind MiShareService within timeout");
            }
            return this.mService;
        }
    }

    /**
     * Produces lines such as "3. Name (model) [tag]  → device_id: X", leaving out the model part
     * when it is empty and the tag when the device is not on the same account.
     */
    private String formatDeviceEntry(int index, RemoteDevice device) {
        String nickname;
        Bundle extras = device.getExtras();
        if (extras != null) {
            nickname = extras.getString("nickname", "Unknown");
        } else {
            nickname = "Unknown";
        }
        String model = "";
        if (extras != null) {
            model = extras.getString("model", "");
        }
        boolean sameAccount = false;
        if (extras != null) {
            sameAccount = extras.getBoolean("sameAccount", false);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(index).append(". ").append(nickname);
        if (!TextUtils.isEmpty(model)) {
            sb.append(" (").append(model).append(")");
        }
        if (sameAccount) {
            sb.append(" [同账号]");
        }
        sb.append("  → device_id: ").append(device.getDeviceId()).append("\n");
        return sb.toString();
    }

    /**
     * Treats both 0 and -1 as already off; any other status is set to 0.
     */
    private ToolResult handleSwitchOff(int currentStatus) {
        if (currentStatus == 0 || currentStatus == -1) {
            MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH_SKIP already=off");
            return ToolResult.success("互传开关已经是关闭状态，无需操作。");
        }
        return doSetSwitch(currentStatus, 0);
    }

    /**
     * Status 1 is left unchanged and the caller is asked to confirm moving to all, and status 2
     * needs nothing. Any other status, such as 0 or -1, is set to 2.
     */
    private ToolResult handleSwitchOn(int currentStatus) {
        String msg;
        switch (currentStatus) {
            case 1:
                MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH_ASK_UPGRADE");
                msg = "互传开关当前为「仅同账号可发现」模式（同小米账号设备可互传）。\n\n请询问用户是否要切换为「所有人可发现」模式？\n- 如果用户确认，请使用 switch_status=all 再次调用\n- 如果用户不需要，无需操作，当前模式已可以与同账号设备互传";
                break;
            case 2:
                MiShareLogger.info(TAG, "[AITest] event=TOGGLE_SWITCH_SKIP already=all");
                msg = "互传开关已经打开（所有人可发现），无需操作。";
                break;
            default:
                return doSetSwitch(currentStatus, 2);
        }
        return ToolResult.success(msg);
    }

    /**
     * Clears the cache first, so devices from an earlier scan never survive into this result.
     * Nothing counts discoverLatch down, so the wait always lasts the whole timeout unless the
     * thread is interrupted. If discover throws, the exception propagates and the cache stays
     * empty.
     */
    private void internalDiscover(IMiShareService service, int timeoutSeconds) throws RemoteException {
        this.mDiscoveredDevices.clear();
        final CountDownLatch discoverLatch = new CountDownLatch(1);
        IMiShareDiscoverCallback.Stub discoverCallback = new IMiShareDiscoverCallback.Stub() {
            @Override
            public void onDeviceUpdated(RemoteDevice device) {
                // Updates for a device id already in the cache replace the older entry.
                if (device != null && device.getDeviceId() != null) {
                    MiShareToolService.this.mDiscoveredDevices.put(device.getDeviceId(), device);
                    MiShareLogger.debug(MiShareToolService.TAG, "[AITest] event=DEVICE_DISCOVERED id=" + device.getDeviceId());
                }
            }

            @Override
            public void onDeviceLost(String deviceId) {
                if (deviceId != null) {
                    MiShareToolService.this.mDiscoveredDevices.remove(deviceId);
                    MiShareLogger.debug(MiShareToolService.TAG, "[AITest] event=DEVICE_LOST id=" + deviceId);
                }
            }
        };
        service.discover(discoverCallback);
        MiShareLogger.info(TAG, "[AITest] event=DISCOVER_START timeout=" + timeoutSeconds);
        try {
            discoverLatch.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs after an interrupt as well, because the interrupt is caught above.
        service.stopDiscover(discoverCallback);
        MiShareLogger.info(TAG, "[AITest] event=DISCOVER_STOP found=" + this.mDiscoveredDevices.size());
    }

    /**
     * Reads the volatile id once, so a concurrent clear in doSendFiles cannot turn into a null
     * dereference between the check and the compare.
     */
    private boolean isActiveTask(ShareTaskState taskState) {
        String activeTaskId;
        return taskState != null && (activeTaskId = this.mActiveTaskId) != null && activeTaskId.equals(taskState.getTaskId());
    }

    /**
     * Lowercases the model and nickname joined with a space and looks for "iphone", "ipad" or
     * "macbook", or for "mac" as a whole word. So "Tom's iPhone" and "Mac mini" match, but "macro"
     * does not, and the decision depends on the nickname as well as the model.
     */
    private boolean isAppleDevice(RemoteDevice device) {
        boolean isApple = false;
        Bundle extras = device.getExtras();
        if (extras == null) {
            return false;
        }
        String model = extras.getString("model", "");
        String nickname = extras.getString("nickname", "");
        String combined = (model + " " + nickname).toLowerCase();
        if (combined.contains("iphone") || combined.contains("ipad") || combined.contains("macbook") || combined.matches(".*\\bmac\\b.*")) {
            isApple = true;
        }
        return isApple;
    }

    /**
     * A failure to read the state counts as enabled, so buildNoDeviceHint only flags Bluetooth
     * when it is known to be off.
     */
    private boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = null;
            BluetoothManager btManager = (BluetoothManager) getSystemService("bluetooth");
            if (btManager != null) {
                adapter = btManager.getAdapter();
            }
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses the application context for the WiFi manager; as with Bluetooth, an exception counts as
     * enabled.
     */
    private boolean isWifiEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * is_pc is checked first, so a device that also has isPad set is reported as a pc.
     */
    private String mapDeviceType(Bundle extras) {
        if (extras.getBoolean("is_pc", false)) {
            return "pc";
        }
        if (extras.getBoolean("isPad", false)) {
            return "pad";
        }
        return "phone";
    }

    /**
     * Every message tells the caller not to retry automatically; codes other than 0, 1 and 2
     * include the raw number.
     */
    private String mapErrorMessage(int code) {
        switch (code) {
            case 0:
                return "连接目标设备失败，设备可能不在线或不在附近。请勿自动重试，需告知用户检查目标设备状态。注意：如果目标是 iPhone/iPad，对方需要安装「小米互联服务」App（非「小米互传」）";
            case 1:
                return "文件传输失败，可能原因：对方拒绝接收、连接中断或传输超时。请勿自动重试，需告知用户确认对方设备状态。注意：如果目标是 iPhone/iPad，对方需要安装「小米互联服务」App（非「小米互传」）";
            case 2:
                return "传输被取消。请勿自动重试，需告知用户传输已取消";
            default:
                return "传输失败（错误码: " + code + "）。请勿自动重试，需告知用户";
        }
    }

    /**
     * Sources 1 and 2 map to lyra_same, 3 and 4 to lyra_diff and 5 to union; anything else,
     * including the default of 0 from buildDeviceObj, maps to unknown.
     */
    private String mapProtocol(int discoverSource) {
        switch (discoverSource) {
            case 1:
            case 2:
                return "lyra_same";
            case 3:
            case 4:
                return "lyra_diff";
            case 5:
                return "union";
            default:
                return "unknown";
        }
    }

    /**
     * Any value outside 0 to 2, such as the -1 that handleSwitchOff treats as off, maps to the
     * unset name.
     */
    private String mapSwitchStatusName(int switchStatus) {
        switch (switchStatus) {
            case 0:
                return "关闭";
            case 1:
                return "仅同账号可发现";
            case 2:
                return "所有人可发现";
            default:
                return "未设置";
        }
    }

    /**
     * Removes any earlier listener first, so this service keeps at most one listener registered
     * with TaskManager. Only the success, failure and cancel callbacks act, each after
     * isActiveTask confirms the event belongs to the current send.
     */
    private void registerTaskListener() {
        removeTaskListenerIfNeeded();
        this.mTaskListener = new TaskManager.TaskListener() {
            @Override
            public void onTaskSuccess(ShareTaskState taskState) {
                if (MiShareToolService.this.isActiveTask(taskState)) {
                    MiShareToolService.this.mTaskSuccess = true;
                    MiShareToolService.this.mTaskResult = "成功";
                    MiShareToolService.this.countDownTaskLatch();
                }
            }

            @Override
            public void onTaskFailure(ShareTaskState taskState, int errorCode, boolean isRemote) {
                if (MiShareToolService.this.isActiveTask(taskState)) {
                    MiShareToolService.this.mTaskSuccess = false;
                    // The outcome text is stored before the latch is counted down, so doSendFiles
                    // reads it after its await returns.
                    MiShareToolService.this.mTaskResult = MiShareToolService.this.mapErrorMessage(errorCode);
                    MiShareToolService.this.countDownTaskLatch();
                }
            }

            @Override
            public void onTaskCancelled(ShareTaskState taskState) {
                if (MiShareToolService.this.isActiveTask(taskState)) {
                    MiShareToolService.this.mTaskSuccess = false;
                    MiShareToolService.this.mTaskResult = "对方设备拒绝接收或传输被取消。请勿自动重试，需告知用户对方已拒绝接收文件";
                    MiShareToolService.this.countDownTaskLatch();
                }
            }

            @Override
            public void onTaskWorking(ShareTaskState taskState) {
            }

            @Override
            public void onTaskProgressChanged(ShareTaskState taskState, long currentBytes, long totalBytes) {
            }

            @Override
            public void onTaskFileProcessSuccess(ShareTaskState taskState) {
            }

            @Override
            public void onCreateAdvanceChannel(ShareTaskState taskState) {
            }
        };
        TaskManager.getInstance().addListener(this.mTaskListener);
    }

    private void releaseOperation() {
        this.mOperationInProgress.set(false);
    }

    /**
     * Called both before registering and in the finally of doSendFiles and onDestroy, and it is a
     * no-op when nothing is registered.
     */
    private void removeTaskListenerIfNeeded() {
        if (this.mTaskListener != null) {
            TaskManager.getInstance().removeListener(this.mTaskListener);
            this.mTaskListener = null;
        }
    }

    /**
     * Uses whatever binder is current; if the service disconnected during the send, the stop call
     * is skipped, and a remote error is only logged, so cleanup in doSendFiles still continues.
     */
    private void stopSendDiscover(IMiShareDiscoverCallback discoverCallback) {
        if (discoverCallback == null) {
            return;
        }
        try {
            IMiShareService service = this.mService;
            if (service != null) {
                service.stopDiscover(discoverCallback);
                MiShareLogger.info(TAG, "[AITest] event=SEND_DISCOVER_STOP");
            }
        } catch (RemoteException e) {
            MiShareLogger.warnWithThrowable(TAG, "stopDiscover after send failed", e);
        }
    }

    private Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("content://") || path.startsWith("file://")) {
            return Uri.parse(path);
        }
        File file = new File(path);
        if (!file.exists()) {
            MiShareLogger.warn(TAG, "File not found: " + path);
            return null;
        }
        return Uri.fromFile(file);
    }

    @Override // com.miui.mishare.connectivity.ConnectionManager.ShareModule
    public boolean isBusy() {
        boolean busy = this.mOperationInProgress.get();
        MiShareLogger.debug(TAG, "isBusy: " + busy);
        return busy;
    }

    /**
     * Only discover_devices and send_files go through the agreement check; cancel and
     * toggle_switch skip it. The action is mapped to a command number and dispatched, and any
     * exception from a handler becomes an error that carries its message.
     */
    public ToolResult manageFileTransfer(String action, Integer timeout, String device_id, List<String> files,
            String task_id, String switch_status) {
        MiShareLogger.info("MiShareToolService", "[AITest] event=TOOL_CALLED action=" + action);
        String response;
        if (!TextUtils.isEmpty(action)) {
            try {
                // A non-null result from ensureCtaAgreed is the refusal or timeout error, which is
                // returned without running the action.
                if (("discover_devices".equals(action) || "send_files".equals(action)) && !SettingsUtils.isCtaAgreed(this)) {
                    ToolResult ctaResult = ensureCtaAgreed();
                    if (ctaResult != null) {
                        return ctaResult;
                    }
                }
                int command;
                switch (action) {
                    case "discover_devices":
                        command = 0;
                        break;
                    case "send_files":
                        command = 1;
                        break;
                    case "cancel":
                        command = 2;
                        break;
                    case "toggle_switch":
                        command = 3;
                        break;
                    default:
                        command = -1;
                        break;
                }
                switch (command) {
                    case 0:
                        return doDiscoverDevices(timeout);
                    case 1:
                        return doSendFiles(device_id, files);
                    case 2:
                        return doCancel(task_id);
                    case 3:
                        return doToggleSwitch(switch_status);
                    default:
                        return ToolResult.error("不支持的操作 '" + action + "'，可选值：discover_devices、send_files、cancel、toggle_switch");
                }
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable(TAG, "manageFileTransfer error", e);
                response = "操作失败: " + e.getMessage();
            }
        } else {
            response = "缺少 action 参数";
        }
        return ToolResult.error(response);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ShareDisableManager.getInstance().addModule(this);
        ShareDisableManager.getInstance().cancelDisable();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName((Context) this, MiShareService.class));
        this.mBindRequested = bindService(serviceIntent, this.mConnection, 1);
        MiShareLogger.debug(TAG, "MiShareToolService created, binding to MiShareService");
    }

    @Override
    public void onDestroy() {
        ShareDisableManager.getInstance().removeModule(this);
        if (this.mBindRequested) {
            // Unbinding does not trigger onServiceDisconnected, so mBound is cleared here
            // directly.
            unbindService(this.mConnection);
            this.mBindRequested = false;
            this.mBound = false;
        }
        removeTaskListenerIfNeeded();
        super.onDestroy();
        // Runs after this module has been removed, so the manager no longer sees this service when
        // it checks.
        ShareDisableManager.getInstance().checkShouldDisable();
        MiShareLogger.debug(TAG, "MiShareToolService destroyed");
    }

    @Override
    public boolean triggerModuleDisable() {
        return !this.mOperationInProgress.get();
    }
}
