/*
 * Runs a bound service that finds nearby devices over BLE and builds a link to one of them. The
 * link is a Wi-Fi P2P group, a hotspot, a websocket or a PC HTTP session, and transfer events from
 * it are relayed to remote callbacks. Binder calls are posted to the main-looper handler, where
 * they update the shared device table and become numbered messages for the nested
 * ConnectivityStateMachine. Local broadcasts from the transport layers arrive in deviceReceiver
 * and take the same path through sendDeviceMessage. The state machine owns currentDevice and moves
 * each connection from IdleState through connecting, preparing and ready states to
 * ConnectionLostState and ConnectionFinishState, then back to IdleState, with notifyStateChanged
 * reporting each step. onCreate builds the handler, managers and state machine that the other
 * paths use, and onDestroy tears them down.
 */
package com.miui.mishare.connectivity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.AdvertisingConfig;
import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.DiscoveryConfig;
import com.miui.mishare.FileTransferConfig;
import com.miui.mishare.IAdvertisingCallback;
import com.miui.mishare.IConnectionCallback;
import com.miui.mishare.IConnectivity;
import com.miui.mishare.IDiscoveryCallback;
import com.miui.mishare.IFileTransferCallback;
import com.miui.mishare.IThumbnailCallback2;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.Mission;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;
import com.miui.mishare.connectivity.pc.receive.PcReceiveOperator;
import com.miui.mishare.connectivity.pc.receive.ReceiveCallback;
import com.miui.mishare.connectivity.pc.send.SendCallback;
import com.miui.mishare.connectivity.pc.send.SendManager;
import com.miui.mishare.file.FileInfo;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.synergy.MiuiSynergySdk;

import ble.BleConnectionManager;
import app.mishare.util.DrariRoCastHelper;
import wifi.share.WifiApConfig;
import wifi.share.WifiShareManager;
import app.devices.DeviceModelNames;
import wifi.p2p.P2pChannelUtils;
import wifi.p2p.P2pConnection;
import dalnoto.HotspotConfig;
import dalnoto.HttpServer;
import dalnoto.DalnoToManager;
import mishare.transfer.ShareHelper;
import stats.StatTracker;
import com.android.internal.util.IState;
import com.android.internal.util.State;
import app.status.GlobalStatusManager;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import app.util2.SdkCompatUtils;
import app.util2.WakeLockUtil;
import filetransfer.server.WebSocketManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ConnectivityService extends Service {
    private static final String TAG = "ConnectivityService";
    /**
     * Each public IConnectivity method only logs and posts its work to mainHandler, so the binder
     * thread returns at once and the private handle methods run one after another on the main
     * looper in arrival order. The handle methods are thin: each forwards to one outer method of
     * the service, which does the checks and sends the state-machine message. Results therefore
     * reach callers only through the callback objects they passed in, never through a return
     * value.
     */
    private final IBinder binder = new IConnectivity.Stub() {
        // The wake lock is taken after the start attempt whatever its outcome, with a limit of
        // 600000 ms (ten minutes) passed to WakeLockUtil; handleStopAdvertising releases it, so
        // starts and stops are expected to come in pairs from the client.
        private void handleStartAdvertising(AdvertisingConfig config, IAdvertisingCallback callback) {
            startAdvertisingInternal(config, callback);
            WakeLockUtil.acquire(ConnectivityService.this, 600000L);
        }

        @Override
        public void startAdvertising(AdvertisingConfig config, IAdvertisingCallback callback) {
            MiShareLogger.debug(TAG, "startAdvertising");
            mainHandler.post(() -> handleStartAdvertising(config, callback));
        }

        private void handleStopAdvertising(IAdvertisingCallback callback) {
            stopAdvertisingInternal(callback);
            WakeLockUtil.release();
        }

        @Override
        public void stopAdvertising(IAdvertisingCallback callback) {
            MiShareLogger.debug(TAG, "stopAdvertising");
            mainHandler.post(() -> handleStopAdvertising(callback));
        }

        @Override
        public void cleanUp() {
            MiShareLogger.debug(TAG, "cleanUp");
            // cleanUp disconnects rather than stopping advertising or discovery: handleCleanUp
            // sends message 19 for every key in devices, the empty id included, and each state
            // decides what 19 means for it.
            mainHandler.post(() -> handleCleanUp());
        }

        @Override
        public void startDiscovery(DiscoveryConfig config, IDiscoveryCallback callback) {
            MiShareLogger.debug(TAG, "startDiscovery");
            mainHandler.post(() -> handleStartDiscovery(config, callback));
        }

        private void handleStartDiscovery(DiscoveryConfig config, IDiscoveryCallback callback) {
            startDiscoveryInternal(config, callback);
        }

        @Override
        public void stopDiscovery(IDiscoveryCallback callback) {
            MiShareLogger.debug(TAG, "stopDiscovery");
            mainHandler.post(() -> handleStopDiscovery(callback));
        }

        private void handleStopDiscovery(IDiscoveryCallback callback) {
            stopDiscoveryInternal(callback);
        }

        private void handleCleanUp() {
            disconnectAllDevices();
        }

        @Override
        public void connect(String deviceId, ConnectionConfig config, IConnectionCallback callback) {
            MiShareLogger.debug(TAG, "connect");
            mainHandler.post(() -> handleConnect(deviceId, config, callback));
        }

        // Passes false for skipCheckMediaProjecting, so a binder connect is refused with failure
        // 10 while mirroring is working, unless globalDeviceManager.isMirrorAdvConnect says the
        // device can use that path.
        private void handleConnect(String deviceId, ConnectionConfig config, IConnectionCallback callback) {
            connectInternal(deviceId, config, callback, false);
        }

        // Accepting differs from connect: connectDevice runs none of connectInternal's checks and
        // picks the next message from the main network type already stored on the device by an
        // earlier broadcast.
        private void handleAcceptConnection(String deviceId, IConnectionCallback callback) {
            connectDevice(deviceId, callback);
        }

        @Override
        public void acceptConnection(String deviceId, IConnectionCallback callback) {
            MiShareLogger.debug(TAG, "acceptConnection");
            mainHandler.post(() -> handleAcceptConnection(deviceId, callback));
        }

        private void handleDisconnect(String deviceId) {
            disconnectDevice(deviceId);
        }

        @Override
        public void disconnect(String deviceId) {
            MiShareLogger.debug(TAG, "disconnect");
            mainHandler.post(() -> handleDisconnect(deviceId));
        }

        private void handleAuthorize(String deviceId) {
            authorizeDevice(deviceId);
        }

        @Override
        public void authorize(String deviceId) {
            MiShareLogger.debug(TAG, "authorize");
            mainHandler.post(() -> handleAuthorize(deviceId));
        }

        private void handleSendFile(String deviceId, String taskId, IFileTransferCallback callback, FileTransferConfig config) {
            startFileSend(deviceId, taskId, callback, config);
        }

        @Override
        public void sendFile(String deviceId, String taskId, IFileTransferCallback callback, FileTransferConfig config) {
            MiShareLogger.debug(TAG, "sendFile");
            mainHandler.post(() -> handleSendFile(deviceId, taskId, callback, config));
        }

        private void handleReceiveFile(String deviceId, String taskId, int flags, IFileTransferCallback callback) {
            acceptFileTransfer(deviceId, taskId, flags, callback);
        }

        @Override
        public void receiveFile(String deviceId, String taskId, int flags, IFileTransferCallback callback) {
            MiShareLogger.debug(TAG, "receiveFile");
            mainHandler.post(() -> handleReceiveFile(deviceId, taskId, flags, callback));
        }

        private void handleCancel(String deviceId, String taskId) {
            cancelFileTransfer(deviceId, taskId);
        }

        @Override
        public void cancel(String deviceId, String taskId) {
            MiShareLogger.debug(TAG, "cancel");
            mainHandler.post(() -> handleCancel(deviceId, taskId));
        }

        // Thumbnail requests are handed on twice: first to mainHandler here, then through
        // requestThumbnail to the state machine's post, where websocketManager answers the
        // callback.
        private void handleGetThumbnail(String deviceId, IThumbnailCallback2 callback) {
            requestThumbnail(deviceId, callback);
        }

        @Override
        public void getThumbnail(String deviceId, IThumbnailCallback2 callback) {
            MiShareLogger.debug(TAG, "getThumbnail " + deviceId);
            mainHandler.post(() -> handleGetThumbnail(deviceId, callback));
        }
    };
    /**
     * Main-looper handler created in onCreate. Binder work is posted to it, and it also receives
     * what-0 messages carrying a device id, which refreshDeviceTimeout and IdleState.enter send to
     * expire devices.
     */
    private Handler mainHandler;
    /**
     * Watches the screen_project_in_screening secure setting; registered in onCreate and
     * unregistered in onDestroy, and each change reruns updateWifiState.
     */
    private ContentObserver screenObserver;
    /**
     * When a registered client process dies, RemoteCallbackList calls onCallbackDied, and the
     * entry is stopped as if the client had called stopAdvertising: its config is removed and BLE
     * advertising stops once no other config of the same type remains.
     */
    private final RemoteCallbackList<IAdvertisingCallback> advertisingCallbacks = new RemoteCallbackList<IAdvertisingCallback>() {
        @Override
        public void onCallbackDied(IAdvertisingCallback iAdvertisingCallback) {
            handleDeath(iAdvertisingCallback);
        }

        public void handleDeath(IAdvertisingCallback iAdvertisingCallback) {
            stopAdvertisingInternal(iAdvertisingCallback);
        }
    };
    /**
     * Advertising config per callback, keyed by the callback object itself; a second start with a
     * callback already present fails with code 2, and stopAdvertisingInternal removes by the same
     * object.
     */
    private final HashMap<IAdvertisingCallback, AdvertisingConfig> advertisingConfigs = new HashMap<>();
    /**
     * Death of a discovery client runs stopDiscoveryInternal, which may stop the BLE scan and
     * prune idle devices from the table when it was the last client of its type.
     */
    private final RemoteCallbackList<IDiscoveryCallback> discoveryCallbacks = new RemoteCallbackList<IDiscoveryCallback>() {
        @Override
        public void onCallbackDied(IDiscoveryCallback iDiscoveryCallback) {
            handleDeath(iDiscoveryCallback);
        }

        public void handleDeath(IDiscoveryCallback iDiscoveryCallback) {
            stopDiscoveryInternal(iDiscoveryCallback);
        }
    };
    /**
     * Keyed by callback.asBinder() rather than by the callback object, so every lookup and removal
     * in startDiscoveryInternal and stopDiscoveryInternal goes through asBinder.
     */
    private final HashMap<IBinder, DiscoveryConfig> discoveryConfigs = new HashMap<>();
    /**
     * Task id to the wrapper from cleanupWrapper. getFileCallback hands these wrappers to the PC
     * send and receive listeners, so reporting onCompleted or onCancelled through them also
     * removes the entry and the mission.
     */
    private final HashMap<String, IFileTransferCallback> fileCallbacks = new HashMap<>();
    /**
     * The device the state machine is working with. IdleState sets it when a connection starts,
     * IdleState.enter reports state 0 to it and clears it, and onDeviceLost keeps it from expiring
     * while it is set.
     */
    private Device currentDevice;
    /**
     * Set by onDestroy and cleared in onCreate; startDiscoveryInternal, connectInternal and
     * updateGlobalDevice return early once it is true.
     */
    private boolean destroyed;
    /**
     * Keeps the caller's original transfer callbacks registered, while fileCallbacks keeps the
     * wrappers; the wrapper unregisters the original when the task completes or is cancelled.
     */
    private final RemoteCallbackList<IFileTransferCallback> fileCallbackList = new RemoteCallbackList<>();
    /**
     * True while a type-1 discovery keeps the BLE scan running. The connecting states read it to
     * decide whether to restart scanning after a BLE attempt, and notifyStateChanged drops a
     * finished device from the table only when it is false.
     */
    private boolean discovering;
    /**
     * Device table keyed by id. The entry under the empty id is put in onCreate; it collects
     * values from broadcasts not tied to a remote id, such as the own P2P address and group
     * frequency, and lets messages addressed to "" pass the check in dispatchDeviceMessage.
     */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /**
     * Expiry deadline per device in SystemClock.uptimeMillis units; only the latest value counts,
     * because mainHandler compares the stored value with the clock when each expiry message
     * arrives.
     */
    private final Map<String, Long> timeouts = new ConcurrentHashMap<>();
    /**
     * Transfer missions by task id. Entries come from startFileSend, FILE_RECEIVED and
     * PcReceiverPendingState, and leave on completion, cancel, rejection, timeout or disconnect in
     * the PC states.
     */
    private final Map<String, Mission> missions = Collections.synchronizedMap(new HashMap<>());
    /**
     * PC task info per device id, written by the PC mission broadcast and by PcWifiApJudgingState.
     * The PC states read it for the task id, channel, network name and password and whether the
     * peer supports 2.0; IdleState drops it for hotspot-guided devices and onDestroy clears it.
     */
    private final Map<String, WifiApTaskInfo> wifiApTasks = new ConcurrentHashMap<>();
    /**
     * Created in onCreate only when the android.hardware.bluetooth_le feature is present, and
     * destroyed and nulled in onDestroy; several callers test it for null first.
     */
    private BleConnectionManager bleManager;
    /**
     * Created only with the android.hardware.wifi feature; it both hosts a hotspot and joins one,
     * reporting back through hostApCallback and guestApCallback.
     */
    private WifiShareManager wifiHotspotManager;
    /**
     * Created only with the android.hardware.wifi.direct feature; when it is null, type-2
     * advertising and discovery fail with code 1.
     */
    private P2pConnection p2pManager;
    /**
     * HTTP server used when sending to a PC: started in PcHttpServerPreparingState and stopped
     * when PcHttpServerReadyState exits or in ConnectionLostState's 3145742 step.
     */
    private DalnoToManager httpServerManager;
    /**
     * Created in ConnectivityStateMachine.onInit and stopped and nulled in onQuitting.
     */
    private WebSocketManager websocketManager;
    private ConnectivityStateMachine stateMachine;
    /**
     * Assigned in onInit and set to null in onQuitting; volatile makes those writes visible to the
     * receiver, binder and fetch-callback paths that read it.
     */
    private volatile GlobalDeviceManager globalDeviceManager;
    /**
     * Turns local broadcasts from the BLE, P2P, websocket and PC layers into device-table updates
     * and numbered state-machine messages. The message value for each action is fixed here, so
     * changing one means changing the states that handle it as well. LocalBroadcastManager
     * delivers on the main thread, the same thread that runs the posted binder work.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // The failing peer is found by P2P address alone: the query bundle holds only
                // p2p_ad, so findDeviceByExtras returns the first device whose p2p_ad extra equals
                // it, and nothing is sent when no device matches.
                case "ConnectivityService.WIFI_P2P_CONNECT_FAILURE": {
                    Bundle bundle = new Bundle();
                    bundle.putString("p2p_ad", intent.getStringExtra("p2p_ad"));
                    Device device = findDeviceByExtras(bundle);
                    if (device != null) {
                        sendDeviceMessage(device.deviceId, 2097161);
                    }
                    return;
                }
                // Unlike the P2P cases, the device id comes straight from the di extra, and
                // dispatchDeviceMessage drops the message when that id is not in devices.
                case "ConnectivityService.BLE_READ_DEVICE_STATUS_FAILURE":
                    sendDeviceMessage(intent.getStringExtra("di"), 1048585);
                    return;
                // Prefers the address in the wpd parcel and looks the device up by it; only when
                // the parcel is absent does it fall back to the di extra, and an address with no
                // matching device sends nothing.
                case "ConnectivityService.WIFI_P2P_CONNECTION_LOST": {
                    WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent.getParcelableExtra("wpd");
                    if (wifiP2pDevice != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("p2p_ad", wifiP2pDevice.deviceAddress);
                        Device device = findDeviceByExtras(bundle);
                        if (device != null) {
                            sendDeviceMessage(device.deviceId, 2097164);
                        }
                        return;
                    }
                    sendDeviceMessage(intent.getStringExtra("di"), 2097164);
                    return;
                }
                // Websocket server start results go to the empty id. DefaultState defers 12 and 13
                // until a state that acts on them, such as WifiP2pPreparingState or IdleState, is
                // current.
                case "ConnectivityService.WS_START_SERVER_FAILURE":
                    sendDeviceMessage("", 13);
                    return;
                case "ConnectivityService.WIFI_P2P_REMOVE_GROUP_SUCCESS":
                    sendDeviceMessage("", 2097157);
                    return;
                // Only while IdleState is current does this refresh the network state sent to
                // bleManager; the current state is compared by identity with idleState.
                case "ConnectivityService.NFC_SHARE_STATE_CHANGED":
                    MiShareLogger.debug(TAG, "receive action ACTION_NFC_SHARE_STATE_CHANGED, currentState:"
                            + stateMachine.getCurrentState());
                    if (stateMachine.getCurrentState() == stateMachine.idleState) {
                        updateWifiState();
                    }
                    return;
                case "ConnectivityService.BLE_WRITE_P2P_INFO_FAILURE":
                    sendDeviceMessage(intent.getStringExtra("di"), 1048588);
                    return;
                // A PC announcing a task over BLE. A task already in missions, keyed by the
                // decimal string of its task id, is ignored, so a repeated announcement does not
                // restart the flow.
                case "ConnectivityService.ACTION_PC_BLE_RECEIVE_SENDER_MISSION": {
                    WifiApTaskInfo pcWifiApTaskInfo = (WifiApTaskInfo) intent.getParcelableExtra("pc_task_info");
                    MiShareLogger.debug(TAG, "ACTION_PC_BLE_RECEIVE_SENDER_MISSION,taskId:" + pcWifiApTaskInfo.getTaskId());
                    if (missions.get(Integer.toString(pcWifiApTaskInfo.getTaskId())) != null) {
                        return;
                    }
                    String deviceId = pcWifiApTaskInfo.getRemoteDeviceIdStr();
                    Device device = devices.get(deviceId);
                    Bundle extras = new Bundle();
                    String deviceName = pcWifiApTaskInfo.getDeviceName();
                    boolean hasNickNameMore = !pcWifiApTaskInfo.isNameUnbroken();
                    // A longer stored nickname wins: with a 10-character name stored and a
                    // 5-character one received, the stored name and its has-more flag are kept. An
                    // equal length also keeps the stored name; a longer incoming name replaces it,
                    // with hasNickNameMore taken from isNameUnbroken.
                    if (device != null) {
                        String storedNickname = device.extras.getString("nickname");
                        if (!TextUtils.isEmpty(storedNickname) && deviceName.length() <= storedNickname.length()) {
                            hasNickNameMore = device.extras.getBoolean("nickname_has_more");
                            deviceName = storedNickname;
                        }
                    }
                    // The chosen name is written back into the task info, so later readers of
                    // wifiApTasks and the device entry see the same name.
                    pcWifiApTaskInfo.setDeviceName(deviceName, hasNickNameMore);
                    extras.putBoolean("nickname_has_more", hasNickNameMore);
                    extras.putString("nickname", deviceName);
                    extras.putInt("sgnt", 2);
                    extras.putBoolean("support_2.0", pcWifiApTaskInfo.isSupport2_0());
                    // addOrUpdateDevice creates the device when absent and restarts its 10 second
                    // expiry before the task is stored under the same id.
                    addOrUpdateDevice(deviceId, extras);
                    wifiApTasks.put(deviceId, pcWifiApTaskInfo);
                    device = devices.get(deviceId);
                    if (device != null) {
                        // The config is set directly to guiding and main network type 2 with
                        // protocol type 3, so a later acceptConnection sends 3145729 and the
                        // receiver lands in PcReceiverPendingState; advertisers are then told a
                        // device is connecting.
                        device.config = new ConnectionConfig.Builder().setGuidingNetworkType(2).setMainNetworkType(2).setProtocolType(3).build();
                        notifyDeviceConnecting(device);
                    }
                    return;
                }
                case "ConnectivityService.WIFI_P2P_REMOVE_GROUP_FAILURE":
                    sendDeviceMessage("", 2097158);
                    return;
                case "ConnectivityService.BLE_READ_DEVICE_REQUEST":
                    sendDeviceMessage("", 1048583);
                    return;
                // Forwarded as 3145736 with all intent extras as message data, but only when a
                // task id is present; PcReceiverPendingState, PcWifiApGuestPreparingState and
                // PcHttpClientReadyState read the id back from the ti key.
                case "ConnectivityService.ACTION_PC_BLE_SENDER_CANCEL_MISSION": {
                    String taskId = intent.getStringExtra("ti");
                    String deviceId = intent.getStringExtra("di");
                    if (!TextUtils.isEmpty(taskId)) {
                        sendDeviceMessageWithData(deviceId, 3145736, intent.getExtras());
                    }
                    return;
                }
                // A ds value of 2 removes a known device at once through onDeviceLost; any other
                // value refreshes its expiry and updates s, then rebuilds the full extras, so an
                // unknown device is added. A missing ds defaults to -1, which counts as not 2.
                case "ConnectivityService.ACTION_PC_BLE_UPDATE_DEVICE": {
                    DiscoverDeviceInfo deviceInfo = (DiscoverDeviceInfo) intent.getParcelableExtra("ddi");
                    int deviceState = intent.getIntExtra("ds", -1);
                    String deviceId = deviceInfo.getDeviceId();
                    Device device = devices.get(deviceId);
                    if (device != null) {
                        if (deviceState == 2) {
                            onDeviceLost(deviceId);
                        } else {
                            refreshDeviceTimeout(deviceId);
                            if (device.extras.getInt("s", -1) != deviceState) {
                                device.extras.putInt("s", deviceState);
                            }
                        }
                    }
                    if (deviceState != 2) {
                        Bundle extras = new Bundle();
                        extras.putString("ble_ad", deviceInfo.getMacAddress());
                        extras.putString("nickname", deviceInfo.getNickName());
                        extras.putBoolean("nickname_has_more", deviceInfo.getNickNameHasMore());
                        extras.putInt("rssi", deviceInfo.getRssi());
                        extras.putInt("sgnt", 2);
                        extras.putBoolean("ap_5g", deviceInfo.isSupport5gBand());
                        extras.putBoolean("support_2.0", deviceInfo.isSupport2_0());
                        extras.putInt("s", deviceState);
                        // Global-device lookups for these entries use
                        // MiShareUtils.swapHalves(deviceId), the same transform updateGlobalDevice
                        // applies to hotspot-guided devices, while BLE_DEVICE_FOUND with discover
                        // type 1 looks up the raw id.
                        extras.putBoolean("global_device", globalDeviceManager.isDeviceFresh(MiShareUtils.swapHalves(deviceId)));
                        extras.putInt("verdor_id", deviceInfo.getVendorId());
                        extras.putBoolean("turbo_mode", deviceInfo.isTurboModeEnabled());
                        extras.putBoolean("key_support_lyra_scan", deviceInfo.isSupportLyraScan());
                        extras.putBoolean("key_support_lyra_networking", deviceInfo.isSupportLyraNetWorking());
                        addOrUpdateDevice(deviceId, extras);
                    }
                    return;
                }
                // Handled by BleConnectingState, where an event for currentDevice moves the 12000
                // ms BLE deadline forward; the other states absorb it.
                case "ConnectivityService.BLE_CONNECTING":
                    sendDeviceMessage(intent.getStringExtra("di"), 1048593);
                    return;
                // The group frequency is stored on the empty-id entry, not on a peer, before
                // 2097154 tells DefaultState the group exists and the websocket server can start.
                case "ConnectivityService.WIFI_P2P_CREATE_GROUP_SUCCESS": {
                    Bundle extras = new Bundle();
                    extras.putInt("p2p_freq", intent.getIntExtra("p2p_freq", -1));
                    addOrUpdateDevice("", extras);
                    sendDeviceMessage("", 2097154);
                    return;
                }
                case "ConnectivityService.WS_CONNECT_SUCCESS":
                    sendDeviceMessage(intent.getStringExtra("di"), 15);
                    return;
                case "ConnectivityService.WS_RECEIVE_CONNECTION":
                    sendDeviceMessage(intent.getStringExtra("di"), 17);
                    return;
                // The config is stored first, and both calls create the device when needed, so
                // IdleState's 1048589 handler finds a device whose config and P2P credentials are
                // already in place.
                case "ConnectivityService.BLE_RECEIVE_P2P_INFO": {
                    String deviceId = intent.getStringExtra("di");
                    P2pInfo p2pinfo = (P2pInfo) intent.getParcelableExtra("pi");
                    Bundle extras = new Bundle();
                    extras.putString("ssid", p2pinfo.getSsid());
                    extras.putString("psk", p2pinfo.getPassword());
                    extras.putString("p2p_ad", p2pinfo.getMacAddress());
                    extras.putInt("p2p_freq", p2pinfo.getFrequency());
                    extras.putInt("p", p2pinfo.getPort());
                    extras.putInt("transfer_mode", p2pinfo.getTransferMode());
                    addOrUpdateDeviceConnectionConfig(deviceId, p2pinfo.getConnectionConfig());
                    addOrUpdateDevice(deviceId, extras);
                    sendDeviceMessage(deviceId, 1048589);
                    return;
                }
                // pending marks a live BLE link: ConnectionFinishState waits for
                // BLE_CONNECTION_LOST before going idle when it is true, and the connection-lost
                // case below clears it.
                case "ConnectivityService.BLE_CONNECT_SUCCESS": {
                    String deviceId = intent.getStringExtra("di");
                    Device device = devices.get(deviceId);
                    if (device != null) {
                        device.pending = true;
                    }
                    sendDeviceMessage(deviceId, 1048578);
                    return;
                }
                // The pc_agree boolean picks 3145733 for accept and 3145732 for reject; the whole
                // extras bundle travels as message data, so the PC states can read ti, r, sih, n
                // and c from it.
                case "ConnectivityService.ACTION_PC_BLE_RECEIVER_RESPONSE": {
                    String taskId = intent.getStringExtra("ti");
                    String deviceId = intent.getStringExtra("di");
                    boolean agree = intent.getBooleanExtra("pc_agree", false);
                    if (!TextUtils.isEmpty(taskId)) {
                        sendDeviceMessageWithData(deviceId, agree ? 3145733 : 3145732, intent.getExtras());
                    }
                    return;
                }
                case "ConnectivityService.WIFI_P2P_CREATE_GROUP_FAILURE":
                    sendDeviceMessage("", 2097155);
                    return;
                case "ConnectivityService.WS_CONNECT_FAILURE":
                    sendDeviceMessage(intent.getStringExtra("di"), 16);
                    return;
                case "ConnectivityService.WS_CONNECTION_LOST":
                    sendDeviceMessage(intent.getStringExtra("di"), 18);
                    return;
                // When no device carries the connected address, the message is still delivered
                // with a fixed id string and the device check off, so states that act on 2097160
                // without comparing msg.obj, such as WifiP2pPreparingState and
                // PcWifiApGuestPreparingState, still move on.
                case "ConnectivityService.WIFI_P2P_CONNECT_SUCCESS": {
                    WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent.getParcelableExtra("wpd");
                    Bundle bundle = new Bundle();
                    bundle.putString("p2p_ad", wifiP2pDevice.deviceAddress);
                    Device device = findDeviceByExtras(bundle);
                    if (device != null) {
                        sendDeviceMessage(device.deviceId, 2097160);
                        return;
                    }
                    MiShareLogger.warn(TAG, "p2p device not found, ignore.");
                    dispatchDeviceMessage("DEVICE_ID_PLACE_HOLDER", 2097160, null, false);
                    return;
                }
                // Stores the peer's P2P address, state s, busyReason and key before sending
                // 1048584, so BleConnectedState can read s and busyReason from
                // currentDevice.extras when it handles the message.
                case "ConnectivityService.BLE_READ_DEVICE_STATUS_SUCCESS": {
                    Bundle bundle = new Bundle();
                    DeviceStatus deviceStatus = (DeviceStatus) intent.getParcelableExtra("ds");
                    bundle.putString("p2p_ad", deviceStatus.p2pMacAddress);
                    bundle.putInt("s", deviceStatus.state);
                    bundle.putInt("busyReason", deviceStatus.busyReason);
                    bundle.putString("key", deviceStatus.publicKey);
                    addOrUpdateDevice(intent.getStringExtra("di"), bundle);
                    sendDeviceMessage(intent.getStringExtra("di"), 1048584);
                    return;
                }
                // The discover type selects which extras are written: 1 adds manufacturer, model,
                // pad and global-device fields; 2 adds the hotspot fields and resets s to 0; any
                // other type stores only the shared fields and skips turbo_mode.
                case "ConnectivityService.BLE_DEVICE_FOUND": {
                    DiscoverDeviceInfo discoverDeviceInfo = (DiscoverDeviceInfo) intent.getParcelableExtra("ddi");
                    String deviceId = discoverDeviceInfo.getDeviceId();
                    Bundle extras = new Bundle();
                    extras.putString("ble_ad", discoverDeviceInfo.getMacAddress());
                    extras.putString("nickname", discoverDeviceInfo.getNickName());
                    extras.putBoolean("nickname_has_more", discoverDeviceInfo.getNickNameHasMore());
                    extras.putInt("rssi", discoverDeviceInfo.getRssi());
                    extras.putLong("device_account", discoverDeviceInfo.getAccount());
                    extras.putBoolean("key_support_lyra_scan", discoverDeviceInfo.isSupportLyraScan());
                    extras.putBoolean("key_support_lyra_networking", discoverDeviceInfo.isSupportLyraNetWorking());
                    int discoverType = discoverDeviceInfo.getDiscoverType();
                    if (discoverType == 1) {
                        extras.putInt("sgnt", 1);
                        extras.putInt("mc", discoverDeviceInfo.getManufactureCodeUnsigned());
                        extras.putInt("dc", discoverDeviceInfo.getDeviceCode());
                        extras.putBoolean("5g", discoverDeviceInfo.isSupport5gBand());
                        // Both names come from DeviceModelNames, using the unsigned manufacturer
                        // code and, for the model, the device code as well.
                        extras.putString("manufacture", DeviceModelNames.getManufacturerName(context, discoverDeviceInfo.getManufactureCodeUnsigned()));
                        extras.putString("model", DeviceModelNames.getPhoneModelName(context, discoverDeviceInfo.getManufactureCodeUnsigned(), discoverDeviceInfo.getDeviceCode()));
                        extras.putBoolean("isPad", discoverDeviceInfo.isPad());
                        extras.putBoolean("global_device", globalDeviceManager.isDeviceFresh(deviceId));
                    } else if (discoverType == 2) {
                        extras.putInt("sgnt", 2);
                        extras.putBoolean("ap_5g", discoverDeviceInfo.isSupport5gBand());
                        extras.putBoolean("support_2.0", discoverDeviceInfo.isSupport2_0());
                        extras.putInt("s", 0);
                    } else {
                        addOrUpdateDevice(deviceId, extras);
                        return;
                    }
                    extras.putBoolean("turbo_mode", discoverDeviceInfo.isTurboModeEnabled());
                    addOrUpdateDevice(deviceId, extras);
                    return;
                }
                // The mission is removed before notifying; notifyFileCancelled only logs when the
                // device or its connection callback is missing, passing the r extra, default 0, as
                // the code.
                case "ConnectivityService.FILE_CANCELLED": {
                    String taskId = intent.getStringExtra("ti");
                    missions.remove(taskId);
                    notifyFileCancelled(devices.get(intent.getStringExtra("di")), taskId, intent.getIntExtra("r", 0));
                    return;
                }
                case "ConnectivityService.WS_START_SERVER_SUCCESS":
                    sendDeviceMessage("", 12);
                    return;
                case "ConnectivityService.BLE_CONNECT_FAILURE":
                    sendDeviceMessage(intent.getStringExtra("di"), 1048579);
                    return;
                // The mission is stored under its taskId before the client hears of it, so a later
                // receiveFile call passes acceptFileTransfer's missions check; nickname_has_more
                // is forced to false for this sender.
                case "ConnectivityService.FILE_RECEIVED": {
                    Mission mission = (Mission) intent.getParcelableExtra("m");
                    missions.put(mission.taskId, mission);
                    String deviceId = intent.getStringExtra("di");
                    Bundle extras = new Bundle();
                    extras.putString("nickname", intent.getStringExtra("nickname"));
                    extras.putBoolean("nickname_has_more", false);
                    addOrUpdateDevice(deviceId, extras);
                    FileLogger.write("RECV:\tWS receive file");
                    notifyFileReceived(devices.get(deviceId), mission);
                    return;
                }
                // Clearing pending lets ConnectionFinishState go straight to idle next time;
                // 1048592 moves BleConnectedState, ConnectionReleaseState and
                // ConnectionFinishState to idle, while other states defer or absorb it.
                case "ConnectivityService.BLE_CONNECTION_LOST": {
                    String deviceId = intent.getStringExtra("di");
                    Device device = devices.get(deviceId);
                    if (device != null) {
                        device.pending = false;
                    }
                    sendDeviceMessage(deviceId, 1048592);
                    return;
                }
                // A missing wpd clears the address: null is stored on the empty-id entry and
                // passed to bleManager.setP2pMacAddress.
                case "ConnectivityService.WIFI_P2P_MY_DEVICE_CHANGED": {
                    WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent.getParcelableExtra("wpd");
                    String p2pMacAddress;
                    if (wifiP2pDevice == null) {
                        p2pMacAddress = null;
                    } else {
                        p2pMacAddress = wifiP2pDevice.deviceAddress;
                    }
                    Bundle extras = new Bundle();
                    extras.putString("p2p_ad", p2pMacAddress);
                    addOrUpdateDevice("", extras);
                    bleManager.setP2pMacAddress(p2pMacAddress);
                    return;
                }
                case "ConnectivityService.BLE_WRITE_P2P_INFO_SUCCESS":
                    sendDeviceMessage(intent.getStringExtra("di"), 1048587);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * On each mirror-state or hotspot-state broadcast, recomputes the three values passed to
     * bleManager.updateNetworkState. It is registered exported so broadcasts sent from outside the
     * app reach it.
     */
    private final BroadcastReceiver mirrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // piggybackType starts at 2 when Wi-Fi is connected and at 0 otherwise; the two
            // branches below may override it.
            int piggybackType = NetworkUtils.isWifiConnected(context) ? 2 : 0;
            if ("miui.intent.action.MIRROR_STATE_CHANGED".equals(action)) {
                boolean statusConnected = intent.getBooleanExtra("connect_state", false);
                int statusHostType = intent.getIntExtra("connect_type", 2);
                // A connected mirror whose connect_type has bit 2 set gives 1 and overrides the
                // Wi-Fi value: connect_type 3 has 3 & 2 = 2, so 1; connect_type 1 leaves the start
                // value. A missing connect_type defaults to 2, which has the bit.
                if (statusConnected && (statusHostType & 2) > 0) {
                    piggybackType = 1;
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int wifiApState = intent.getIntExtra("wifi_state", 0);
                // An enabling or enabled hotspot gives 2.
                if (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED || wifiApState == WifiManager.WIFI_AP_STATE_ENABLING) {
                    piggybackType = 2;
                }
            }
            if (bleManager != null) {
                // The extra network is wanted when any piggyback type was found, when the state
                // machine is not idle, or when screen projection is running.
                boolean needExtraHotspotNetwork = piggybackType > 0 || !stateMachine.isIdle() || DrariRoCastHelper.isScreenProjecting(ConnectivityService.this);
                TransferState hotspotTransferState = TransferState.IDLE;
                // The direction comes from the state machine's sending flag only while it is busy;
                // when idle, IDLE is sent.
                if (!stateMachine.isIdle()) {
                    hotspotTransferState = stateMachine.sending ? TransferState.SENDING : TransferState.RECEIVING;
                }
                bleManager.updateNetworkState(needExtraHotspotNetwork, piggybackType, hotspotTransferState);
            }
        }
    };
    /**
     * Found, lost and update events all trigger a full synchronous re-fetch through updateDevices
     * rather than a change for one device.
     */
    private final MiuiSynergySdk.IRemoteDeviceListener synergyListener = new MiuiSynergySdk.IRemoteDeviceListener() {
        @Override
        public void onFound(String deviceId) {
            MiShareLogger.debug(ConnectivityService.TAG, "onFound");
            updateDevices();
        }

        @Override
        public void onLost(String deviceId) {
            MiShareLogger.debug(ConnectivityService.TAG, "onLost");
            updateDevices();
        }

        @Override
        public void onUpdate(String deviceId) {
            MiShareLogger.debug(ConnectivityService.TAG, "onUpdate");
            updateDevices();
        }

        @Override
        public boolean enableHistoryListener() {
            return true;
        }
    };
    /**
     * Reports from joining a PC's hotspot. Success and failure only matter while
     * PcWifiApGuestPreparingState is current; a disconnect sends 3145751 in any state, which
     * IdleState absorbs and PcHttpClientReadyState treats as a lost link.
     */
    WifiShareManager.GuestListener guestApCallback = new WifiShareManager.GuestListener() {
        @Override
        public void onConnectSuccess() {
            MiShareLogger.debug(ConnectivityService.TAG, "GuestApCallback onConnectSuccess");
            if (stateMachine.getCurrentState() == stateMachine.pcWifiApGuestPreparingState) {
                sendGlobalMessage(3145749);
            }
        }

        @Override
        public void onConnectFail() {
            MiShareLogger.debug(ConnectivityService.TAG, "GuestApCallback onConnectFail");
            if (stateMachine.getCurrentState() == stateMachine.pcWifiApGuestPreparingState) {
                sendGlobalMessage(3145750);
            }
            StatTracker.trackApEvent("\u8fde\u63a5AP\u5931\u8d25");
        }

        @Override
        public void onDisconnected() {
            MiShareLogger.debug(ConnectivityService.TAG, "GuestApCallback onDisconnect");
            sendGlobalMessage(3145751);
        }
    };
    /**
     * Reports from hosting a hotspot for a PC. A start while PcWifiApHostPreparingState is current
     * passes the channel on as arg1 of 3145739; a start that arrives after the machine is back in
     * IdleState turns the hotspot off again.
     */
    WifiShareManager.HostListener hostApCallback = new WifiShareManager.HostListener() {
        @Override
        public void onApStarted(int channel) {
            MiShareLogger.debug(ConnectivityService.TAG, "HostApCallback onApStarted");
            if (stateMachine.getCurrentState() == stateMachine.pcWifiApHostPreparingState) {
                sendGlobalMessageWithArg(3145739, channel);
            } else if (stateMachine.getCurrentState() == stateMachine.idleState) {
                wifiHotspotManager.stopHost();
            }
        }

        @Override
        public void onApFailed(int reason) {
            MiShareLogger.debug(ConnectivityService.TAG, "HostApCallback onStartApFailed");
            if (stateMachine.getCurrentState() == stateMachine.pcWifiApHostPreparingState) {
                sendGlobalMessage(3145740);
            }
        }

        @Override
        public void onApClosed() {
            MiShareLogger.debug(ConnectivityService.TAG, "HostApCallback onApClosed");
            // A closed hotspot always sends 3145741; DefaultState and IdleState absorb it, while
            // ConnectionLostState finishes on it and PcHttpServerReadyState reports failure 200
            // and disconnects.
            sendGlobalMessage(3145741);
        }
    };

    /**
     * Returns the first device whose extras equal the query's value for every query key, in the
     * map's iteration order. Objects.equals makes a null query value match a device that lacks the
     * key, and an empty query matches the first device visited. Returns null with an error log
     * when none matches.
     */
    private Device findDeviceByExtras(Bundle extras) {
        MiShareLogger.debug(TAG, "searchDevice");
        for (Device device : devices.values()) {
            Iterator<String> it = extras.keySet().iterator();
            boolean searchResult = true;
            while (it.hasNext()) {
                String key = it.next();
                if (!Objects.equals(device.extras.get(key), extras.get(key))) {
                    searchResult = false;
                    break;
                }
            }
            if (searchResult) {
                return device;
            }
        }
        MiShareLogger.error(TAG, "not found");
        return null;
    }

    /**
     * Sends only to a device that is present and authed; otherwise it returns without calling the
     * callback. The mission built from the config is stored before message 4 is queued, because
     * the ready states look it up by the ti key when they handle 4.
     */
    private void startFileSend(String deviceId, String taskId, IFileTransferCallback callback, FileTransferConfig config) {
        Device device = devices.get(deviceId);
        if (device == null || !device.authed) {
            return;
        }
        Mission mission = new Mission(true, taskId, config.getName(), config.getMimeType(), config.getCount(), config.getTotalSize(), config.getTbWidth(), config.getTbHeight(), config.getUris());
        mission.mDelayClipData = config.getDelayClipData();
        mission.mClipData = config.getClipData();
        missions.put(taskId, mission);
        // The original callback is registered and its wrapper stored under the task id; the
        // wrapper undoes both on completion or cancel.
        fileCallbackList.register(callback);
        fileCallbacks.put(taskId, cleanupWrapper(callback));
        Bundle bundle = new Bundle();
        bundle.putString("ti", taskId);
        // The thumbnail bytes go into the message only when present; MiovWebSocketServerReadyState
        // reads them from tb when the mission's clip data was not delayed.
        if (config.getThumbnail() != null) {
            bundle.putByteArray("tb", config.getThumbnail());
        }
        sendDeviceMessageWithData(deviceId, 4, bundle);
    }

    /**
     * Forwards each transfer event unchanged. onCompleted and onCancelled also remove the mission,
     * the fileCallbacks entry and the registration of the original callback. The forward comes
     * first, so a RemoteException thrown by it skips the removal lines.
     */
    private IFileTransferCallback cleanupWrapper(final IFileTransferCallback iFileTransferCallback) {
        return new IFileTransferCallback.Stub() {
            @Override
            public void onConfirmed(String taskId, long totalSize) throws RemoteException {
                iFileTransferCallback.onConfirmed(taskId, totalSize);
            }

            @Override
            public void onStart(String taskId, int totalCnt, long totalSize) throws RemoteException {
                iFileTransferCallback.onStart(taskId, totalCnt, totalSize);
            }

            @Override
            public void onProgress(String taskId, int finishCnt, long currentSize, long totalSize) throws RemoteException {
                iFileTransferCallback.onProgress(taskId, finishCnt, currentSize, totalSize);
            }

            @Override
            public void onError(String taskId, int stage, int errorCode) throws RemoteException {
                iFileTransferCallback.onError(taskId, stage, errorCode);
            }

            @Override
            public void onFinish(String taskId, int fileCnt, long totalSize) throws RemoteException {
                iFileTransferCallback.onFinish(taskId, fileCnt, totalSize);
            }

            @Override
            public void onCompleted(String taskId, FileInfo[] fileInfo) throws RemoteException {
                iFileTransferCallback.onCompleted(taskId, fileInfo);
                missions.remove(taskId);
                fileCallbacks.remove(taskId);
                fileCallbackList.unregister(iFileTransferCallback);
            }

            @Override
            public void onCancelled(String taskId, boolean senderCancel, int reason) throws RemoteException {
                iFileTransferCallback.onCancelled(taskId, senderCancel, reason);
                missions.remove(taskId);
                fileCallbacks.remove(taskId);
                fileCallbackList.unregister(iFileTransferCallback);
            }
        };
    }

    /**
     * The device id becomes msg.obj, which several states compare with currentDevice.deviceId to
     * ignore messages for other devices.
     */
    private void sendDeviceMessage(String deviceId, int what) {
        sendDeviceMessageWithData(deviceId, what, null);
    }

    private void sendDeviceMessageWithData(String deviceId, int what, Bundle data) {
        dispatchDeviceMessage(deviceId, what, data, true);
    }

    /**
     * With checkDevice set, an id missing from devices drops the message with an error log. A null
     * id also goes to devices.get, and ConcurrentHashMap throws NullPointerException for null
     * keys.
     */
    private void dispatchDeviceMessage(String deviceId, int what, Bundle data, boolean checkDevice) {
        // The value is logged in hex: 1048577 appears as 0x100001.
        MiShareLogger.debug(TAG, "sendMessageToDevice what=0x" + Integer.toHexString(what));
        Device device = devices.get(deviceId);
        if (checkDevice && device == null) {
            MiShareLogger.error(TAG, "no such device id=" + deviceId);
            return;
        }
        // The message is built by the state machine with the device id as obj; the data bundle is
        // attached only when one is given.
        Message message = stateMachine.obtainMessage(what, deviceId);
        if (data != null) {
            message.setData(data);
        }
        stateMachine.sendPreparedMessage(message);
    }

    /**
     * shouldOpenWifi is false only when all five inputs say no network is needed: idle, no
     * mirroring, no Wi-Fi connection, no screen projection and no global connection. During a
     * transfer with mirroring on and Wi-Fi off, shouldOpenWifi is true and extraNetworkType is 0,
     * so mainNetworkType becomes 1; with Wi-Fi connected it is 2 in any case.
     */
    private void updateWifiState() {
        boolean screening = MirrorManagerHelper.isMirrorWorking(this);
        boolean shouldOpenWifi;
        if (stateMachine.isIdle() && !screening && !NetworkUtils.isWifiConnected(this) && !DrariRoCastHelper.isScreenProjecting(this) && !GlobalStatusManager.getInstance().isConnected()) {
            shouldOpenWifi = false;
        } else {
            shouldOpenWifi = true;
        }
        int mainNetworkType;
        int extraNetworkType = NetworkUtils.isWifiConnected(this) ? 2 : 0;
        if (shouldOpenWifi && screening && extraNetworkType == 0) {
            mainNetworkType = 1;
        } else {
            mainNetworkType = extraNetworkType;
        }
        // A global connection sets the direction first, state 0 giving SENDING and anything else
        // RECEIVING; a busy state machine then overrides it with its own sending flag.
        TransferState hotspotTransferState = TransferState.IDLE;
        if (GlobalStatusManager.getInstance().isConnected()) {
            hotspotTransferState = GlobalStatusManager.getInstance().getState() == 0 ? TransferState.SENDING : TransferState.RECEIVING;
        }
        if (!stateMachine.isIdle()) {
            hotspotTransferState = stateMachine.sending ? TransferState.SENDING : TransferState.RECEIVING;
        }
        // Copied to a local before the null check, since onDestroy sets the field to null.
        BleConnectionManager bleConnectionManager = bleManager;
        if (bleConnectionManager != null) {
            bleConnectionManager.updateNetworkState(shouldOpenWifi, mainNetworkType, hotspotTransferState);
        }
    }

    /**
     * Unlike sendDeviceMessage, sends the value with no device id, no data and no device check, so
     * it reaches whatever state is current.
     */
    private void sendGlobalMessage(int what) {
        MiShareLogger.debug(TAG, "sendMessage what=0x" + Integer.toHexString(what));
        stateMachine.sendMessage(what);
    }

    private void sendGlobalMessageWithArg(int what, int arg1) {
        MiShareLogger.debug(TAG, "sendMessage what=0x" + Integer.toHexString(what));
        stateMachine.sendMessageWithArg(what, arg1);
    }

    /**
     * Error codes: 2 for a callback already registered, 1 when the needed manager is missing, 3
     * for an unknown type. Type 2 only checks that p2pManager exists and starts nothing itself;
     * type 1 starts BLE advertising before the config is stored.
     */
    private void startAdvertisingInternal(AdvertisingConfig config, IAdvertisingCallback callback) {
        int errorCode = 0;
        if (advertisingConfigs.get(callback) != null) {
            MiShareLogger.warn(TAG, "registered callback");
            errorCode = 2;
        }
        if (errorCode == 0) {
            int type = config.getType();
            if (type == 1) {
                if (bleManager != null) {
                    bleManager.startAdvertising(config);
                } else {
                    errorCode = 1;
                }
            } else if (type == 2) {
                if (p2pManager == null) {
                    errorCode = 1;
                }
            } else {
                errorCode = 3;
            }
        }
        // Success stores the config and registers the callback, so a later client death reaches
        // onCallbackDied; a failure tells the caller its code and stores nothing.
        if (errorCode == 0) {
            advertisingConfigs.put(callback, config);
            advertisingCallbacks.register(callback);
            try {
                callback.onAdvertiseSuccess();
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "", e);
            }
        } else {
            try {
                callback.onAdvertiseFailure(errorCode);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "", e);
            }
        }
    }

    /**
     * Returns silently after destroy, without any callback. Each call also refreshes the global
     * device list in the background, with no callback for the result.
     */
    private void startDiscoveryInternal(DiscoveryConfig config, IDiscoveryCallback callback) {
        if (destroyed) {
            MiShareLogger.error(TAG, "startDiscovery destroyed:" + destroyed);
            return;
        }
        if (globalDeviceManager != null) {
            globalDeviceManager.fetchGlobalDevices(false, null);
        }
        int errorCode = 0;
        if (discoveryConfigs.get(callback.asBinder()) != null) {
            MiShareLogger.warn(TAG, "registered callback");
            errorCode = 2;
        }
        if (errorCode == 0) {
            byte type = config.getType();
            if (type == 1) {
                // One BLE scan serves all type-1 clients: it starts only when discovering is
                // false, and stopDiscoveryInternal stops it when the last type-1 config goes.
                if (!discovering) {
                    if (bleManager != null) {
                        bleManager.startDiscovery(true);
                        discovering = true;
                    } else {
                        errorCode = 1;
                    }
                }
            } else if (type == 2) {
                if (p2pManager == null) {
                    errorCode = 1;
                }
            } else {
                errorCode = 3;
            }
        }
        // A new listener is brought up to date at once: each connectable device except the
        // empty-id entry is sent through onDeviceChanged. Devices with guiding network type 0 are
        // skipped, as addOrUpdateDevice also skips them.
        if (errorCode == 0) {
            discoveryConfigs.put(callback.asBinder(), config);
            discoveryCallbacks.register(callback);
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                Device device = entry.getValue();
                if (!device.isConnectable()) {
                    MiShareLogger.debug(TAG, device + " guidingNetworkType == 0 won't show");
                } else if (!TextUtils.equals(entry.getKey(), "")) {
                    RemoteDevice remoteDevice = new RemoteDevice.Builder().setDeviceId(device.deviceId).putExtras(device.extras).build();
                    try {
                        callback.onDeviceChanged(remoteDevice);
                    } catch (RemoteException e) {
                        MiShareLogger.errorWithThrowable(TAG, "", e);
                    }
                }
            }
            return;
        }
        try {
            callback.onDiscoverFailure(errorCode);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "", e);
        }
    }

    /**
     * An unregistered callback is only warned about and the removal still runs; a missing config
     * ends it. BLE advertising stops only for type 1 and only when no remaining config shares the
     * type, so with two type-1 clients the first stop leaves advertising on.
     */
    private void stopAdvertisingInternal(IAdvertisingCallback callback) {
        if (!advertisingCallbacks.unregister(callback)) {
            MiShareLogger.warn(TAG, "not registered callback");
        }
        AdvertisingConfig config = advertisingConfigs.remove(callback);
        if (config == null) {
            MiShareLogger.error(TAG, "null config");
            return;
        }
        boolean stillNeed = false;
        for (AdvertisingConfig otherConfig : advertisingConfigs.values()) {
            if (otherConfig.getType() == config.getType()) {
                stillNeed = true;
            }
        }
        if (!stillNeed && config.getType() == 1 && bleManager != null) {
            bleManager.stopAdvertising();
        }
    }

    /**
     * Unlike stopAdvertisingInternal, it returns when the callback was not registered. When the
     * last config of a type goes, a running type-1 scan is stopped and, for either type,
     * clearDevicesAndTimeouts prunes the table.
     */
    private void stopDiscoveryInternal(IDiscoveryCallback callback) {
        if (!discoveryCallbacks.unregister(callback)) {
            MiShareLogger.warn(TAG, "not registered callback");
            return;
        }
        DiscoveryConfig config = discoveryConfigs.remove(callback.asBinder());
        if (config == null) {
            MiShareLogger.error(TAG, "null config");
            return;
        }
        boolean stillNeed = false;
        for (DiscoveryConfig otherConfig : discoveryConfigs.values()) {
            if (otherConfig.getType() == config.getType()) {
                stillNeed = true;
            }
        }
        if (!stillNeed) {
            if (config.getType() == 1 && discovering) {
                if (bleManager != null) {
                    bleManager.stopDiscovery();
                }
                discovering = false;
            }
            clearDevicesAndTimeouts();
        }
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver);
    }

    private void unregisterMirrorReceiver() {
        unregisterReceiver(mirrorReceiver);
    }

    /**
     * Each refresh stores a deadline 10000 ms ahead and posts a what-0 message for that time;
     * mainHandler expires the device only when the stored deadline has passed. A refresh at 1000
     * then one at 5000 stores 15000, so the message due at 11000 finds 15000 and does nothing, and
     * the one at 15000 calls onDeviceLost.
     */
    private void refreshDeviceTimeout(String deviceId) {
        long timestamp = SystemClock.uptimeMillis() + 10000L;
        timeouts.put(deviceId, timestamp);
        Message message = mainHandler.obtainMessage(0, deviceId);
        mainHandler.sendMessageAtTime(message, timestamp);
    }

    /**
     * Used by acceptConnection: stores the callback and sends 2097159 for main network type 1 or
     * 3145729 for type 2, with no check of the device state or config values. An unknown device
     * gets failure 3; any other main network type sends nothing and reports nothing.
     */
    private void connectDevice(String deviceId, IConnectionCallback callback) {
        Device device = devices.get(deviceId);
        int errorCode = 0;
        if (device == null) {
            errorCode = 3;
        }
        if (errorCode == 0) {
            device.callback = callback;
            ConnectionConfig config = device.config;
            if (config.getMainNetworkType() == 1) {
                sendDeviceMessage(deviceId, 2097159);
            } else if (config.getMainNetworkType() == 2) {
                sendDeviceMessage(deviceId, 3145729);
            }
        }
        if (errorCode != 0) {
            try {
                callback.onConnectionFailure(errorCode);
            } catch (RemoteException e) {
                MiShareLogger.debugWithThrowable(TAG, "", e);
            }
        }
    }

    /**
     * Creates the entry when needed and restarts its expiry, except for the empty id, which is
     * never armed. Extras are merged with putAll even when nothing changed, but listeners hear
     * only when Device.isInfoChanged reported a difference and the device is connectable. A null
     * bundle only creates or refreshes the entry, which DefaultState.enter uses for the empty id.
     */
    private void addOrUpdateDevice(String deviceId, Bundle extras) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device(deviceId);
            devices.put(deviceId, device);
        }
        if (!"".equals(deviceId)) {
            refreshDeviceTimeout(deviceId);
        }
        if (extras == null) {
            MiShareLogger.debug(TAG, "addOrUpdateDevice deviceId: " + deviceId + " extras is null ");
            return;
        }
        boolean changed = Device.isInfoChanged(device.extras, extras);
        device.extras.putAll(extras);
        if (!changed) {
            return;
        }
        if (device.isConnectable()) {
            notifyDeviceChanged(device);
        } else {
            MiShareLogger.debug(TAG, device + " guidingNetworkType == 0 won't show");
        }
    }

    /**
     * Replaces the config wholesale, creating the device when missing; unlike addOrUpdateDevice it
     * neither refreshes the expiry nor notifies listeners.
     */
    private void addOrUpdateDeviceConnectionConfig(String deviceId, ConnectionConfig connectionConfig) {
        MiShareLogger.debug(TAG, "addOrUpdateDeviceConnectionConfig");
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device(deviceId);
            devices.put(deviceId, device);
        }
        device.config = connectionConfig;
    }

    /**
     * Sends message 3 when the device is known; the ready states handle it by marking the device
     * authed and reporting state 3.
     */
    private void authorizeDevice(String deviceId) {
        int errorCode = 0;
        if (devices.get(deviceId) == null) {
            errorCode = 3;
        }
        if (errorCode == 0) {
            sendDeviceMessage(deviceId, 3);
        } else {
            MiShareLogger.error(TAG, "authorize error:" + errorCode);
        }
    }

    /**
     * Message 20 goes out when the mission exists, when the device has no PC task, or when its PC
     * task supports 2.0; only a non-2.0 PC task whose mission is gone is refused with a log. The
     * ti key carries the task id to the handling state.
     */
    private void cancelFileTransfer(String deviceId, String taskId) {
        if (missions.get(taskId) != null || wifiApTasks.get(deviceId) == null || wifiApTasks.get(deviceId).isSupport2_0()) {
            Bundle bundle = new Bundle();
            bundle.putString("ti", taskId);
            sendDeviceMessageWithData(deviceId, 20, bundle);
            return;
        }
        MiShareLogger.error(TAG, "task not found");
    }

    /**
     * Iterates the live key set of the ConcurrentHashMap, whose iterator tolerates changes during
     * the loop; each id, the empty one included, gets its own message 19.
     */
    private void disconnectAllDevices() {
        for (String key : devices.keySet()) {
            disconnectDevice(key);
        }
    }

    /**
     * Checks run in order and later ones are skipped once an error is set: 3 for an unknown
     * device, 2 for a device whose state is not 0, then 126 for a guiding or main network type
     * other than 1 or 2 or a protocol type other than 2 or 3.
     */
    private void connectInternal(String deviceId, ConnectionConfig config, IConnectionCallback callback, boolean skipCheckMediaProjecting) {
        MiShareLogger.debug(TAG, "[CONNECT]connect deviceId=" + deviceId);
        if (destroyed) {
            return;
        }
        Device device = devices.get(deviceId);
        int errorCode = 0;
        if (device == null) {
            errorCode = 3;
        }
        if (errorCode == 0 && device.state != 0) {
            errorCode = 2;
        }
        if (errorCode == 0) {
            int guidingNetworkType = config.getGuidingNetworkType();
            if (guidingNetworkType != 1 && guidingNetworkType != 2) {
                errorCode = 126;
            }
        }
        if (errorCode == 0) {
            int mainNetworkType = config.getMainNetworkType();
            if (!(mainNetworkType == 1 || mainNetworkType == 2)) {
                errorCode = 126;
            }
        }
        if (errorCode == 0) {
            int protocolType = config.getProtocolType();
            if (!(protocolType == 2 || protocolType == 3)) {
                errorCode = 126;
            }
        }
        // While mirroring, the connection is refused with failure 10 unless
        // skipCheckMediaProjecting is true or the device is on the isMirrorAdvConnect path; this
        // branch returns directly and records a statistics event.
        if (errorCode == 0 && !skipCheckMediaProjecting && MirrorManagerHelper.isMirrorWorking(this) && !globalDeviceManager.isMirrorAdvConnect(device)) {
            try {
                callback.onConnectionFailure(10);
                StatTracker.trackEvent("\u4f7f\u7528\u6295\u5c4f\u62d2\u7edd\u53d1\u9001");
            } catch (RemoteException re) {
                MiShareLogger.errorWithThrowable(TAG, "", re);
            }
            return;
        }
        // The sharing check runs even after an earlier error and then overwrites it: an unknown
        // device while sharing is reported with 20, not 3.
        if (globalDeviceManager.isSharing()) {
            MiShareLogger.debug(TAG, "mouse keyboard sharing is inUse");
            errorCode = 20;
        }
        // On success the callback and config are stored on the device before the message, because
        // IdleState reads device.callback and the PC states read device.config when they handle
        // it.
        if (errorCode == 0) {
            device.callback = callback;
            device.config = config;
            int guidingNetworkType = config.getGuidingNetworkType();
            if (guidingNetworkType == 1) {
                sendDeviceMessage(deviceId, 1048577);
            } else if (guidingNetworkType == 2) {
                sendDeviceMessage(deviceId, 3145731);
            }
        }
        if (errorCode != 0) {
            try {
                callback.onConnectionFailure(errorCode);
            } catch (RemoteException re) {
                MiShareLogger.debugWithThrowable(TAG, "", re);
            }
        }
    }

    /**
     * Message 19 is the disconnect request for whatever state is current; an unknown id is dropped
     * by dispatchDeviceMessage.
     */
    private void disconnectDevice(String deviceId) {
        sendDeviceMessage(deviceId, 19);
    }

    /**
     * Handed to stateMachine.post, where fetchThumbnail asks websocketManager for the thumbnail
     * and the callback receives the answer.
     */
    private void requestThumbnail(String deviceId, IThumbnailCallback2 callback) {
        stateMachine.post(() -> {
            fetchThumbnail(deviceId, callback);
        });
    }

    /**
     * Converts the turbo-mode flag for P2pInfo: true gives 1 and false gives 0.
     */
    private int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * The device the state machine is working with never expires: its deadline is pushed back 10 s
     * instead. Any other device is removed, a pending connection callback gets failure 3, its
     * deadline is dropped and discovery listeners hear onDeviceLost.
     */
    private void onDeviceLost(String deviceId) {
        if (currentDevice != null && TextUtils.equals(currentDevice.deviceId, deviceId)) {
            MiShareLogger.debug(TAG, "ignore connecting device lost id=" + deviceId);
            refreshDeviceTimeout(deviceId);
            return;
        }
        MiShareLogger.debug(TAG, "device lost id=" + deviceId);
        Device device = devices.remove(deviceId);
        if (!(device == null || device.callback == null)) {
            try {
                device.callback.onConnectionFailure(3);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "", e);
            }
        }
        timeouts.remove(deviceId);
        notifyDeviceLost(deviceId);
    }

    private void fetchThumbnail(String deviceId, IThumbnailCallback2 callback) {
        websocketManager.getThumbnail(deviceId, callback);
    }

    /**
     * Every caller passes an empty public key; a device without a connection callback is skipped
     * with a warning.
     */
    private void notifyAuthorize(Device device, String publicKey) {
        if (device.callback == null) {
            MiShareLogger.warn(TAG, "null callback!");
            return;
        }
        MiShareLogger.debug(TAG, "notifyAuthorize");
        try {
            device.callback.onAuthorize(publicKey);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "", e);
        }
    }

    /**
     * Synchronizes on the list because RemoteCallbackList allows only one broadcast at a time and
     * beginBroadcast must pair with finishBroadcast. Callbacks are walked from the last index
     * down, each given a freshly built RemoteDevice and the device's config.
     */
    private void notifyDeviceConnecting(Device device) {
        MiShareLogger.debug(TAG, "notifyDeviceConnecting");
        synchronized (advertisingCallbacks) {
            for (int i = advertisingCallbacks.beginBroadcast() - 1; i >= 0; i--) {
                IAdvertisingCallback iAdvertisingCallback = advertisingCallbacks.getBroadcastItem(i);
                RemoteDevice remoteDevice = new RemoteDevice.Builder().setDeviceId(device.deviceId).putExtras(device.extras).build();
                try {
                    iAdvertisingCallback.onDeviceConnecting(remoteDevice, device.config);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable(TAG, "", e);
                }
            }
            advertisingCallbacks.finishBroadcast();
        }
    }

    /**
     * This broadcast catches every Exception, not just RemoteException, so one failing listener
     * does not stop the rest from hearing the loss.
     */
    private void notifyDeviceLost(String deviceId) {
        synchronized (discoveryCallbacks) {
            for (int i = discoveryCallbacks.beginBroadcast() - 1; i >= 0; i--) {
                IDiscoveryCallback iDiscoveryCallback = discoveryCallbacks.getBroadcastItem(i);
                try {
                    iDiscoveryCallback.onDeviceLost(deviceId);
                } catch (Exception e) {
                    MiShareLogger.errorWithThrowable(TAG, "", e);
                }
            }
            discoveryCallbacks.finishBroadcast();
        }
    }

    /**
     * One RemoteDevice is built from the current extras before the loop and sent to each discovery
     * listener.
     */
    private void notifyDeviceChanged(Device device) {
        RemoteDevice remoteDevice = new RemoteDevice.Builder().setDeviceId(device.deviceId).putExtras(device.extras).build();
        synchronized (discoveryCallbacks) {
            for (int i = discoveryCallbacks.beginBroadcast() - 1; i >= 0; i--) {
                IDiscoveryCallback iDiscoveryCallback = discoveryCallbacks.getBroadcastItem(i);
                try {
                    iDiscoveryCallback.onDeviceChanged(remoteDevice);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable(TAG, "", e);
                }
            }
            discoveryCallbacks.finishBroadcast();
        }
    }

    /**
     * Reports through the device's connection callback, not the transfer callback; the code is
     * passed on as the caller gives it: 0 for timeouts and failed joins, 2 for sender cancels, 4
     * when the P2P lock is refused, or the r extra from FILE_CANCELLED.
     */
    private void notifyFileCancelled(Device device, String taskId, int code) {
        if (device != null && device.callback != null) {
            MiShareLogger.debug(TAG, "notifyFileCancelled");
            try {
                device.callback.onFileCancelled(taskId, code);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "", e);
            }
        } else {
            MiShareLogger.warn(TAG, "null callback!");
        }
    }

    /**
     * Used for websocket receives and PC offers; after the client hears onFileReceived, a
     * receiveFile call can accept the mission, since it is already in missions.
     */
    private void notifyFileReceived(Device device, Mission mission) {
        if (device != null && device.callback != null) {
            MiShareLogger.debug(TAG, "notifyFileReceived");
            try {
                device.callback.onFileReceived(mission);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable(TAG, "", e);
            }
        } else {
            MiShareLogger.warn(TAG, "null callback!");
        }
    }

    /**
     * device.state is updated even when no callback is set. connectInternal refuses a device whose
     * state is not 0 with code 2, and clearDevicesAndTimeouts keeps such devices. The states send
     * 0 from IdleState.enter, 1 while connecting, 2 when the main network is ready, 3 on authorize
     * and 4 in ConnectionLostState. Reaching 0 with a callback clears it and, when not
     * discovering, drops the device.
     */
    private void notifyStateChanged(Device device, int state) {
        String message;
        if (device == null) {
            message = "notifyStateChanged null device";
        } else {
            device.state = state;
            if (device.callback != null) {
                try {
                    device.callback.onStateChanged(state);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable(TAG, "", e);
                }
                if (state == 0) {
                    device.callback = null;
                    if (!discovering) {
                        devices.remove(device.deviceId);
                    }
                }
                return;
            }
            message = "null callback";
        }
        MiShareLogger.error(TAG, message);
    }

    /**
     * The mission must already exist, from a received file or a PC receive. The callback is stored
     * in the cleanup wrapper, as for sends.
     */
    private void acceptFileTransfer(String deviceId, String taskId, int errorCode, IFileTransferCallback callback) {
        if (missions.get(taskId) == null) {
            MiShareLogger.error(TAG, "not current taskId");
            return;
        }
        fileCallbackList.register(callback);
        fileCallbacks.put(taskId, cleanupWrapper(callback));
        Bundle bundle = new Bundle();
        bundle.putString("ti", taskId);
        // Message 5 is handled by PcReceiverPendingState, which starts joining the PC, and by
        // MiovWebSocketClientReadyState, which sends the mission back; PcHttpClientReadyState
        // answers it with error 127, and IdleState absorbs it.
        sendDeviceMessageWithData(deviceId, 5, bundle);
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
     * process arrive.
     */
    private void registerDeviceReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
        intentFilter.addAction("ConnectivityService.BLE_ADVERTISE_FAILURE");
        intentFilter.addAction("ConnectivityService.BLE_DISCOVER_FAILURE");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_MY_DEVICE_CHANGED");
        intentFilter.addAction("ConnectivityService.BLE_DEVICE_FOUND");
        intentFilter.addAction("ConnectivityService.BLE_CONNECTING");
        intentFilter.addAction("ConnectivityService.BLE_CONNECT_FAILURE");
        intentFilter.addAction("ConnectivityService.BLE_CONNECT_SUCCESS");
        intentFilter.addAction("ConnectivityService.BLE_READ_DEVICE_REQUEST");
        intentFilter.addAction("ConnectivityService.BLE_READ_DEVICE_STATUS_SUCCESS");
        intentFilter.addAction("ConnectivityService.BLE_READ_DEVICE_STATUS_FAILURE");
        intentFilter.addAction("ConnectivityService.BLE_WRITE_P2P_INFO_SUCCESS");
        intentFilter.addAction("ConnectivityService.BLE_WRITE_P2P_INFO_FAILURE");
        intentFilter.addAction("ConnectivityService.BLE_RECEIVE_P2P_INFO");
        intentFilter.addAction("ConnectivityService.BLE_CONNECTION_LOST");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_CREATE_GROUP_SUCCESS");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_CREATE_GROUP_FAILURE");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_CONNECT_SUCCESS");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_CONNECT_FAILURE");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_CONNECTION_LOST");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_REMOVE_GROUP_SUCCESS");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_REMOVE_GROUP_FAILURE");
        intentFilter.addAction("ConnectivityService.WIFI_P2P_RECEIVE_CONNECTION_REQUEST");
        intentFilter.addAction("ConnectivityService.WIFI_DEVICE_UPDATED");
        intentFilter.addAction("ConnectivityService.WIFI_CONNECT_FAILURE");
        intentFilter.addAction("ConnectivityService.WIFI_RECEIVE_CONNECTION_REQUEST");
        intentFilter.addAction("ConnectivityService.WS_START_SERVER_SUCCESS");
        intentFilter.addAction("ConnectivityService.WS_START_SERVER_FAILURE");
        intentFilter.addAction("ConnectivityService.WS_CONNECT_SUCCESS");
        intentFilter.addAction("ConnectivityService.WS_CONNECT_FAILURE");
        intentFilter.addAction("ConnectivityService.WS_RECEIVE_CONNECTION");
        intentFilter.addAction("ConnectivityService.WS_CONNECTION_LOST");
        intentFilter.addAction("ConnectivityService.FILE_RECEIVED");
        intentFilter.addAction("ConnectivityService.FILE_CANCELLED");
        intentFilter.addAction("ConnectivityService.ACTION_PC_BLE_RECEIVE_SENDER_MISSION");
        intentFilter.addAction("ConnectivityService.ACTION_PC_BLE_RECEIVER_RESPONSE");
        intentFilter.addAction("ConnectivityService.ACTION_PC_BLE_SENDER_CANCEL_MISSION");
        intentFilter.addAction("ConnectivityService.ACTION_PC_BLE_UPDATE_DEVICE");
        intentFilter.addAction("ConnectivityService.NFC_SHARE_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.deviceReceiver, intentFilter);
    }

    /**
     * Registered through SdkCompatUtils with RECEIVER_EXPORTED, so the mirror-state and
     * hotspot-state broadcasts sent from other processes reach it.
     */
    private void registerMirrorReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("miui.intent.action.MIRROR_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        SdkCompatUtils.registerReceiver(this, this.mirrorReceiver, intentFilter, null, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Removes only devices in state 0 and never the empty-id entry, so a device in the middle of a
     * connection survives. Clearing every deadline means pending what-0 messages find nothing and
     * expire nothing; a kept device stays until a later refresh arms it again.
     */
    private void clearDevicesAndTimeouts() {
        Iterator<Map.Entry<String, Device>> it = devices.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Device> entry = it.next();
            if (!"".equals(entry.getKey()) && entry.getValue().state == 0) {
                it.remove();
            }
        }
        timeouts.clear();
    }

    /**
     * Synchronous refresh, called by the synergy listener on every found, lost or update event.
     */
    public void updateDevices() {
        updateGlobalDevice(true);
    }

    /**
     * Results arrive in onSuccess, which re-checks destroyed and the manager because the service
     * may have been torn down meanwhile. Each connectable device's global_device flag is set from
     * whether the manager knows its key, and listeners hear only about flags that changed. When
     * the manager has no devices at all the loop is skipped and existing flags stay.
     */
    public void updateGlobalDevice(boolean sync) {
        if (destroyed || globalDeviceManager == null) {
            MiShareLogger.error(TAG, "updateGlobalDevice destroyed:" + destroyed + ",global manager is null:" + (globalDeviceManager == null));
        } else {
            globalDeviceManager.fetchGlobalDevices(sync, new FetchCallback() {
                @Override
                public void onSuccess() {
                    if (!destroyed && globalDeviceManager != null) {
                        if (!globalDeviceManager.hasDevices()) {
                            return;
                        }
                        for (Map.Entry<String, Device> entry : devices.entrySet()) {
                            String deviceKey = entry.getKey();
                            Device device = entry.getValue();
                            if (deviceKey != null && device != null) {
                                if (!device.isConnectable()) {
                                    MiShareLogger.debug(TAG, "deviceId: " + deviceKey + " guidingNetworkType == 0 won't show");
                                    continue;
                                }
                                // Hotspot-guided devices are looked up under swapHalves of their
                                // id, the same form the BLE update broadcast uses when it sets
                                // global_device.
                                if (device.isHotspotGuided()) {
                                    deviceKey = MiShareUtils.swapHalves(deviceKey);
                                }
                                boolean isGlobal = true;
                                if (globalDeviceManager.getDevice(deviceKey) == null) {
                                    isGlobal = false;
                                }
                                if (isGlobal != device.extras.getBoolean("global_device")) {
                                    device.extras.putBoolean("global_device", isGlobal);
                                    MiShareLogger.debug(TAG, "update device,nickName: " + device.extras.getString("nickname"));
                                    notifyDeviceChanged(device);
                                }
                            }
                        }
                    }
                }

                // A failed fetch leaves every flag as it was.
                @Override
                public void onFailure() {
                }
            });
        }
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Returns the wrapper stored by startFileSend or acceptFileTransfer, or null for an unknown
     * task; the PC listeners skip reporting when it is null.
     */
    public IFileTransferCallback getFileCallback(String taskId) {
        return fileCallbacks.get(taskId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Order matters: mainHandler must exist before the screen observer and any
     * refreshDeviceTimeout call, and the managers before the state machine whose states use them.
     * Receivers are registered last, after the empty-id device, so the first broadcast finds
     * stateMachine and that entry in place.
     */
    @Override
    public void onCreate() {
        MiShareLogger.debug(TAG, "onCreate");
        super.onCreate();
        destroyed = false;
        mainHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // What 0 is the expiry check from refreshDeviceTimeout and IdleState.enter; a
                // deadline that is missing or still in the future means the device was refreshed
                // or cleared since, and it stays.
                if (msg.what == 0) {
                    String deviceId = (String) msg.obj;
                    Long timeout = timeouts.get(deviceId);
                    if (timeout != null && timeout <= SystemClock.uptimeMillis()) {
                        onDeviceLost(deviceId);
                    }
                }
            }
        };
        if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            bleManager = new BleConnectionManager(this);
        }
        if (getPackageManager().hasSystemFeature("android.hardware.wifi")) {
            wifiHotspotManager = new WifiShareManager(this, hostApCallback, guestApCallback);
        }
        if (getPackageManager().hasSystemFeature("android.hardware.wifi.direct")) {
            p2pManager = new P2pConnection(this);
        }
        httpServerManager = new DalnoToManager();
        screenObserver = new ScreenProjectObserver(mainHandler);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("screen_project_in_screening"), true, screenObserver);
        stateMachine = new ConnectivityStateMachine();
        stateMachine.start();
        // DefaultState.enter also creates this entry through addOrUpdateDevice; this put replaces
        // any entry already there with a new empty Device.
        devices.put("", new Device(""));
        registerDeviceReceiver();
        registerMirrorReceiver();
    }

    /**
     * destroyed is set first, so binder work still queued on mainHandler sees it. Killing the
     * callback lists unregisters every client, and stateMachine.quit leads to onQuitting, which
     * cleans up the global manager, the websocket manager and P2P usage.
     */
    @Override
    public void onDestroy() {
        MiShareLogger.debug(TAG, "onDestroy");
        super.onDestroy();
        destroyed = true;
        unregisterLocalReceiver();
        unregisterMirrorReceiver();
        advertisingCallbacks.kill();
        discoveryCallbacks.kill();
        stateMachine.quit();
        if (bleManager != null) {
            bleManager.destroy();
            bleManager = null;
        }
        if (p2pManager != null) {
            p2pManager.release();
            p2pManager = null;
        }
        if (wifiHotspotManager != null) {
            wifiHotspotManager.destroy();
            wifiHotspotManager = null;
        }
        httpServerManager = null;
        wifiApTasks.clear();
        getContentResolver().unregisterContentObserver(screenObserver);
    }

    /**
     * Direction passed to bleManager.updateNetworkState; IDLE when no transfer is running.
     */
    public enum TransferState {
        IDLE,
        SENDING,
        RECEIVING
    }

    /**
     * Any change to the observed setting reruns updateWifiState on mainHandler's thread.
     */
    private class ScreenProjectObserver extends ContentObserver {
        public ScreenProjectObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateWifiState();
        }
    }

    /**
     * Hierarchical state machine driving one connection at a time for currentDevice. A message a
     * state does not handle goes to its parent; DefaultState sits at the top of every chain except
     * ErrorState and sends anything it does not know to ErrorState. The sending flag, set when the
     * connection starts, decides which side's branch many states take.
     */
    public class ConnectivityStateMachine extends StateMachineBase {
        /**
         * Mirrors whether IdleState is current; set in its enter and exit so updateWifiState and
         * mirrorReceiver can read it.
         */
        private boolean idle;
        /**
         * True on the initiating side, a BLE connect or PC send started here, and false on the
         * receiving side; set only in IdleState.
         */
        private boolean sending;
        /**
         * Counts group creation retries in DefaultState; reset to 0 on giving up and on entering
         * IdleState.
         */
        private int retryCount;
        private final DefaultState defaultState;
        private final IdleState idleState;
        private final ConnectingState connectingState;
        private final BleConnectingState bleConnectingState;
        private final PassiveState passiveState;
        private final BleConnectedState bleConnectedState;
        private final PcReceiverPendingState pcReceiverPendingState;
        private final ConnectionReleaseState releaseState;
        private final WifiP2pPreparingState wifiP2pPreparingState;
        private final PcWifiApJudgingState pcWifiApJudgingState;
        private final PcWifiApHostPreparingState pcWifiApHostPreparingState;
        private final PcWifiP2pHostPreparingState pcWifiP2pHostPreparingState;
        private final PcWifiApGuestPreparingState pcWifiApGuestPreparingState;
        private final MainNetworkReadyState mainNetworkReadyState;
        private final MiovWebSocketServerPreparingState wsServerPreparingState;
        private final MiovWebSocketClientPreparingState wsClientPreparingState;
        private final PcHttpServerPreparingState pcHttpServerPreparingState;
        private final ConnectionReadyState connectionReadyState;
        private final MiovWebSocketServerReadyState wsServerReadyState;
        private final MiovWebSocketClientReadyState wsClientReadyState;
        private final PcHttpClientReadyState pcHttpClientReadyState;
        private final PcHttpServerReadyState pcHttpServerReadyState;
        private final ConnectionLostState connectionLostState;
        private final ConnectionFinishState connectionFinishState;
        private final ErrorState errorState;

        ConnectivityStateMachine() {
            super("ConnectivityStateMachine");
            this.defaultState = new DefaultState();
            this.idleState = new IdleState();
            this.connectingState = new ConnectingState();
            this.bleConnectingState = new BleConnectingState();
            this.passiveState = new PassiveState();
            this.bleConnectedState = new BleConnectedState();
            this.pcReceiverPendingState = new PcReceiverPendingState();
            this.releaseState = new ConnectionReleaseState();
            this.wifiP2pPreparingState = new WifiP2pPreparingState();
            this.pcWifiApJudgingState = new PcWifiApJudgingState();
            this.pcWifiApHostPreparingState = new PcWifiApHostPreparingState();
            this.pcWifiP2pHostPreparingState = new PcWifiP2pHostPreparingState();
            this.pcWifiApGuestPreparingState = new PcWifiApGuestPreparingState();
            this.mainNetworkReadyState = new MainNetworkReadyState();
            this.wsServerPreparingState = new MiovWebSocketServerPreparingState();
            this.wsClientPreparingState = new MiovWebSocketClientPreparingState();
            this.pcHttpServerPreparingState = new PcHttpServerPreparingState();
            this.connectionReadyState = new ConnectionReadyState();
            this.wsServerReadyState = new MiovWebSocketServerReadyState();
            this.wsClientReadyState = new MiovWebSocketClientReadyState();
            this.pcHttpClientReadyState = new PcHttpClientReadyState();
            this.pcHttpServerReadyState = new PcHttpServerReadyState();
            this.connectionLostState = new ConnectionLostState();
            this.connectionFinishState = new ConnectionFinishState();
            this.errorState = new ErrorState();
            // Tree: idle, connecting, passive, release, main-network-ready and connection-finish
            // states hang under DefaultState; BLE connecting under connecting; BLE connected and
            // PC receiver pending under passive; the P2P and PC preparing states under release;
            // the websocket and HTTP preparing, connection-ready and lost states under
            // main-network-ready; the four ready states under connection-ready. ErrorState stands
            // alone.
            this.addState(this.defaultState);
            this.addChildState(this.idleState, this.defaultState);
            this.addChildState(this.connectingState, this.defaultState);
            this.addChildState(this.bleConnectingState, this.connectingState);
            this.addChildState(this.passiveState, this.defaultState);
            this.addChildState(this.bleConnectedState, this.passiveState);
            this.addChildState(this.pcReceiverPendingState, this.passiveState);
            this.addChildState(this.releaseState, this.defaultState);
            this.addChildState(this.wifiP2pPreparingState, this.releaseState);
            this.addChildState(this.pcWifiApJudgingState, this.releaseState);
            this.addChildState(this.pcWifiApHostPreparingState, this.releaseState);
            this.addChildState(this.pcWifiP2pHostPreparingState, this.releaseState);
            this.addChildState(this.pcWifiApGuestPreparingState, this.releaseState);
            this.addChildState(this.mainNetworkReadyState, this.defaultState);
            this.addChildState(this.wsServerPreparingState, this.mainNetworkReadyState);
            this.addChildState(this.wsClientPreparingState, this.mainNetworkReadyState);
            this.addChildState(this.pcHttpServerPreparingState, this.mainNetworkReadyState);
            this.addChildState(this.connectionReadyState, this.mainNetworkReadyState);
            this.addChildState(this.wsServerReadyState, this.connectionReadyState);
            this.addChildState(this.wsClientReadyState, this.connectionReadyState);
            this.addChildState(this.pcHttpClientReadyState, this.connectionReadyState);
            this.addChildState(this.pcHttpServerReadyState, this.connectionReadyState);
            this.addChildState(this.connectionLostState, this.mainNetworkReadyState);
            this.addChildState(this.connectionFinishState, this.defaultState);
            this.addState(this.errorState);
            // Starting in IdleState means start-up enters DefaultState and then IdleState, so both
            // enter methods run first.
            this.setInitialState(this.idleState);
        }

        private boolean isIdle() {
            return this.idle;
        }

        /**
         * Builds the managers the states depend on and starts a background fetch of global
         * devices; binder paths and the receiver read globalDeviceManager, mostly without a null
         * check, once this has run.
         */
        @Override
        protected void onInit() {
            MiShareLogger.debug(TAG, "onInit()");
            globalDeviceManager = new GlobalDeviceManager(getBaseContext(), synergyListener);
            globalDeviceManager.fetchGlobalDevices(false, null);
            websocketManager = new WebSocketManager(ConnectivityService.this);
        }

        /**
         * Releases what onInit built and ends all P2P usage.
         */
        @Override
        protected void onQuitting() {
            MiShareLogger.debug(TAG, "onQuitting()");
            if (globalDeviceManager != null) {
                globalDeviceManager.cleanUp();
                globalDeviceManager = null;
            }
            if (websocketManager != null) {
                websocketManager.stop();
                websocketManager = null;
            }
            UnionP2pUsage.getInstance().endAllUse();
        }

        /**
         * Catch-all parent; its enter makes sure the empty-id device exists. The messages it lists
         * are handled the same way whatever child is current, and anything else lands in
         * ErrorState.
         */
        class DefaultState extends State {
            DefaultState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug(TAG, "DefaultState");
                addOrUpdateDevice("", null);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(TAG, String.format("DefaultState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Starts the websocket server on the default interface, with a port from
                    // NetworkUtils.findFreePort(50000, 60000). With no current device it reports
                    // failure 13 instead.
                    case 11:
                        if (currentDevice != null) {
                            websocketManager.setListener(currentDevice);
                            websocketManager.startServer(P2pChannelUtils.getDefaultNetworkInterface(), NetworkUtils.findFreePort(50000, 60000));
                        } else {
                            sendMessage(13);
                        }
                        return true;
                    // Server start results wait for a later state: deferMessage keeps them for the
                    // state after the next transition, where WifiP2pPreparingState acts on 12 and
                    // 13 and IdleState closes a server that started too late; BleConnectingState
                    // looks for them with hasDeferredMessages when cancelled.
                    case 12:
                    case 13:
                        deferMessage(msg);
                        return true;
                    // Websocket connection events that reach this level are dropped.
                    case 17:
                    case 18:
                        break;
                    // A connect request that the current state did not take: a device other than
                    // currentDevice is refused with failure 21 and its callback cleared, so it is
                    // not reported again, and a repeat for currentDevice is ignored. A null
                    // callback throws inside the try and is only logged.
                    case 1048577:
                    case 3145731: {
                        Device device = devices.get(msg.obj.toString());
                        if (currentDevice != device && device != null) {
                            try {
                                device.callback.onConnectionFailure(21);
                            } catch (Exception e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                            device.callback = null;
                        }
                        break;
                    }
                    // Sent by ConnectionReadyState and ConnectionFinishState to end the BLE link;
                    // only the sending side disconnects, using the id in msg.obj.
                    case 1048591:
                        if (sending) {
                            bleManager.disconnect((String) msg.obj);
                        }
                        return true;
                    // BLE connect results and P2P info that no current state wants are dropped
                    // here.
                    case 1048578:
                    case 1048579:
                    case 1048589:
                        return true;
                    // Group creation. On the isMirrorAdvConnect path no group is made and message
                    // 11 starts the websocket server at once. Otherwise the P2P lock is requested
                    // and the group gets a random 16-character name and passphrase, on 5 GHz only
                    // when dual band is usable and the peer's 5g extra is true.
                    case 2097153:
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            MiShareLogger.debug(TAG, "isSynergyOk: " + globalDeviceManager.startMirrorAdvConnection());
                            sendDeviceMessage("", 11);
                            return true;
                        }
                        if (currentDevice != null) {
                            UnionP2pUsage.getInstance().startUse(new P2pUsage.UsageCallback() {
                                private void createGroup(P2pConnection p2pConnection, Device device) {
                                    p2pConnection.createGroup(MiShareUtils.randomString(16), MiShareUtils.randomString(16),
                                            NetworkUtils.canUseDualBand(ConnectivityService.this, true) && device.extras.getBoolean("5g"),
                                            DeviceUtil.isTurboModeEnabled(device));
                                }

                                @Override
                                public void onInUse(boolean usageOk, String label) {
                                    if (usageOk) {
                                        MiShareUtils.acceptIfBothNotNull(p2pManager, currentDevice,
                                                (BiConsumer<P2pConnection, Device>) (p2pConnection, device) -> createGroup(p2pConnection, device));
                                    } else {
                                        // Without the P2P lock the connection fails with 22 and a
                                        // disconnect follows.
                                        try {
                                            currentDevice.callback.onConnectionFailure(22);
                                        } catch (Exception e) {
                                            MiShareLogger.errorWithThrowable(TAG, "", e);
                                        }
                                        sendMessage(19);
                                    }
                                }
                            });
                            // 2097155 is queued 2000 ms later as a deadline; 2097154 from a
                            // successful creation removes it.
                            sendMessageDelayed(2097155, 2000L);
                        }
                        return true;
                    // Group ready: the deadline and any queued retry are dropped and message 11,
                    // sent to the empty id, starts the websocket server.
                    case 2097154:
                        removeMessages(2097155);
                        removeMessages(2097153);
                        sendDeviceMessage("", 11);
                        return true;
                    // Group creation failed or the 2000 ms deadline passed. A queued retry means
                    // there is nothing more to do. Otherwise, with retryCount at 0, 1 and 2 any
                    // P2P connect is cancelled and creation retried after 300 ms; the fourth
                    // failure resets the count to 0, reports 15 and disconnects.
                    case 2097155:
                        removeMessages(2097155);
                        if (hasMessages(2097153)) {
                            return true;
                        }
                        if (retryCount < 3) {
                            MiShareLogger.debug(TAG, "create group failed, retry later:" + retryCount);
                            retryCount++;
                            sendMessage(2097156);
                            sendMessageDelayed(2097153, 300L);
                        } else {
                            MiShareLogger.warn(TAG, "give up create group");
                            retryCount = 0;
                            try {
                                StatTracker.trackEvent(NetworkUtils.isHighBandConnected(ConnectivityService.this) ? "\u521b\u5efaGroup\u5931\u8d25"
                                        : "\u521b\u5efaGroup\u5931\u8d25_\u975e5G");
                                currentDevice.callback.onConnectionFailure(15);
                            } catch (Exception e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                            sendMessage(19);
                        }
                        return true;
                    // Cancels a P2P connect in progress; sent by IdleState.enter,
                    // ConnectionLostState and the retry above.
                    case 2097156:
                        if (p2pManager != null) {
                            p2pManager.cancelConnect();
                        }
                        return true;
                    case 2097157:
                    case 2097158:
                        return true;
                    // Link loss for another device is absorbed; for currentDevice the handler
                    // returns false, leaving the message unhandled at the top of the chain.
                    case 2097164:
                        return !TextUtils.equals((String) msg.obj, currentDevice.deviceId);
                    case 2097165:
                    case 3145741:
                        return true;
                    // Any other message moves the machine to ErrorState, whose enter broadcasts a
                    // restart request.
                    default: {
                        IState state = getCurrentState();
                        MiShareLogger.error(TAG, "not handled msg leads to error what=0x" + Integer.toHexString(msg.what)
                                + ",state=" + (state == null ? "null" : state.getName()));
                        transitionTo(errorState);
                        return true;
                    }
                }
                return true;
            }
        }

        /**
         * Resting state between connections: it starts outgoing BLE and PC-send connections and PC
         * receives, and tidies up after the last connection on entry.
         */
        class IdleState extends State {
            IdleState() {
            }

            /**
             * Only hotspot-guided devices lose their PC task entry on the way back to idle.
             */
            private void removePcTaskIfNeeded() {
                if (currentDevice.isHotspotGuided()) {
                    wifiApTasks.remove(currentDevice.deviceId);
                }
            }

            @Override
            public void enter() {
                // Leaving a connection: the device hears state 0, its PC task is dropped when
                // hotspot-guided, and an immediate what-0 message lets an overdue device expire
                // now that it is no longer protected as currentDevice.
                Device lastDevice = currentDevice;
                boolean disconnectedActiveDevice;
                if (currentDevice != null) {
                    notifyStateChanged(currentDevice, 0);
                    removePcTaskIfNeeded();
                    mainHandler.obtainMessage(0, currentDevice.deviceId).sendToTarget();
                    currentDevice = null;
                    disconnectedActiveDevice = true;
                } else {
                    disconnectedActiveDevice = false;
                }
                // Any P2P connect is cancelled on entry unless a cancel is already queued or
                // screen projection, mirroring or sharing is running.
                if (!hasMessages(2097156) && !DrariRoCastHelper.isScreenProjecting(ConnectivityService.this.getApplicationContext())
                        && !MirrorManagerHelper.isMirrorWorking(ConnectivityService.this.getApplicationContext()) && !globalDeviceManager.isSharing()) {
                    sendDeviceMessage("", 2097156);
                }
                // idle must be true before updateWifiState, which reads isIdle to decide whether a
                // network is still needed.
                idle = true;
                updateWifiState();
                if (bleManager != null) {
                    bleManager.onIdle(disconnectedActiveDevice);
                }
                // The P2P channel is closed 5000 ms after going idle unless
                // BLE_READ_DEVICE_REQUEST restarts the timer.
                sendMessageDelayed(2097165, 5000L);
                retryCount = 0;
                FileLogger.close();
                if (globalDeviceManager.isMirrorAdvConnect(lastDevice)) {
                    MiShareLogger.debug(TAG, "free isSynergyOk: " + globalDeviceManager.stopMirrorAdvConnection());
                }
                // Any P2P usage still held is released here, whichever path led back to idle.
                UnionP2pUsage.getInstance().endAllUse();
            }

            @Override
            public void exit() {
                // Cleared before updateWifiState, so BLE hears that a network is needed again.
                idle = false;
                updateWifiState();
                removeMessages(2097165);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(TAG, String.format("IdleState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    case 5:
                        break;
                    // A websocket server that came up after the connection was abandoned is
                    // closed.
                    case 12:
                        websocketManager.close();
                        break;
                    // Outgoing BLE connection. sending is set first, even when the request is then
                    // refused, and a device without a callback is ignored. A running hotspot host
                    // refuses with 7 and screen projection with 8, staying idle; otherwise BLE
                    // connect starts, the machine enters BleConnectingState and scanning is paused
                    // until BLE connects or fails.
                    case 1048577: {
                        sending = true;
                        Device device = devices.get(msg.obj.toString());
                        if (device != null && device.callback != null) {
                            currentDevice = device;
                            if (wifiHotspotManager.isHostAvailable()) {
                                try {
                                    StatTracker.trackEvent("\u53d1\u9001\u7aef\u6b63\u5728\u4f7f\u7528\u70ed\u70b9");
                                    currentDevice.callback.onConnectionFailure(7);
                                } catch (RemoteException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                                return true;
                            }
                            if (DrariRoCastHelper.isScreenProjecting(ConnectivityService.this)) {
                                try {
                                    StatTracker.trackEvent("\u53d1\u9001\u7aef\u6b63\u5728\u4f7f\u7528\u6295\u5c4f");
                                    currentDevice.callback.onConnectionFailure(8);
                                } catch (RemoteException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                                return true;
                            }
                            bleManager.connect(device.deviceId);
                            transitionTo(bleConnectingState);
                            MiShareLogger.debug(TAG, "[SCAN]Idle.BLE_CONNECT stop scan a while");
                            bleManager.stopDiscovery();
                            bleManager.setConnecting(true);
                            try {
                                // A broadcast with a 5000 value also goes to a fixed external
                                // package; a failure to send it is only logged.
                                Intent intent = new Intent("miui.bluetooth.FAST_CONNECT_STOP_BLE_SCAN");
                                intent.putExtra("FAST_CONNECT_STOP_BLE_SCAN_TIME", 5000);
                                intent.setPackage("com.xiaomi.bluetooth");
                                ConnectivityService.this.sendBroadcast(intent);
                            } catch (Exception e) {
                                MiShareLogger.error(TAG, "disable xiaomi scan failed");
                            }
                            FileLogger.open();
                            FileLogger.write("SEND:\tBLE connect");
                        }
                        return true;
                    }
                    case 18:
                    case 19:
                        return true;
                    // A BLE connection that succeeds while idle is closed again, and scanning
                    // resumes when discovery is on.
                    case 1048578:
                        bleManager.disconnect((String) msg.obj);
                        MiShareLogger.debug(TAG, "[SCAN]Idle.BLE_CONNECT_SUCCESS start scan:" + discovering);
                        if (discovering) {
                            bleManager.startDiscovery(false);
                        }
                        return true;
                    // A peer is reading this device: the P2P channel is set up and the 5000 ms
                    // idle close timer starts over.
                    case 1048583:
                        p2pManager.initializeChannel();
                        removeMessages(2097165);
                        sendMessageDelayed(2097165, 5000L);
                        return true;
                    case 1048579:
                    case 1048592:
                    case 1048593:
                        return true;
                    // Incoming connection from a peer that wrote its P2P info, so this side
                    // receives. Advertisers hear onDeviceConnecting and the machine moves to
                    // WifiP2pPreparingState, where 2097159, sent by acceptConnection when the
                    // stored main network type is 1, starts the connect.
                    case 1048589: {
                        sending = false;
                        Device device = devices.get(msg.obj.toString());
                        if (device == null) {
                            return true;
                        }
                        currentDevice = device;
                        removeMessages(1048590);
                        notifyDeviceConnecting(currentDevice);
                        bleManager.setConnecting(false);
                        transitionTo(wifiP2pPreparingState);
                        FileLogger.open();
                        FileLogger.write("RECV:\tBLE receive p2p info");
                        MiShareLogger.debug(TAG, "[CONNECT]Idle.BLE_RECEIVE_P2P_INFO");
                        return true;
                    }
                    // A P2P connect result while idle leads to removing the group.
                    case 2097160:
                    case 2097161:
                        if (p2pManager != null) {
                            p2pManager.removeGroup();
                        }
                        return true;
                    case 2097157:
                    case 2097158:
                    case 2097164:
                        return true;
                    case 2097165:
                        if (p2pManager != null) {
                            p2pManager.closeChannelIfNeeded();
                        }
                        return true;
                    case 2097162:
                        return true;
                    // Accepting a PC send: this side receives and goes to PcReceiverPendingState,
                    // which announces the mission on entry.
                    case 3145729:
                        sending = false;
                        currentDevice = devices.get(msg.obj.toString());
                        transitionTo(pcReceiverPendingState);
                        return true;
                    // Outgoing PC send, decided by s in the extras: 0, or the isMirrorAdvConnect
                    // path, proceeds; 1 fails with 5; 2 fails with 3; any other value, such as the
                    // -2 default when s is missing, reports nothing and stays idle.
                    case 3145731: {
                        Device device = devices.get(msg.obj.toString());
                        if (device == null) {
                            return true;
                        }
                        int state = device.extras.getInt("s", -2);
                        if (state != 0 && !globalDeviceManager.isMirrorAdvConnect(device)) {
                            if (state == 1) {
                                try {
                                    device.callback.onConnectionFailure(5);
                                } catch (RemoteException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                            } else if (state == 2) {
                                try {
                                    device.callback.onConnectionFailure(3);
                                } catch (RemoteException e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                            }
                        } else {
                            sending = true;
                            currentDevice = device;
                            // 3145737 is queued before the transition, and the transition
                            // completes first, so PcWifiApJudgingState is current when it is
                            // handled.
                            sendMessage(3145737);
                            transitionTo(pcWifiApJudgingState);
                        }
                        return true;
                    }
                    case 3145741:
                    case 3145751:
                        return true;
                    default:
                        return false;
                }
                return true;
            }
        }

        /**
         * Parent of BleConnectingState; its enter reports state 1 before the child's enter starts
         * the BLE timer.
         */
        class ConnectingState extends State {
            ConnectingState() {
            }

            @Override
            public void enter() {
                notifyStateChanged(currentDevice, 1);
            }
        }

        /**
         * Waits up to 12000 ms for BLE while DefaultState creates the P2P group in parallel
         * through 2097153.
         */
        class BleConnectingState extends State {
            BleConnectingState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug(TAG, "[CONNECT]BleConnectingState will create p2p group");
                sendMessageDelayed(1048580, 12000L);
                sendMessage(2097153);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(TAG, String.format("BleConnectingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Cancel while connecting undoes the furthest group or server step found: a
                    // deferred or queued 12 closes the started server; otherwise only the first of
                    // 13, 2097154 and 2097153 found queued is removed. The BLE deadline is then
                    // dropped and the machine returns to idle.
                    case 19:
                        if (hasDeferredMessages(12)) {
                            removeDeferredMessages(12);
                            websocketManager.close();
                        } else if (!hasMessages(12)) {
                            if (hasMessages(13)) {
                                removeMessages(13);
                            } else if (hasMessages(2097154)) {
                                removeMessages(2097154);
                            } else if (hasMessages(2097153)) {
                                removeMessages(2097153);
                            }
                        } else {
                            removeMessages(12);
                            websocketManager.close();
                        }
                        removeMessages(1048580);
                        transitionTo(idleState);
                        return true;
                    // Only a success for currentDevice counts; results for other ids are logged
                    // and ignored.
                    case 1048578:
                        if (TextUtils.equals((String) msg.obj, currentDevice.deviceId)) {
                            removeMessages(1048580);
                            transitionTo(bleConnectedState);
                            MiShareLogger.debug(TAG, "[SCAN]BleConnecting.BLE_CONNECT_SUCCESS start scan:" + discovering);
                            if (discovering) {
                                bleManager.startDiscovery(false);
                            }
                            FileLogger.write("SEND:\tBLE connect success");
                        } else {
                            MiShareLogger.error(TAG, "receiving non-current message id=" + msg.obj + " current=" + currentDevice.deviceId);
                        }
                        return true;
                    // BLE failure for currentDevice reports 13, resumes scanning when discovering
                    // and disconnects through 19.
                    case 1048579:
                        if (TextUtils.equals((String) msg.obj, currentDevice.deviceId)) {
                            removeMessages(1048580);
                            try {
                                currentDevice.callback.onConnectionFailure(13);
                                MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", "BLE\u8fde\u63a5\u9519\u8bef");
                            } catch (Exception e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                            MiShareLogger.debug(TAG, "[SCAN]BleConnecting.BLE_CONNECT_FAILURE start scan:" + discovering);
                            if (discovering) {
                                bleManager.startDiscovery(false);
                            }
                            FileLogger.write("SEND:\tBLE connect failure");
                            sendMessage(19);
                        } else {
                            MiShareLogger.error(TAG, "receiving non-current message id=" + msg.obj + " current=" + currentDevice.deviceId);
                        }
                        return true;
                    // The deadline reports 14 without checking any id, since the timer message
                    // carries none.
                    case 1048580:
                        try {
                            currentDevice.callback.onConnectionFailure(14);
                            StatTracker.trackEvent("\u84dd\u7259\u8fde\u63a5\u8d85\u65f6");
                            MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", "BLE\u8fde\u63a5\u8d85\u65f6");
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                        MiShareLogger.debug(TAG, "[SCAN]BleConnecting.BLE_CONNECT_TIMEOUT start scan:" + discovering);
                        if (discovering) {
                            bleManager.startDiscovery(false);
                        }
                        FileLogger.write("SEND:\tBLE connect timeout");
                        sendMessage(19);
                        return true;
                    // Each connecting event for currentDevice moves the 12000 ms deadline forward:
                    // an event at 8 s pushes it to 20 s.
                    case 1048593:
                        if (TextUtils.equals((String) msg.obj, currentDevice.deviceId)) {
                            MiShareLogger.debug(TAG, "[SCAN]BleConnecting.BLE_CONNECTING start scan:" + discovering);
                            removeMessages(1048580);
                            sendMessageDelayed(1048580, 12000L);
                        }
                        return true;
                    case 2097157:
                    case 2097158:
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Parent of BleConnectedState and PcReceiverPendingState with no handling of its own.
         */
        class PassiveState extends State {
            PassiveState() {
            }

            @Override
            public void enter() {
            }
        }

        /**
         * Reads the peer's status over BLE right after connecting and then either refuses or moves
         * to P2P preparation.
         */
        class BleConnectedState extends State {
            BleConnectedState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug(TAG, "[CONNECT]BleConnectedState");
                sendMessage(1048582);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("BleConnectedState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Disconnect only closes BLE here; the 1048592 that follows moves to
                    // IdleState.
                    case 19:
                        bleManager.disconnect(currentDevice.deviceId);
                        return true;
                    case 1048582:
                        bleManager.readDeviceStatus(currentDevice.deviceId);
                        return true;
                    // Status for currentDevice: s equal to 1, unless on the isMirrorAdvConnect
                    // path, refuses by busyReason (1 gives 11, 2 gives 12, anything else 5) and
                    // disconnects; any other s continues to WifiP2pPreparingState.
                    case 1048584:
                        if (TextUtils.equals((String) msg.obj, currentDevice.deviceId)) {
                            if (currentDevice.extras.getInt("s") == 1 && !globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                                int reason = currentDevice.extras.getInt("busyReason");
                                try {
                                    if (reason == 1) {
                                        StatTracker.trackEvent("\u63a5\u6536\u7aef\u955c\u50cf");
                                        currentDevice.callback.onConnectionFailure(11);
                                    } else if (reason == 2) {
                                        StatTracker.trackEvent("\u63a5\u6536\u7aef\u70ed\u70b9");
                                        currentDevice.callback.onConnectionFailure(12);
                                    } else {
                                        currentDevice.callback.onConnectionFailure(5);
                                    }
                                } catch (Exception e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                                sendMessage(19);
                            } else {
                                FileLogger.write("SEND:\tBLE read status");
                                transitionTo(wifiP2pPreparingState);
                            }
                        } else {
                            MiShareLogger.error(TAG, "receiving non-current message id=" + msg.obj + " current=" + currentDevice.deviceId);
                        }
                        return true;
                    // A failed status read reports 13 and disconnects.
                    case 1048585:
                        try {
                            currentDevice.callback.onConnectionFailure(13);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                        sendMessage(19);
                        return true;
                    case 1048592:
                        transitionTo(idleState);
                        return true;
                    case 2097157:
                    case 2097158:
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Absorbing state outside DefaultState: every message is handled and none moves the
         * machine on. A disconnect with a current device still reports state 0 to it.
         */
        class ErrorState extends State {
            ErrorState() {
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(TAG, String.format("ErrorState processMessage(0x%06X) return HANDLED", msg.what));
                if (msg.what == 19 && currentDevice != null) {
                    notifyStateChanged(currentDevice, 0);
                }
                return true;
            }

            @Override
            public void enter() {
                // Entering logs a message and sends the restart action by local broadcast.
                MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService",
                        "MiShare\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u5f00\u5173");
                Intent intent = new Intent(ConnectivityService.this, MiShareService.class);
                intent.setAction("com.miui.mishare.action.RESTART_MISHARE");
                LocalBroadcastManager.getInstance(ConnectivityService.this).sendBroadcast(intent);
            }
        }

        /**
         * Decides on 3145737 how to host a PC send, or fails back to idle.
         */
        class PcWifiApJudgingState extends State {
            PcWifiApJudgingState() {
            }

            @Override
            public void enter() {
                super.enter();
                MiShareLogger.debug(ConnectivityService.TAG, "PCWifiApJudgingState");
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("PCWifiApJudgingState processMessage(0x%06X)", msg.what));
                if (msg.what != 3145737) {
                    return false;
                }
                boolean support20 = currentDevice.extras != null && currentDevice.extras.getBoolean("support_2.0");
                BaseBundle configExtras = currentDevice.config.getExtras();
                // pc_file_count must be in the config extras; without it only an error is logged
                // before returning to idle.
                if (configExtras != null && configExtras.getInt("pc_file_count", -1) != -1) {
                    boolean apEnabled = wifiHotspotManager.isHostAvailable();
                    boolean isScreenProjecting = DrariRoCastHelper.isScreenProjecting(ConnectivityService.this.getApplicationContext());
                    // A running hotspot host or screen projection refuses with 7 or 8.
                    if (!apEnabled && !isScreenProjecting) {
                        int fileCount = configExtras.getInt("pc_file_count", -1);
                        String pcTaskId = configExtras.getString("pc_t_id");
                        // With a task id in pc_t_id, a random channel is picked and a
                        // WifiApTaskInfo stored for the device; a 2.0 peer takes the P2P host
                        // path, an older peer the hotspot path with the channel in arg1.
                        if (!TextUtils.isEmpty(pcTaskId)) {
                            int channel = ShareHelper.randomPort();
                            WifiApTaskInfo wifiApTaskInfo = new WifiApTaskInfo(ShareHelper.parseDecimal(pcTaskId), fileCount, 0,
                                    ShareHelper.getDeviceName(ConnectivityService.this), channel);
                            wifiApTaskInfo.setSupport2_0(support20);
                            wifiApTasks.put(currentDevice.deviceId, wifiApTaskInfo);
                            State target;
                            if (support20) {
                                sendMessage(3145743);
                                target = pcWifiP2pHostPreparingState;
                            } else {
                                sendMessageWithArgs(3145738, channel, 0);
                                target = pcWifiApHostPreparingState;
                            }
                            transitionTo(target);
                            return true;
                        }
                        // An empty pc_t_id reports 127.
                        try {
                            StatTracker.trackEvent("\u83b7\u53d6\u4efb\u52a1ID\u5931\u8d25");
                            currentDevice.callback.onConnectionFailure(127);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                    } else {
                        try {
                            currentDevice.callback.onConnectionFailure(apEnabled ? 7 : 8);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                    }
                } else {
                    MiShareLogger.error(ConnectivityService.TAG, "connection config must have filecount");
                }
                transitionTo(idleState);
                return true;
            }
        }

        /**
         * Sends the PC task info over BLE and, once the PC accepts, joins the P2P group the PC
         * describes.
         */
        class PcWifiP2pHostPreparingState extends State {
            /**
             * Task id of the task sent in 3145743, used for cancel and mission cleanup.
             */
            private String taskIdStr;

            PcWifiP2pHostPreparingState() {
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("[CONNECT]PCWifiP2pHostPreparingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Disconnect or cancel: the mission is dropped, the 30 s answer timer stopped,
                    // the task cancelled over BLE, and the machine returns to idle.
                    case 19:
                    case 20:
                        missions.remove(taskIdStr);
                        removeMessages(3145734);
                        bleManager.cancelPcTask(ShareHelper.parseHex(currentDevice.deviceId), ShareHelper.parseDecimal(taskIdStr));
                        transitionTo(idleState);
                        return true;
                    // Waits 30000 ms for the PC's answer before 3145734 gives up.
                    case 3145743: {
                        WifiApTaskInfo info = wifiApTasks.get(currentDevice.deviceId);
                        if (info == null) {
                            MiShareLogger.error(ConnectivityService.TAG, "must have wifi ap task");
                            transitionTo(idleState);
                            return true;
                        }
                        taskIdStr = info.getTaskIdStr();
                        bleManager.sendPcTaskInfo(ShareHelper.parseHex(currentDevice.deviceId), info);
                        sendMessageDelayed(3145734, 30000L);
                        return true;
                    }
                    // Connect step, shaped like WifiP2pPreparingState's 2097159, with failure 25
                    // when the P2P lock is refused. The 10000 ms deadline is started only once.
                    case 2097159: {
                        boolean isSynergyOk = globalDeviceManager.isMirrorAdvConnect(currentDevice);
                        MiShareLogger.debug(ConnectivityService.TAG, "PCWifiP2pHostPreparingState handle WIFI_P2P_CONNECT " + isSynergyOk);
                        if (isSynergyOk) {
                            MiShareLogger.debug(ConnectivityService.TAG, "isSynergyOk: " + globalDeviceManager.startMirrorAdvConnection());
                            notifyStateChanged(currentDevice, 1);
                            removeMessages(2097162);
                            transitionTo(mainNetworkReadyState);
                            return true;
                        }
                        MiShareLogger.debug(ConnectivityService.TAG, "has none adv connect, will get p2p lock");
                        UnionP2pUsage.getInstance().startUse(new P2pUsage.UsageCallback() {
                            @Override
                            public void onInUse(boolean isUnityPermit, String usedBy) {
                                if (isUnityPermit) {
                                    MiShareUtils.acceptIfBothNotNull(p2pManager, currentDevice,
                                            (BiConsumer<P2pConnection, Device>) P2pConnection::connect);
                                } else {
                                    try {
                                        currentDevice.callback.onConnectionFailure(25);
                                    } catch (Exception e) {
                                        MiShareLogger.errorWithThrowable(TAG, "", e);
                                    }
                                    missions.remove(taskIdStr);
                                    transitionTo(idleState);
                                }
                            }
                        });
                        notifyStateChanged(currentDevice, 1);
                        if (!hasMessages(2097162)) {
                            sendMessageDelayed(2097162, 10000L);
                        }
                        return true;
                    }
                    // Success moves on only on the sending side.
                    case 2097160:
                        removeMessages(2097162);
                        FileLogger.write(sending ? "SEND:\tP2P connect success" : "RECV:\tP2P connect success");
                        if (sending) {
                            transitionTo(mainNetworkReadyState);
                        }
                        return true;
                    // Failure retries: the group is removed and 2097159 sent again after 200 ms,
                    // until the 10000 ms deadline 2097162 ends it.
                    case 2097161:
                        sendMessage(2097163);
                        return true;
                    // Deadline: failure 16, group removed, any queued retry dropped, idle.
                    case 2097162:
                        try {
                            currentDevice.callback.onConnectionFailure(16);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                        p2pManager.removeGroup();
                        removeMessages(2097159);
                        missions.remove(taskIdStr);
                        transitionTo(idleState);
                        return true;
                    case 2097163:
                        p2pManager.removeGroup();
                        sendMessageDelayed(2097159, 200L);
                        return true;
                    // PC rejected this task: reason r maps 80 to 202, 144 to 203, 255 to 204 and
                    // anything else to 201; a missing r defaults to 16, giving 201.
                    case 3145732: {
                        Bundle data = msg.getData();
                        if (TextUtils.equals(data.getString("ti"), taskIdStr)) {
                            removeMessages(3145734);
                            try {
                                missions.remove(taskIdStr);
                                int reason = data.getInt("r", 16);
                                int code = reason != 80 ? reason != 144 ? reason != 255 ? 201 : 204 : 203 : 202;
                                currentDevice.callback.onConnectionFailure(code);
                            } catch (Exception e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                            transitionTo(idleState);
                        }
                        return true;
                    }
                    // PC accepted: the network name is built from sih, the passphrase from sih and
                    // n, and channel c becomes a frequency; all three go into the device extras
                    // before 2097159 starts the connect.
                    case 3145733: {
                        Bundle data = msg.getData();
                        String taskId = data.getString("ti");
                        if (TextUtils.equals(taskId, taskIdStr)) {
                            removeMessages(3145734);
                            int shortIdHash = data.getInt("sih");
                            int nonce = data.getInt("n");
                            int channel = data.getInt("c");
                            String ssid = ShareHelper.buildDirectSsid(shortIdHash);
                            String psk = ShareHelper.encodeTokenWithString(shortIdHash, "", nonce);
                            int frequency = P2pChannelUtils.channelToFrequency(channel);
                            // the passphrase itself is not written to the log
                            MiShareLogger.debug(TAG, String.format("[CONNECT]PCWifiP2pHostPreparingState receive Info [taskId:%s; shortIdHash:%s nonce:%s channel:%s]=>parse p2p info [ssid:%s; psk:%s freq:%d]",
                                    taskId, shortIdHash, nonce, channel, ssid, "***", frequency));
                            currentDevice.extras.putString("ssid", ssid);
                            currentDevice.extras.putString("psk", psk);
                            currentDevice.extras.putInt("p2p_freq", frequency);
                            sendMessage(2097159);
                        }
                        return true;
                    }
                    // No answer in 30 s: failure 3 and idle.
                    case 3145734:
                        try {
                            currentDevice.callback.onConnectionFailure(3);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                        missions.remove(taskIdStr);
                        transitionTo(idleState);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void enter() {
                super.enter();
                MiShareLogger.debug(ConnectivityService.TAG, "[CONNECT]PCWifiP2pHostPreparingState");
            }

            /**
             * Exit drops the retry and deadline so they cannot fire in the next state.
             */
            @Override
            public void exit() {
                super.exit();
                removeMessages(2097159);
                removeMessages(2097162);
            }
        }

        /**
         * Starts a hotspot for an older PC and waits for hostApCallback to report.
         */
        class PcWifiApHostPreparingState extends State {
            PcWifiApHostPreparingState() {
            }

            @Override
            public void enter() {
                super.enter();
                MiShareLogger.debug(ConnectivityService.TAG, "[CONNECT]PCWifiAPHostPreparingState");
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("[CONNECT]PCWifiAPHostPreparingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    case 20:
                        transitionTo(idleState);
                        return true;
                    // On the isMirrorAdvConnect path no hotspot is started and 3145739 follows at
                    // once with arg1 0, so the task's channel becomes 0. Otherwise the hotspot
                    // config uses arg1 and arg2, 5 GHz when dual band is usable and ap_5g is set,
                    // and the host starts once the P2P lock is granted.
                    case 3145738: {
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            MiShareLogger.debug(ConnectivityService.TAG, "isSynergyOk: " + globalDeviceManager.startMirrorAdvConnection());
                            sendMessage(3145739);
                            return true;
                        }
                        boolean enable5g = NetworkUtils.canUseDualBand(ConnectivityService.this, true) && currentDevice.extras.getBoolean("ap_5g", false);
                        final WifiApConfig apConfig = ShareHelper.buildConfig(ConnectivityService.this, enable5g, msg.arg1, msg.arg2);
                        UnionP2pUsage.getInstance().startUse(new P2pUsage.UsageCallback() {
                            @Override
                            public void onInUse(boolean usageOk, String label) {
                                if (usageOk) {
                                    MiShareUtils.acceptIfNotNull(wifiHotspotManager, (Consumer<WifiShareManager>) manager -> manager.startHost(apConfig));
                                    return;
                                }
                                // Without the lock: failure 24 and a disconnect, which
                                // ConnectionReleaseState handles.
                                try {
                                    currentDevice.callback.onConnectionFailure(24);
                                } catch (Exception e) {
                                    MiShareLogger.errorWithThrowable(TAG, "", e);
                                }
                                sendMessage(19);
                            }
                        });
                        return true;
                    }
                    // Hotspot up: the task records the channel it actually got before the machine
                    // moves on.
                    case 3145739: {
                        WifiApTaskInfo taskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (taskInfo != null) {
                            taskInfo.setChannel(msg.arg1);
                        }
                        transitionTo(mainNetworkReadyState);
                        return true;
                    }
                    case 3145741:
                        try {
                            currentDevice.callback.onConnectionFailure(200);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "ap closed, create host ap fail:", e);
                        }
                        transitionTo(idleState);
                        // falls through to the start failure handling
                    case 3145740:
                        try {
                            StatTracker.trackApEvent("\u521b\u5efaAP\u5931\u8d25");
                            currentDevice.callback.onConnectionFailure(127);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "create host ap fail:", e);
                        }
                        transitionTo(idleState);
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Receiving side of a PC send: joins the network the PC announced, by P2P for 2.0 peers or
         * as a hotspot guest otherwise.
         */
        class PcWifiApGuestPreparingState extends State {
            /**
             * Task id taken from the ti data of 3145748 and cleared on exit.
             */
            private String taskIdStr;
            private boolean support20;

            PcWifiApGuestPreparingState() {
            }

            @Override
            public void enter() {
                // support20 is fixed on entry and picks P2P or hotspot teardown in every later
                // branch.
                WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                support20 = wifiApTaskInfo != null && wifiApTaskInfo.isSupport2_0();
            }

            @Override
            public void exit() {
                super.exit();
                taskIdStr = null;
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("PCWifiAPGuestPreparingState processMessage(0x%06X)", msg.what));
                State target;
                switch (msg.what) {
                    // Local cancel: the PC task is refused over BLE, the mission dropped and the
                    // network left.
                    case 20: {
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (wifiApTaskInfo != null) {
                            bleManager.respondPcTask(wifiApTaskInfo.getRemoteDeviceId(), wifiApTaskInfo.getTaskId(), false);
                            missions.remove(wifiApTaskInfo.getTaskIdStr());
                        }
                        if (support20) {
                            removeMessages(2097162);
                            p2pManager.removeGroup();
                        } else {
                            wifiHotspotManager.disconnectFromHost();
                        }
                        target = connectionFinishState;
                        break;
                    }
                    // PC cancelled: the network is left and the transfer callback hears a sender
                    // cancel with reason 2.
                    case 3145736: {
                        if (support20) {
                            removeMessages(2097162);
                            p2pManager.removeGroup();
                        } else {
                            wifiHotspotManager.disconnectFromHost();
                        }
                        String taskId = msg.getData().getString("ti");
                        IFileTransferCallback fileCallback = getFileCallback(taskId);
                        if (fileCallback != null) {
                            try {
                                fileCallback.onCancelled(taskId, true, 2);
                            } catch (RemoteException e) {
                                MiShareLogger.errorWithThrowable(TAG, "", e);
                            }
                        }
                        target = connectionFinishState;
                        break;
                    }
                    // Joined: 3145763 with the task id is queued before the move to
                    // PcHttpClientReadyState, which starts the receive when it handles it.
                    case 2097160:
                    case 3145749:
                        removeMessages(2097162);
                        sendMessageWithObj(3145763, taskIdStr);
                        target = pcHttpClientReadyState;
                        break;
                    // Join failed or timed out: the mission is dropped, cancelled 0, failure 200,
                    // idle.
                    case 2097161:
                    case 2097162:
                    case 3145750:
                        try {
                            removeMessages(2097162);
                            missions.remove(taskIdStr);
                            notifyFileCancelled(currentDevice, taskIdStr, 0);
                            currentDevice.callback.onConnectionFailure(200);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(TAG, "", e);
                        }
                        target = idleState;
                        break;
                    // Join request. A ti in the data replaces taskIdStr, and the
                    // isMirrorAdvConnect path counts as joined at once. Otherwise, with the P2P
                    // lock, a 2.0 peer's ssid, password and channel frequency go into the device
                    // extras before connecting, under a 10000 ms deadline; older peers join the
                    // hotspot. Without the lock: failure 26, cancelled 4, disconnect.
                    case 3145748: {
                        final WifiApConfig config = (WifiApConfig) msg.obj;
                        Bundle data = msg.getData();
                        if (data != null && !TextUtils.isEmpty(data.getString("ti"))) {
                            taskIdStr = data.getString("ti");
                        }
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            MiShareLogger.debug(ConnectivityService.TAG, "isSynergyOk: " + globalDeviceManager.startMirrorAdvConnection());
                            sendMessage(3145749);
                        } else {
                            UnionP2pUsage.getInstance().startUse(new P2pUsage.UsageCallback() {
                                @Override
                                public void onInUse(boolean usageOk, String label) {
                                    if (usageOk) {
                                        if (support20) {
                                            MiShareUtils.acceptIfBothNotNull(currentDevice, p2pManager,
                                                    (BiConsumer<Device, P2pConnection>) (device, p2pConnection) -> {
                                                        device.extras.putString("ssid", config.ssid);
                                                        device.extras.putString("psk", config.password);
                                                        device.extras.putInt("p2p_freq", P2pChannelUtils.channelToFrequency(config.channel));
                                                        p2pConnection.connect(device);
                                                    });
                                            if (!hasMessages(2097162)) {
                                                sendMessageDelayed(2097162, 10000L);
                                            }
                                        } else {
                                            MiShareUtils.acceptIfNotNull(wifiHotspotManager, (Consumer<WifiShareManager>) manager -> manager.connectToHost(config));
                                        }
                                    } else {
                                        try {
                                            currentDevice.callback.onConnectionFailure(26);
                                        } catch (Exception e) {
                                            MiShareLogger.errorWithThrowable(TAG, "", e);
                                        }
                                        notifyFileCancelled(currentDevice, taskIdStr, 4);
                                        sendMessage(19);
                                    }
                                }
                            });
                        }
                        return true;
                    }
                    default:
                        // Unlisted messages go to State.processMessage, which reports them not
                        // handled, so ConnectionReleaseState and DefaultState see them next.
                        return super.processMessage(msg);
                }
                transitionTo(target);
                return true;
            }
        }

        /**
         * Waits up to 30 s for the user to accept or refuse a PC's file offer.
         */
        class PcReceiverPendingState extends State {
            PcReceiverPendingState() {
            }

            @Override
            public void enter() {
                sendMessage(3145730);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("PCReceiverPendingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Accept: transition to the guest state, answer yes over BLE, and queue
                    // 3145748 with the PC's ssid, password and channel plus the accept call's
                    // data, which carries ti.
                    case 5: {
                        removeMessages(3145778);
                        transitionTo(pcWifiApGuestPreparingState);
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (wifiApTaskInfo != null) {
                            bleManager.respondPcTask(wifiApTaskInfo.getRemoteDeviceId(), wifiApTaskInfo.getTaskId(), true);
                            WifiApConfig wifiApConfig = new WifiApConfig();
                            wifiApConfig.ssid = wifiApTaskInfo.getApSSID();
                            wifiApConfig.password = wifiApTaskInfo.getApPWD();
                            wifiApConfig.channel = wifiApTaskInfo.getChannel();
                            Message joinMessage = obtainMessage(3145748, wifiApConfig);
                            joinMessage.setData(msg.getData());
                            joinMessage.sendToTarget();
                        } else {
                            MiShareLogger.error(ConnectivityService.TAG, "RECEIVE_FILE task info is null");
                        }
                        return true;
                    }
                    // Refuse: answer no over BLE, drop the mission, return to idle.
                    case 20: {
                        removeMessages(3145778);
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (wifiApTaskInfo != null) {
                            bleManager.respondPcTask(wifiApTaskInfo.getRemoteDeviceId(), wifiApTaskInfo.getTaskId(), false);
                            missions.remove(wifiApTaskInfo.getTaskIdStr());
                        }
                        transitionTo(idleState);
                        return true;
                    }
                    // Entry step: the device counts as authed and reports state 3, and a receive
                    // mission with the decimal task id is stored and announced; 3145778 fires
                    // after 30000 ms unless accept, refuse or cancel removes it.
                    case 3145730: {
                        currentDevice.authed = true;
                        notifyStateChanged(currentDevice, 3);
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (wifiApTaskInfo != null) {
                            Mission mission = new Mission(false, ShareHelper.toDecimalString(wifiApTaskInfo.getTaskId()), wifiApTaskInfo.getFileCount(), true);
                            missions.put(mission.taskId, mission);
                            notifyFileReceived(currentDevice, mission);
                            sendMessageWithObjDelayed(3145778, mission.taskId, 30000L);
                        } else {
                            MiShareLogger.error(ConnectivityService.TAG, "PC_BLE_RECEIVE_MISSION task is null");
                        }
                        return true;
                    }
                    // Sender cancelled before any answer: reason 2.
                    case 3145736: {
                        removeMessages(3145778);
                        String taskId = msg.getData().getString("ti");
                        missions.remove(taskId);
                        notifyFileCancelled(currentDevice, taskId, 2);
                        transitionTo(idleState);
                        return true;
                    }
                    // Nobody answered in time: cancelled with reason 0.
                    case 3145778: {
                        String taskId = (String) msg.obj;
                        missions.remove(taskId);
                        notifyFileCancelled(currentDevice, taskId, 0);
                        transitionTo(idleState);
                        return true;
                    }
                    default:
                        return super.processMessage(msg);
                }
            }
        }

        /**
         * Parent of the preparing states: 19 closes BLE and refuses any PC task, and BLE loss goes
         * straight to idle.
         */
        class ConnectionReleaseState extends State {
            ConnectionReleaseState() {
            }

            @Override
            public void enter() {
            }

            @Override
            public boolean processMessage(Message msg) {
                int what = msg.what;
                if (what != 19) {
                    if (what != 1048592) {
                        return false;
                    }
                } else {
                    bleManager.disconnect(currentDevice.deviceId);
                    WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                    if (wifiApTaskInfo != null) {
                        bleManager.respondPcTask(wifiApTaskInfo.getRemoteDeviceId(), wifiApTaskInfo.getTaskId(), false);
                        missions.remove(wifiApTaskInfo.getTaskIdStr());
                    }
                }
                transitionTo(idleState);
                return true;
            }
        }

        /**
         * Tears down the main network after a connection ends, then hands over to
         * ConnectionFinishState.
         */
        class ConnectionLostState extends State {
            private boolean isSupport20;

            ConnectionLostState() {
            }

            @Override
            public void enter() {
                // Entering clears authed, reports state 4, cancels the TimeoutMonitor entry and
                // sends 19 to start teardown.
                currentDevice.authed = false;
                WifiApTaskInfo info = wifiApTasks.get(currentDevice.deviceId);
                isSupport20 = info != null && info.isSupport2_0();
                notifyStateChanged(currentDevice, 4);
                TimeoutMonitor.getInstance().cancel(currentDevice);
                sendMessage(19);
            }

            @Override
            public void exit() {
                super.exit();
                // Drops a 19 still queued from enter.
                removeMessages(19);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("ConnectionLostState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    case 19: {
                        // Main network type 1 with no group finishes at once; with a group,
                        // 2097156 is sent and the finish waits for 2097157 or 2097158. Type 2
                        // sends 3145742 on the sending side and 3145752 on the receiving side.
                        int mainNetworkType = currentDevice.config.getMainNetworkType();
                        if (mainNetworkType == 1) {
                            if (p2pManager.getGroup() == null) {
                                transitionTo(connectionFinishState);
                                return true;
                            }
                            sendMessage(2097156);
                        } else if (mainNetworkType == 2) {
                            sendMessage(sending ? 3145742 : 3145752);
                        }
                        return true;
                    }
                    case 1048592:
                        return true;
                    case 2097157:
                    case 2097158:
                    case 3145741:
                    case 3145751:
                        break;
                    // Loss of currentDevice's link finishes; other ids go to the parents.
                    case 2097164:
                        if (TextUtils.equals((String) msg.obj, currentDevice.deviceId)) {
                            break;
                        }
                        return false;
                    // Sending side of a PC link: the HTTP server stops, then the group or the
                    // hotspot host.
                    case 3145742:
                        httpServerManager.stop();
                        if (isSupport20) {
                            p2pManager.removeGroup();
                        } else {
                            wifiHotspotManager.stopHost();
                        }
                        break;
                    // Receiving side of a PC link: the group is removed or the hotspot left.
                    case 3145752:
                        if (isSupport20) {
                            p2pManager.removeGroup();
                        } else {
                            wifiHotspotManager.disconnectFromHost();
                        }
                        break;
                    default:
                        return false;
                }
                transitionTo(connectionFinishState);
                return true;
            }
        }

        /**
         * Last step before idle: waits for BLE to close while a BLE link is still up.
         */
        class ConnectionFinishState extends State {
            ConnectionFinishState() {
            }

            @Override
            public void enter() {
                // pending set means BLE is still connected: 1048591 asks DefaultState to
                // disconnect it, and 1048592 then moves to idle.
                if (!currentDevice.pending) {
                    transitionTo(idleState);
                } else {
                    sendDeviceMessage(currentDevice.deviceId, 1048591);
                }
            }

            @Override
            public void exit() {
                // Ends P2P usage and stops the isMirrorAdvConnect connection whichever way the
                // state is left.
                UnionP2pUsage.getInstance().endAllUse();
                if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                    MiShareLogger.debug(ConnectivityService.TAG, "free isSynergyOk: " + globalDeviceManager.stopMirrorAdvConnection());
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                int what = msg.what;
                // 19 is absorbed; only BLE loss moves on.
                if (what != 19) {
                    if (what != 1048592) {
                        return false;
                    }
                    transitionTo(idleState);
                }
                return true;
            }
        }

        /**
         * Parent of the four ready states.
         */
        class ConnectionReadyState extends State {
            ConnectionReadyState() {
            }

            @Override
            public void enter() {
                // With BLE as guide, 1048591 closes the BLE link once the connection is ready, on
                // the sending side as DefaultState decides.
                if (currentDevice.config.getGuidingNetworkType() == 1) {
                    sendDeviceMessage(currentDevice.deviceId, 1048591);
                }
            }

            private void sendDisconnect() {
                sendMessage(19);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("ConnectionReadyState processMessage(0x%06X)", msg.what));
                int what = msg.what;
                if (what != 1048592) {
                    // Group removal or link loss is deferred and a disconnect scheduled 1000 ms
                    // later; after the move to ConnectionLostState the deferred message is seen
                    // there.
                    if (what != 2097157 && what != 2097164) {
                        return false;
                    }
                    deferMessage(msg);
                    TimeoutMonitor.getInstance().schedule(currentDevice, 1000L, () -> sendDisconnect());
                }
                return true;
            }
        }

        /**
         * Reports state 2 and picks the transport by protocol type and side: 2 sending waits for
         * the websocket server, 2 receiving starts the websocket client, 3 sending starts the PC
         * HTTP server. 3 receiving stays, since PcWifiApGuestPreparingState enters
         * PcHttpClientReadyState through this state.
         */
        class MainNetworkReadyState extends State {
            MainNetworkReadyState() {
            }

            @Override
            public void enter() {
                notifyStateChanged(currentDevice, 2);
                int protocolType = currentDevice.config.getProtocolType();
                if (protocolType != 2) {
                    if (protocolType == 3 && sending) {
                        transitionTo(pcHttpServerPreparingState);
                    }
                } else if (sending) {
                    transitionTo(wsServerPreparingState);
                } else {
                    transitionTo(wsClientPreparingState);
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                if (msg.what != 1048587) {
                    return false;
                }
                MiShareLogger.debug(ConnectivityService.TAG, "MainNetworkReadyState receive BLE_WRITE_WIFI_P2P_INFO_SUCCESS");
                return true;
            }
        }

        /**
         * Connects the receiving side's websocket to the sender, retrying until the 10000 ms
         * TimeoutMonitor deadline.
         */
        class MiovWebSocketClientPreparingState extends State {
            /**
             * Failed connect attempts since entry.
             */
            private int attemptCount;

            MiovWebSocketClientPreparingState() {
            }

            @Override
            public void enter() {
                TimeoutMonitor.getInstance().schedule(currentDevice, 10000L, new Runnable() {
                    @Override
                    public void run() {
                        // Failure 19 plus a statistics event and a logged message; a disconnect
                        // follows either way.
                        try {
                            currentDevice.callback.onConnectionFailure(19);
                            StatTracker.trackEvent(NetworkUtils.isHighBandConnected(ConnectivityService.this)
                                    ? "\u63a5\u6536\u7aef\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6"
                                    : "\u63a5\u6536\u7aef\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6_\u975e5G");
                            MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService",
                                    "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u5efa\u8bae\u91cd\u542f\u53cc\u65b9\u8bbe\u5907\u7684WLAN\u540e\u518d\u6b21\u53d1\u9001");
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        sendMessage(19);
                    }
                });
                // Message 14 starts the first connect attempt.
                attemptCount = 0;
                websocketManager.setListener(currentDevice);
                sendDeviceMessage(currentDevice.deviceId, 14);
            }

            @Override
            public void exit() {
                TimeoutMonitor.getInstance().cancel(currentDevice);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("MiovWebSocketClientPreparingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    case 19:
                        websocketManager.close();
                        transitionTo(connectionLostState);
                        return true;
                    case 1048592:
                        return true;
                    case 2097164:
                        sendMessage(19);
                        return true;
                    // On the isMirrorAdvConnect path the peer address from globalDeviceManager is
                    // used without its first character, with port p on the default interface.
                    // Otherwise the group owner's address and the group interface are used.
                    case 14:
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            RemoteDeviceInfo remoteDeviceInfo = globalDeviceManager.getDevice(currentDevice.deviceId);
                            if (remoteDeviceInfo != null) {
                                websocketManager.connect(remoteDeviceInfo.getAddress().substring(1), currentDevice.extras.getInt("p"),
                                        P2pChannelUtils.getDefaultNetworkInterface());
                                return true;
                            }
                            try {
                                StatTracker.trackEvent("\u83b7\u53d6\u9ad8\u7ea7\u8fde\u63a5Device\u5931\u8d25");
                                currentDevice.callback.onConnectionFailure(127);
                            } catch (Exception e) {
                                MiShareLogger.warn(ConnectivityService.TAG, "isMirrorAdvConnect and remoteDeviceInfo is null");
                            }
                        }
                        websocketManager.connect(p2pManager.getConnectionInfo().groupOwnerAddress.getHostAddress(),
                                currentDevice.extras.getInt("p"),
                                P2pChannelUtils.getGroupNetworkInterface(p2pManager.getGroup(), p2pManager.getConnectionInfo()));
                        return true;
                    // Connected: a queued failure is dropped and the client ready state takes
                    // over.
                    case 15:
                        removeMessages(16);
                        transitionTo(wsClientReadyState);
                        return true;
                    // Failures retry until the eleventh: attempts 1 to 10 resend 14, attempt 11
                    // gives up with 19. A queued 19 stops retrying.
                    case 16:
                    case 18:
                        removeMessages(16);
                        if (hasMessages(19)) {
                            return true;
                        }
                        if (++attemptCount > 10) {
                            MiShareLogger.warn(ConnectivityService.TAG, "give up websocket connect");
                            sendMessage(19);
                        } else {
                            sendMessage(14);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Sending side over websocket, after the receiver connected.
         */
        class MiovWebSocketServerReadyState extends State {
            MiovWebSocketServerReadyState() {
            }

            @Override
            public void enter() {
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("MiovWebSocketServerReadyState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Message 3 from authorize: the device counts as authed, state 3 is reported
                    // and the websocket paused.
                    case 3:
                        currentDevice.authed = true;
                        notifyStateChanged(currentDevice, 3);
                        websocketManager.pause();
                        FileLogger.write("SEND:\tWS connect success");
                        return true;
                    // Send request: a mission with delayed clip data is built from it now,
                    // updating the mission and sending its thumbnail; otherwise the tb bytes from
                    // startFileSend go with the mission.
                    case 4: {
                        Mission mission = missions.get(msg.getData().getString("ti"));
                        if (mission != null && mission.mDelayClipData && mission.mClipData != null) {
                            FileTransferConfig parseClipData = FileTransferConfig.fromClipData(MiShareApplication.getInstance(), mission.mClipData);
                            mission.update(parseClipData.getName(), parseClipData.getMimeType(), parseClipData.getCount(), parseClipData.getTotalSize(), parseClipData.getTbWidth(), parseClipData.getTbHeight(), parseClipData.getUris());
                            websocketManager.sendMissionData(mission, parseClipData.getThumbnail());
                        } else {
                            websocketManager.sendMissionData(missions.get(msg.getData().getString("ti")), msg.getData().getByteArray("tb"));
                        }
                        return true;
                    }
                    // Incoming connection: the client is asked to authorize with an empty key.
                    case 17:
                        notifyAuthorize(currentDevice, "");
                        return true;
                    case 18:
                    case 19:
                        websocketManager.close();
                        transitionTo(connectionLostState);
                        return true;
                    // Cancel: the task id is sent over the websocket.
                    case 20:
                        websocketManager.sendMessage(msg.getData().getString("ti"));
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Waits up to 10000 ms for the receiver to connect to the server started from
         * DefaultState; the timeout reports 18 and disconnects.
         */
        class MiovWebSocketServerPreparingState extends State {
            MiovWebSocketServerPreparingState() {
            }

            @Override
            public void enter() {
                TimeoutMonitor.getInstance().schedule(currentDevice, 10000L, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentDevice.callback.onConnectionFailure(18);
                            StatTracker.trackEvent(NetworkUtils.isHighBandConnected(ConnectivityService.this)
                                    ? "\u53d1\u9001\u7aef\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6"
                                    : "\u53d1\u9001\u7aef\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6_\u975e5G");
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        sendMessage(19);
                    }
                });
            }

            @Override
            public void exit() {
                TimeoutMonitor.getInstance().cancel(currentDevice);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("MiovWebSocketServerPreparingState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Connection events are deferred and handled by MiovWebSocketServerReadyState
                    // after the move.
                    case 17:
                    case 18:
                        deferMessage(msg);
                        transitionTo(wsServerReadyState);
                        return true;
                    case 19:
                        websocketManager.close();
                        transitionTo(connectionLostState);
                        return true;
                    case 1048592:
                        break;
                    // Group removal triggers a disconnect while this state keeps waiting for the
                    // 19.
                    case 2097157:
                        sendMessage(19);
                        break;
                    case 2097164:
                        sendMessage(19);
                        return true;
                    default:
                        return false;
                }
                return true;
            }
        }

        /**
         * Starts the PC HTTP server; a TimeoutMonitor disconnect fires after 10000 ms unless the
         * state is left first.
         */
        class PcHttpServerPreparingState extends State {
            PcHttpServerPreparingState() {
            }

            @Override
            public void enter() {
                TimeoutMonitor.getInstance().schedule(currentDevice, 10000L, () -> sendDisconnect());
                sendMessage(3145758);
            }

            @Override
            public void exit() {
                TimeoutMonitor.getInstance().cancel(currentDevice);
            }

            private void sendDisconnect() {
                sendMessage(19);
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("PCHttpServerPreparingState processMessage(0x%06X)", msg.what));
                int what = msg.what;
                if (what != 20 && what != 1048592) {
                    if (what == 2097164) {
                        sendMessage(19);
                    } else if (what == 3145758) {
                        // The HotspotConfig flag is true on the isMirrorAdvConnect path or for a
                        // 2.0 PC task.
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        boolean isSupport2_0 = wifiApTaskInfo == null ? false : wifiApTaskInfo.isSupport2_0();
                        HotspotConfig config = HotspotConfig.create(ConnectivityService.this, globalDeviceManager.isMirrorAdvConnect(currentDevice) || isSupport2_0);
                        boolean started = httpServerManager.start(ConnectivityService.this, config);
                        sendMessage(started ? 3145759 : 3145760);
                    } else if (what == 3145759) {
                        if (currentDevice.config.getMainNetworkType() == 2) {
                            transitionTo(pcHttpServerReadyState);
                        }
                    } else if (what == 3145760) {
                        try {
                            currentDevice.callback.onConnectionFailure(200);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "start http server error", e);
                        }
                        transitionTo(connectionLostState);
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Serves files to the PC over the HTTP server and tracks one task, workingTaskId.
         */
        class PcHttpServerReadyState extends State {
            /**
             * Set when the send manager reports a cancel; a finished task is not cancelled again
             * on disconnect.
             */
            private boolean finished;
            /**
             * Uptime of the last result or cancel; a disconnect within 1000 ms of it is delayed.
             */
            private long lastFinishTime;
            private SendManager pcSendSession;
            private String workingTaskId;

            /**
             * Bridges SendManager events to the wrapper for the task; a missing wrapper silences
             * the event.
             */
            private final SendCallback sendListener = new SendCallback() {
                @Override
                public void onFinish(String taskId, int code, long totalBytes) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onFinish(taskId, code, totalBytes);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                @Override
                public void onStart(String taskId, int code, long totalBytes) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onStart(taskId, code, totalBytes);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                // Size known: BLE transfer state 2 is reported, both answer timers stopped, and
                // the size confirmed to the caller.
                @Override
                public void onSize(String taskId, long totalBytes) {
                    bleManager.reportTransferState(2);
                    removeMessages(3145734);
                    removeMessages(3145762);
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onConfirmed(taskId, totalBytes);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                @Override
                public void onResult(String taskId, boolean success, int result) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onCancelled(taskId, success, result);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                    lastFinishTime = SystemClock.uptimeMillis();
                }

                // onError is followed by onCompleted with null, so the wrapper clears the mission
                // and callbacks.
                @Override
                public void onError(String taskId, boolean isWifiAP, int fileId, int errCode) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onError(taskId, fileId, errCode);
                            fileCallback.onCompleted(taskId, null);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                @Override
                public void onCancel(String taskId) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onCompleted(taskId, null);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                    finished = true;
                    lastFinishTime = SystemClock.uptimeMillis();
                }

                @Override
                public void onProgress(String taskId, int code, long done, long total) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onProgress(taskId, code, done, total);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }
            };

            PcHttpServerReadyState() {
            }

            /**
             * With no server the state goes straight to ConnectionLostState; otherwise a
             * SendManager is bound to it and the client asked to authorize.
             */
            @Override
            public void enter() {
                finished = false;
                HttpServer server = httpServerManager.getServer();
                if (server == null) {
                    MiShareLogger.warn(ConnectivityService.TAG, "pc http server died");
                    transitionTo(connectionLostState);
                    return;
                }
                pcSendSession = new SendManager(ConnectivityService.this, server, sendListener);
                notifyAuthorize(currentDevice, "");
            }

            /**
             * Resets the session, stops the server and drops both timers.
             */
            @Override
            public void exit() {
                super.exit();
                workingTaskId = null;
                lastFinishTime = 0L;
                if (pcSendSession != null) {
                    pcSendSession.reset();
                }
                pcSendSession = null;
                httpServerManager.stop();
                removeMessages(3145734);
                removeMessages(3145762);
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    // Authorized: state 3 and 3145735 to set up the task.
                    case 3:
                        currentDevice.authed = true;
                        notifyStateChanged(currentDevice, 3);
                        sendMessage(3145735);
                        return true;
                    // A send for any task other than workingTaskId, or one without a mission,
                    // fails with 127 through sendListener.onError, which also completes the
                    // wrapper. For a 2.0 task the PC is told the task is ready and given 20000 ms.
                    case 4: {
                        String deviceId = (String) msg.obj;
                        String taskId = msg.getData().getString("ti");
                        if (!TextUtils.equals(taskId, workingTaskId)) {
                            MiShareLogger.error(ConnectivityService.TAG, "send file illegal state");
                            sendListener.onError(taskId, false, -1, 127);
                            return true;
                        }
                        Mission mission = missions.get(taskId);
                        MiShareLogger.error(ConnectivityService.TAG, String.format("SEND_FILE deviceId=%s taskId=%s workingTaskId=%s mission=%s",
                                deviceId, taskId, workingTaskId, mission));
                        if (mission != null) {
                            pcSendSession.addMission(deviceId, mission);
                            WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(deviceId);
                            if (wifiApTaskInfo != null && wifiApTaskInfo.isSupport2_0()) {
                                bleManager.sendPcTaskReady(ShareHelper.parseHex(currentDevice.deviceId), true, wifiApTaskInfo);
                                sendMessageDelayed(3145762, 20000L);
                            }
                            return true;
                        }
                        MiShareLogger.error(ConnectivityService.TAG, String.format("taskId:%s, mission is not exist", taskId));
                        sendListener.onError(taskId, false, -1, 127);
                        return true;
                    }
                    // Within 1000 ms of a result the disconnect is delayed by the remainder: a
                    // result at 5000 and 19 at 5300 give gap 300, so 19 returns at 6000 with
                    // lastFinishTime reset and then proceeds. An unfinished task still in missions
                    // that the session cancels is also cancelled over BLE.
                    case 19: {
                        long gap = SystemClock.uptimeMillis() - lastFinishTime;
                        MiShareLogger.debug(ConnectivityService.TAG, String.format("PCHttpServerReadyState DISCONNECT workingTaskId=%s gap=%s isNormalFinished=%s",
                                workingTaskId, gap, finished));
                        if (gap < 1000L) {
                            lastFinishTime = 0L;
                            sendMessageDelayed(19, 1000L - gap);
                        } else {
                            if (!finished && pcSendSession.cancelMission(workingTaskId) && missions.containsKey(workingTaskId)) {
                                bleManager.cancelPcTask(ShareHelper.parseHex(currentDevice.deviceId), ShareHelper.parseDecimal(workingTaskId));
                            }
                            missions.remove(workingTaskId);
                            transitionTo(connectionLostState);
                        }
                        return true;
                    }
                    // Local cancel: timers dropped, session and PC cancelled; the state stays
                    // until 19.
                    case 20: {
                        removeMessages(3145734);
                        removeMessages(3145762);
                        String taskId = msg.getData().getString("ti");
                        pcSendSession.cancelMission(taskId);
                        bleManager.cancelPcTask(ShareHelper.parseHex(currentDevice.deviceId), ShareHelper.parseDecimal(taskId));
                        return true;
                    }
                    // Hotspot closed under the transfer: failure 200 and disconnect.
                    case 3145741:
                        try {
                            currentDevice.callback.onConnectionFailure(200);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        missions.remove(workingTaskId);
                        sendMessage(19);
                        return true;
                    // No transfer within 20000 ms of readiness or acceptance: BLE state 3 and
                    // error 5.
                    case 3145762:
                        bleManager.reportTransferState(3);
                        sendListener.onError(workingTaskId, true, -1, 5);
                        return true;
                    // PC rejected: r maps 80 to 5, 144 to 6, 255 to 7 and anything else to 1 (a
                    // missing r gives 16, so 1), reported through onResult as a sender cancel.
                    case 3145732: {
                        Bundle data = msg.getData();
                        String taskId = data.getString("ti");
                        if (TextUtils.equals(taskId, workingTaskId)) {
                            removeMessages(3145734);
                            pcSendSession.abortMission(taskId);
                            removeMessages(3145762);
                            int reason = data.getInt("r", 16);
                            int code = reason != 80 ? reason != 144 ? reason != 255 ? 1 : 7 : 6 : 5;
                            sendListener.onResult(taskId, true, code);
                        }
                        return true;
                    }
                    // PC accepted: the 30 s answer timer gives way to the 20 s transfer timer.
                    case 3145733:
                        if (TextUtils.equals(msg.getData().getString("ti"), workingTaskId)) {
                            removeMessages(3145734);
                            sendMessageDelayed(3145762, 20000L);
                        }
                        return true;
                    // No answer in 30 s: failure 3 and disconnect.
                    case 3145734:
                        try {
                            currentDevice.callback.onConnectionFailure(3);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        missions.remove(workingTaskId);
                        sendMessage(19);
                        return true;
                    // Binds the session to the task. Only older PC tasks get the task info here,
                    // since for 2.0 it was sent in PcWifiP2pHostPreparingState.
                    case 3145735: {
                        WifiApTaskInfo info = wifiApTasks.get(currentDevice.deviceId);
                        if (info == null) {
                            MiShareLogger.error(ConnectivityService.TAG, "must have wifi ap task");
                            transitionTo(idleState);
                            return true;
                        }
                        workingTaskId = info.getTaskIdStr();
                        pcSendSession.setDevice(currentDevice.deviceId, workingTaskId);
                        if (!info.isSupport2_0()) {
                            bleManager.sendPcTaskInfo(ShareHelper.parseHex(currentDevice.deviceId), info);
                            sendMessageDelayed(3145734, 30000L);
                        }
                        return true;
                    }
                    default:
                        return super.processMessage(msg);
                }
            }
        }

        /**
         * Receives files from the PC through PcReceiveOperator.
         */
        class PcHttpClientReadyState extends State {
            private PcReceiveOperator pcReceiveSession;
            /**
             * Set once a cancel has been issued, so the disconnect path cancels at most once.
             */
            private boolean taskCanceled;
            private String receivingTaskId;

            /**
             * Bridges receive events to the wrapper; onFinish, onError and onFileList each end
             * with a 19, and onFileList's carries Boolean.TRUE to mark a normal end.
             */
            private final ReceiveCallback receiveListener = new ReceiveCallback() {
                @Override
                public void onComplete(String taskId, int code, long totalBytes) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onFinish(taskId, code, totalBytes);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                @Override
                public void onStart(String taskId, int code, long totalBytes) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onStart(taskId, code, totalBytes);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                // Prepared: BLE transfer state 5 is reported and the size confirmed to the caller.
                @Override
                public void onPrepared(String taskId, long totalSize) {
                    bleManager.reportTransferState(5);
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onConfirmed(taskId, totalSize);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }

                @Override
                public void onFinish(String taskId, boolean success, int errorCode) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onCancelled(taskId, success, errorCode);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                    sendMessage(19);
                }

                @Override
                public void onFileList(String taskId, String userId, int count, FileInfo[] fileInfos) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onCompleted(taskId, fileInfos);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                    sendMessageWithObj(19, Boolean.TRUE);
                }

                @Override
                public void onError(String taskId, int index, int errorCode) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onError(taskId, index, errorCode);
                            fileCallback.onCompleted(taskId, null);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                    sendMessage(19);
                }

                @Override
                public void onProgress(String taskId, int fileIndex, long current, long total) {
                    IFileTransferCallback fileCallback = getFileCallback(taskId);
                    if (fileCallback != null) {
                        try {
                            fileCallback.onProgress(taskId, fileIndex, current, total);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                    }
                }
            };

            PcHttpClientReadyState() {
            }

            @Override
            public void enter() {
                taskCanceled = false;
            }

            @Override
            public void exit() {
                PcReceiveOperator session = pcReceiveSession;
                if (session != null) {
                    session.release();
                    pcReceiveSession = null;
                }
                receivingTaskId = null;
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("PCHttpClientReadyState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // An accept arriving here fails the task with 127.
                    case 5: {
                        String taskId = msg.getData().getString("ti", "");
                        receiveListener.onError(taskId, 0, 127);
                        return true;
                    }
                    // PC cancelled: the session cancels as sender; on the isMirrorAdvConnect path
                    // onFinish is reported directly, which also disconnects.
                    case 3145736: {
                        String taskId = msg.getData().getString("ti");
                        pcReceiveSession.cancelTask(taskId, true);
                        taskCanceled = true;
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            receiveListener.onFinish(taskId, true, 1);
                        }
                        return true;
                    }
                    // Guest network dropped: error 5, which queues 19, then ConnectionLostState.
                    case 3145751:
                        receiveListener.onError(receivingTaskId, 0, 5);
                        transitionTo(connectionLostState);
                        return true;
                    // Start: needs the PC task, otherwise it disconnects. A PcReceiveOperator that
                    // fails to construct reports 127 and disconnects.
                    case 3145763: {
                        WifiApTaskInfo wifiApTaskInfo = wifiApTasks.get(currentDevice.deviceId);
                        if (wifiApTaskInfo == null) {
                            sendMessage(19);
                            return true;
                        }
                        receivingTaskId = (String) msg.obj;
                        PcReceiveOperator session;
                        try {
                            session = pcReceiveSession = new PcReceiveOperator(ConnectivityService.this, receiveListener,
                                    MiShareUtils.getShortValue(), wifiApTaskInfo.getRemoteDeviceType());
                        } catch (Exception e) {
                            receiveListener.onError(receivingTaskId, 0, 127);
                            sendMessage(19);
                            return true;
                        }
                        session.start(receivingTaskId);
                        return true;
                    }
                    case 19: {
                        Object payload = msg.obj;
                        // A disconnect sent through dispatchDeviceMessage carries the device id here, not a flag.
                        boolean isNormalFinished = payload instanceof Boolean && (Boolean) payload;
                        MiShareLogger.debug(ConnectivityService.TAG, String.format("PCHttpClientReadyState DISCONNECT workingTaskId=%s isTaskCanceled=%s isNormalFinished=%s",
                                receivingTaskId, taskCanceled, isNormalFinished));
                        // First abnormal disconnect with a live task: cancel once, report on the
                        // isMirrorAdvConnect path, and retry 19 after 200 ms; the retry finds
                        // taskCanceled set and goes to ConnectionLostState.
                        if (!TextUtils.isEmpty(receivingTaskId) && !taskCanceled && !isNormalFinished) {
                            taskCanceled = true;
                            pcReceiveSession.cancelTask(receivingTaskId, false);
                            if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                                receiveListener.onFinish(receivingTaskId, true, 1);
                            }
                            sendMessageDelayed(19, 200L);
                        } else {
                            transitionTo(connectionLostState);
                        }
                        return true;
                    }
                    // Local cancel: the session cancels as receiver; on the isMirrorAdvConnect
                    // path a disconnect follows at once.
                    case 20: {
                        String taskId = msg.getData().getString("ti", "");
                        pcReceiveSession.cancelTask(taskId, false);
                        taskCanceled = true;
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            sendGlobalMessage(19);
                        }
                        return true;
                    }
                    default:
                        return super.processMessage(msg);
                }
            }
        }

        /**
         * Receiving side over websocket; asks the client to authorize on entry.
         */
        class MiovWebSocketClientReadyState extends State {
            MiovWebSocketClientReadyState() {
            }

            @Override
            public void enter() {
                notifyAuthorize(currentDevice, "");
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug(ConnectivityService.TAG, String.format("MiovWebSocketClientReadyState processMessage(0x%06X)", msg.what));
                switch (msg.what) {
                    // Authorized: the websocket is paused and state 3 reported.
                    case 3:
                        currentDevice.authed = true;
                        websocketManager.pause();
                        notifyStateChanged(currentDevice, 3);
                        FileLogger.write("RECV:\tWS connect success");
                        return true;
                    // Accept: the stored mission is sent back over the websocket.
                    case 5: {
                        Mission mission = missions.get(msg.getData().getString("ti"));
                        if (mission != null) {
                            websocketManager.sendMission(mission);
                        }
                        return true;
                    }
                    case 18:
                        websocketManager.close();
                        transitionTo(connectionLostState);
                        return true;
                    // Disconnect only closes the socket; the state changes when 18 arrives.
                    case 19:
                        websocketManager.close();
                        return true;
                    case 20:
                        websocketManager.sendMessage(msg.getData().getString("ti"));
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Brings up P2P: the sending side creates a group and writes its details to the peer over
         * BLE, the receiving side joins the peer's group.
         */
        class WifiP2pPreparingState extends State {
            WifiP2pPreparingState() {
            }

            /**
             * True only when no group creation, server start or websocket connect is queued,
             * deferred or running, so a group already started from BleConnectingState is not
             * started again.
             */
            private boolean canCreateGroup() {
                return !hasMessages(2097153) && !hasMessages(2097154) && !hasDeferredMessages(2097154)
                        && !hasMessages(2097155) && !hasMessages(11) && !websocketManager.isConnecting()
                        && !hasMessages(12) && !hasDeferredMessages(12) && !hasMessages(13);
            }

            @Override
            public void enter() {
                MiShareLogger.debug(ConnectivityService.TAG, "[CONNECT]WifiP2pPreparingState");
                // Only the sending side creates a group on entry.
                if (sending && canCreateGroup()) {
                    sendMessage(2097153);
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    // Server up: the P2P info is written next.
                    case 12:
                        sendMessage(1048595);
                        return true;
                    case 13:
                        try {
                            StatTracker.trackEvent("\u521b\u5efaWebSocket\u5931\u8d25");
                            currentDevice.callback.onConnectionFailure(127);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", "Server\u521b\u5efa\u5931\u8d25");
                        sendMessage(19);
                        return true;
                    // On the sending side an incoming websocket connection waits for
                    // MiovWebSocketServerPreparingState.
                    case 17:
                        if (sending) {
                            MiShareLogger.debug(ConnectivityService.TAG, "defer MIOV_WS_RECEIVE_CONNECTION to next");
                            deferMessage(msg);
                            return true;
                        }
                        return false;
                    // Disconnect: the sending side closes the server and BLE, the receiving side
                    // removes the group; ConnectionFinishState completes it.
                    case 19:
                        if (sending) {
                            websocketManager.close();
                            bleManager.disconnect(currentDevice.deviceId);
                        } else {
                            p2pManager.removeGroup();
                        }
                        transitionTo(connectionFinishState);
                        return true;
                    // BLE loss is kept for ConnectionFinishState.
                    case 1048592:
                        deferMessage(msg);
                        return true;
                    case 1048595: {
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            bleManager.writeP2pInfo(currentDevice,
                                    new P2pInfo(MiShareUtils.getHexShortValue(), "0.0.0.0", websocketManager.getConnectionCount(),
                                            p2pManager.getFrequency(), currentDevice.config, "0.0.0.0", "0.0.0.0",
                                            booleanToInt(DeviceUtil.isTurboModeEnabled(currentDevice))));
                            return true;
                        }
                        WifiP2pDevice device = p2pManager.getThisDevice();
                        WifiP2pGroup group = p2pManager.getGroup();
                        if (device != null && group != null) {
                            bleManager.writeP2pInfo(currentDevice,
                                    new P2pInfo(MiShareUtils.getHexShortValue(), device.deviceAddress, websocketManager.getConnectionCount(),
                                            p2pManager.getFrequency(), currentDevice.config, group.getNetworkName(),
                                            group.getPassphrase(), booleanToInt(DeviceUtil.isTurboModeEnabled(currentDevice))));
                            return true;
                        }
                        try {
                            StatTracker.trackEvent("\u5199\u5165P2P\u4fe1\u606f\u5931\u8d25");
                            currentDevice.callback.onConnectionFailure(127);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", "Server\u4fe1\u606f\u4e22\u5931");
                        sendMessage(19);
                        return true;
                    }
                    // Peer has the info: on the isMirrorAdvConnect path go straight on, otherwise
                    // wait up to 10000 ms for the peer to join.
                    case 1048587:
                        if (globalDeviceManager.isMirrorAdvConnect(currentDevice)) {
                            transitionTo(mainNetworkReadyState);
                            return true;
                        }
                        sendMessageDelayed(2097162, 10000L);
                        FileLogger.write("SEND:\tBLE write p2p info");
                        return true;
                    // Write failed: failure 1 and disconnect.
                    case 1048588:
                        try {
                            currentDevice.callback.onConnectionFailure(1);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        StatTracker.trackEvent("\u84dd\u7259\u901a\u4fe1\u8d85\u65f6");
                        MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", "BLE\u4f20\u8f93\u8d85\u65f6");
                        sendMessage(19);
                        return true;
                    // Group removed or removal failed: the sending side creates a group again
                    // unless one is in progress; the receiving side connects unless a connect is
                    // queued.
                    case 2097157:
                    case 2097158:
                        if (sending) {
                            if (canCreateGroup()) {
                                sendMessage(2097153);
                            }
                        } else if (!hasMessages(2097159)) {
                            sendMessage(2097159);
                        }
                        return true;
                    // Receiving side connect, usually sent by acceptConnection; failure 23 when
                    // the P2P lock is refused. The 10000 ms deadline is started only once.
                    case 2097159: {
                        boolean isSynergyOk = globalDeviceManager.isMirrorAdvConnect(currentDevice);
                        MiShareLogger.debug(ConnectivityService.TAG, "WifiP2pPreparingState handle WIFI_P2P_CONNECT " + isSynergyOk);
                        if (isSynergyOk) {
                            MiShareLogger.debug(ConnectivityService.TAG, "isSynergyOk: " + globalDeviceManager.startMirrorAdvConnection());
                            notifyStateChanged(currentDevice, 1);
                            removeMessages(2097162);
                            transitionTo(mainNetworkReadyState);
                            return true;
                        }
                        MiShareLogger.debug(ConnectivityService.TAG, "has none adv connect, will get p2p lock");
                        UnionP2pUsage.getInstance().startUse(new P2pUsage.UsageCallback() {
                            @Override
                            public void onInUse(boolean usageOk, String label) {
                                if (usageOk) {
                                    MiShareUtils.acceptIfBothNotNull(p2pManager, currentDevice,
                                            (BiConsumer<P2pConnection, Device>) P2pConnection::connect);
                                } else {
                                    try {
                                        currentDevice.callback.onConnectionFailure(23);
                                    } catch (Exception e) {
                                        MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                                    }
                                    sendMessage(19);
                                }
                            }
                        });
                        notifyStateChanged(currentDevice, 1);
                        if (!hasMessages(2097162)) {
                            sendMessageDelayed(2097162, 10000L);
                        }
                        return true;
                    }
                    // Connected: the deadline is dropped and the main network is ready.
                    case 2097160:
                        removeMessages(2097162);
                        FileLogger.write(sending ? "SEND:\tP2P connect success" : "RECV:\tP2P connect success");
                        transitionTo(mainNetworkReadyState);
                        return true;
                    // Connect failed: removal, then a new connect 200 ms later, repeated until the
                    // deadline.
                    case 2097161:
                        sendMessage(2097163);
                        return true;
                    // Deadline: failure 16 on the sending side and 17 on the receiving side, with
                    // a statistics event, a logged message and a disconnect.
                    case 2097162:
                        try {
                            removeMessages(2097159);
                            String toast;
                            if (sending) {
                                currentDevice.callback.onConnectionFailure(16);
                                StatTracker.trackEvent(NetworkUtils.isHighBandConnected(ConnectivityService.this)
                                        ? "\u53d1\u9001\u7aefP2P\u8fde\u63a5\u8d85\u65f6"
                                        : "\u53d1\u9001\u7aefP2P\u8fde\u63a5\u8d85\u65f6_\u975e5G");
                                toast = "P2P\u8fde\u63a5\u8d85\u65f6";
                            } else {
                                currentDevice.callback.onConnectionFailure(17);
                                StatTracker.trackEvent(NetworkUtils.isHighBandConnected(ConnectivityService.this)
                                        ? "\u63a5\u6536\u7aefP2P\u8fde\u63a5\u8d85\u65f6"
                                        : "\u63a5\u6536\u7aefP2P\u8fde\u63a5\u8d85\u65f6_\u975e5G");
                                toast = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u5efa\u8bae\u91cd\u542f\u53cc\u65b9\u8bbe\u5907\u7684WLAN\u540e\u518d\u6b21\u53d1\u9001";
                            }
                            MiShareUtils.logMessage(ConnectivityService.this, "ConnectivityService", toast);
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(ConnectivityService.TAG, "", e);
                        }
                        FileLogger.write(sending ? "SEND:\tP2P connect failure" : "RECV:\tP2P connect failure");
                        sendMessage(19);
                        return true;
                    case 2097163:
                        p2pManager.removeGroup();
                        sendMessageDelayed(2097159, 200L);
                        return true;
                    default:
                        return false;
                }
            }
        }
    }
}
