/*
 * Manages one Wi-Fi P2P channel, both for joining a peer's group as a client and for forming a
 * group that peers join, and reports each outcome as a local broadcast. The public calls connect
 * and createGroup first open the channel lazily through initializeChannel. They then issue
 * asynchronous WifiP2pManager requests whose listeners set shared state such as groupCreated.
 * System events arrive from P2pReceiver as P2pEventListener callbacks that update group,
 * clientList, connectionInfo and thisDevice. On Android Q and later the code uses config-based
 * calls and reads the frequency from the group; older releases prepare settings through
 * P2pChannelUtils and track groupFrequency themselves.
 */
package wifi.p2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.miui.mishare.connectivity.Device;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.NetworkUtils;

import app.util2.MiShareLogger;
import app.util2.DeviceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.core.util.SystemProperties;

/**
 * P2pConnection connects to Wi-Fi P2P groups and creates groups for other devices to join.
 */
public class P2pConnection implements P2pEventListener {
    private final WifiP2pManager manager; // The Wi-Fi P2P manager used to handle Wi-Fi P2P groups and devices.
    private final P2pReceiver receiver; // The Wi-Fi P2P broadcast receiver used to listen for system Wi-Fi P2P events.
    private final Context context;
    /**
     * Peer parameters from the last connect call, or null. They feed buildConfigFromDevice and the
     * owner check in onConnectionChanged, and onDisconnected clears them when this side is a
     * client.
     */
    private Device connectParams;
    /**
     * Local P2P device as last reported; changed only through setThisDevice so listeners are told
     * of each change.
     */
    private WifiP2pDevice thisDevice;
    /**
     * Current group, or null when not connected. onConnectionChanged uses null to spot the first
     * event of a new group, and onDisconnected resets it.
     */
    private WifiP2pGroup group;
    private WifiP2pInfo connectionInfo;
    /**
     * Set by the createGroup success listeners and cleared by the delayed handler message. It
     * marks a group owned by this side as one this code asked for rather than one formed by
     * others.
     */
    private boolean groupCreated;
    /**
     * Null until initializeChannel succeeds, and nulled again on P2P disable, channel loss or
     * closeChannelIfNeeded. Each request checks it and broadcasts a failure or returns when it is
     * null.
     */
    private WifiP2pManager.Channel channel;
    /**
     * Frequency in MHz of a group created on the pre-Q path; set to -1 by onDisconnected and read
     * by getFrequency below Q.
     */
    private int groupFrequency;

    /**
     * Peer devices keyed by device address. buildConfigFromDevice reads it under its own monitor
     * to choose a WPS method.
     */
    private final Map devices = new HashMap<>();
    /**
     * Clients seen in the previous owner-side connection event, kept so the next event can be
     * diffed into lost and newly joined devices.
     */
    private final List<WifiP2pDevice> clientList = new ArrayList<>();


    // Runs when a created group has not reformed shortly after a disconnect
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the flag makes a later owner-side event count as a group formed by others,
            // so no create-success broadcast follows.
            LocalBroadcastManager.getInstance().broadcastWifiP2pRemoveGroupSuccess();
            groupCreated = false;
        }
    };

    /**
     * Registers the broadcast receiver at once, so release must be called to unregister it. The
     * channel itself is opened lazily.
     */
    public P2pConnection(Context context) {
        this.context = context;
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.receiver = new P2pReceiver(this);
        this.receiver.register(context);
    }

    /**
     * In transfer mode this disables Wi-Fi auto-join on every device and enables P2P turbo only
     * when DeviceUtil's chip check passes; otherwise it does nothing.
     */
    private void setTurboModeForGc(Device device) {
        MiShareLogger.debug("WifiP2pConnection", "setTurboModeEnableForGc() GO transferMode:" + device.isTransferMode());
        if (device.isTransferMode()) {
            if (DeviceUtil.isMediatekChip()) {
                DeviceUtil.enableWifiP2pTurbo();
            }
            closeWifiAutoJoin();
        }
    }

    /**
     * Group-owner counterpart of setTurboModeForGc with the chip condition swapped: turbo is
     * always enabled in transfer mode, and auto-join is closed only when the chip check passes.
     */
    private void setTurboMode(boolean isTransferMode) {
        if (isTransferMode) {
            if (DeviceUtil.isMediatekChip()) {
                closeWifiAutoJoin();
            }
            DeviceUtil.enableWifiP2pTurbo();
        }
    }

    /**
     * This function sets this device and broadcast change if needed;
     *
     * @param newDevice the new P2P device state
     */
    private void setThisDevice(WifiP2pDevice newDevice) {
        // Compared by reference, so a fresh object with equal contents still counts as a change
        // and is broadcast again.
        if (thisDevice != newDevice) {
            // Null is accepted and broadcast as "no device", but a device without a MAC address is
            // dropped and the old value kept.
            if (newDevice != null && TextUtils.isEmpty(newDevice.deviceAddress)) {
                MiShareLogger.error("WifiP2pConnection", "P2p mac address is empty string");
                return;
            }
            thisDevice = newDevice;
            LocalBroadcastManager.getInstance().broadcastWifiP2pMyDeviceChanged(newDevice);
        }
    }


    /**
     * Only on Android 13 and later: it turns off global auto-join and drops the current access
     * point, and it stays off until enableWifiAutoJoin runs from onChannelDisconnected.
     */
    private void closeWifiAutoJoin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MiShareLogger.debug("WifiP2pConnection", "closeWifiAutoJoin");
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.allowAutojoinGlobal(false);
            wifiManager.disconnect();
        }
    }

    /**
     * Build the p2p config based on target network name, password and frequency.
     *
     * @param networkName the target p2p network name
     * @param passphrase  the target p2p network password
     * @param frequency   the frequency describing the target channel
     * @return config for p2p connection
     */
    private WifiP2pConfig buildConfigWithFrequency(String networkName, String passphrase, int frequency) {
        // Negative frequencies are clamped to 0, for example an absent value of -1 becomes 0.
        // Persistent mode is off, so no saved group is reused.
        return P2pConfigBuilder.newBuilder()
                .setNetworkName(networkName)
                .setPassphrase(passphrase)
                .setGroupOperatingFrequency(Math.max(frequency, 0))
                .enablePersistentMode(false)
                .build();
    }

    /**
     * Builds an address-based config for a peer whose network name does not match isDirectNetwork,
     * or for any peer below Android Q.
     */
    private WifiP2pConfig buildConfigFromDevice() {
        // Obtain config from the connect parameters
        WifiP2pConfig config = new WifiP2pConfig();
        String deviceAddress = config.deviceAddress = connectParams.extras.getString("p2p_ad");
        // Group owner intent ranges from 0 to 15; 0 is the weakest wish to be owner, so
        // negotiation should leave the peer as owner.
        config.groupOwnerIntent = 0;

        // A wps system property, if set, overrides the setup method; default = -1
        int systemWps = SystemProperties.getInt("wifidirect.wps", -1);
        if (systemWps != -1) {
            config.wps.setup = systemWps;
        } else {
            // Figure out the wps from the device which we are about to connect to
            WifiP2pDevice connectTo;
            synchronized (devices) {
                connectTo = (WifiP2pDevice) devices.get(deviceAddress);
            }

            int pbc = WpsInfo.PBC;

            if (connectTo != null) {
                // Prefer push button, then keypad; otherwise leave the setup unchanged
                int keypad = WpsInfo.KEYPAD;
                if (connectTo.wpsPbcSupported()) {
                    config.wps.setup = pbc;
                } else if (connectTo.wpsKeypadSupported()) {
                    config.wps.setup = keypad;
                }
            } else {
                // A peer missing from the map gets DISPLAY; a known peer that supports neither PBC
                // nor keypad keeps whatever setup the new config already had.
                config.wps.setup = WpsInfo.DISPLAY;
            }
        }
        return config;
    }

    /**
     * Android Q and later path: puts the frequency into the config and retries once, letting the
     * framework choose the frequency, if the first request fails.
     */
    private void createGroupOnChannel(final String ssid, final String psk, boolean fallback, final boolean turboMode) {
        // Turbo mode always uses channel 36, the 5 GHz channel, and skips P2pChannelUtils' choice
        // and its recording.
        final int channel = turboMode ? 36 : P2pChannelUtils.pickChannel(this.context, fallback);
        final int freq = P2pChannelUtils.frequencyOf(channel);
        MiShareLogger.debug("WifiP2pConnection", "trying to create group on channel " + channel + " frequency:" + freq);

        WifiP2pConfig.Builder builder = P2pConfigBuilder.newBuilder()
                .setNetworkName(ssid)
                .setPassphrase(psk)
                .setGroupOperatingFrequency(freq)
                .enablePersistentMode(false);

        // Checked after the builder is prepared; a missing channel reports failure without any
        // request.
        if (this.channel == null) {
            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
            return;
        }
        try {

            manager.createGroup(this.channel, builder.build(), new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (!turboMode) {
                        // Only channels picked by P2pChannelUtils are recorded. Turbo's fixed 36
                        // is left out, while the frequency is saved in both cases.
                        P2pChannelUtils.recordChannel(channel);
                    }
                    MiShareLogger.debug("WifiP2pConnection", "[CONNECT]createGroup onSuccess");
                    groupCreated = true;
                    P2pChannelUtils.saveFrequency(freq);
                }

                @Override
                public void onFailure(int reason) {
                    // A failure records channel 0 before the retry decision.
                    P2pChannelUtils.recordChannel(0);
                    MiShareLogger.error("WifiP2pConnection", "[CONNECT]createGroup onFailure reason=" + reason);

                    // Example: without fallback the retry target is 1, so a failed channel 6 is
                    // retried, but a failed channel 1 equals the target and ends here without a
                    // failure broadcast.
                    int channel2 = fallback ? NetworkUtils.nextAvailableChannel(context) : 1;
                    if (channel == channel2) {
                        return;
                    }
                    MiShareLogger.debug("WifiP2pConnection", "[CONNECT]retrying to create group on channel " + channel2);
                    // Frequency 0 lets the framework choose the operating channel for the retry,
                    // so retryChannel is only what gets recorded.
                    builder.setGroupOperatingFrequency(0);
                    if (P2pConnection.this.channel == null) {
                        LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
                        return;
                    }
                    int retryChannel = channel2;
                    manager.createGroup(P2pConnection.this.channel, builder.build(), new WifiP2pManager.ActionListener() {

                        @Override
                        public void onFailure(int reason) {
                            MiShareLogger.error("WifiP2pConnection", "[CONNECT]retry createGroup onFailure reason=" + reason);
                            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
                        }

                        @Override
                        public void onSuccess() {
                            if (!turboMode) {
                                P2pChannelUtils.recordChannel(retryChannel);
                            }
                            MiShareLogger.debug("WifiP2pConnection", "[CONNECT]retry createGroup onSuccess");
                            groupCreated = true;
                            // This saves the first attempt's frequency, not the one the retry
                            // actually used.
                            P2pChannelUtils.saveFrequency(freq);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MiShareLogger.error("WifiP2pConnection", "[CONNECT]createGroup onFailure reason=exception");
            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
        }
    }

    /**
     * Pre-Q path: the group config cannot be passed to createGroup, so the SSID, passphrase and
     * frequency are pushed first through setP2pConfig, and setWifiP2pChannels is tried if that
     * fails.
     */
    private void createGroupLegacy(String ssid, String psk, boolean fallback, boolean turboMode) {
        final int channel = turboMode ? 36 : P2pChannelUtils.pickChannel(this.context, fallback);
        String logMsg;
        if (P2pChannelUtils.setP2pConfig(context, ssid, psk, P2pChannelUtils.frequencyOf(channel))) {
            logMsg = "setP2pConfig success";
        } else if (!P2pChannelUtils.setWifiP2pChannels(manager, this.channel, channel)) {
            // If both setup methods fail, it returns silently without a failure broadcast.
            return;
        } else {
            logMsg = "setWifiP2pChannels success";
        }
        MiShareLogger.debug("WifiP2pConnection", logMsg);
        if (this.channel == null) {
            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
            return;
        }
        try {

            manager.createGroup(this.channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    MiShareLogger.debug("WifiP2pConnection", "[CONNECT]createGroup onSuccess");
                    groupCreated = true;
                    // Below Q the group does not expose its frequency, so it is derived from the
                    // chosen channel for getFrequency.
                    groupFrequency = P2pChannelUtils.frequencyOf(channel);
                }

                @Override
                public void onFailure(int reason) {
                    MiShareLogger.error("WifiP2pConnection", "[CONNECT]createGroup onFailure reason=" + reason);

                    int channel2 = fallback ? NetworkUtils.nextAvailableChannel(context) : 1;
                    if (channel == channel2) {
                        return;
                    }
                    String logMsg;
                    // The retry passes frequency 0 to setP2pConfig, or forces channel 1 through
                    // setWifiP2pChannels, whatever channel2 was.
                    if (P2pChannelUtils.setP2pConfig(context, ssid, psk, 0)) {
                        logMsg = "[CONNECT]setP2pConfig success";
                    } else if (!P2pChannelUtils.setWifiP2pChannels(manager, P2pConnection.this.channel, 1)) {
                        return;
                    } else {
                        logMsg = "[CONNECT]setWifiP2pChannels success";
                    }
                    MiShareLogger.debug("WifiP2pConnection", logMsg);
                    if (P2pConnection.this.channel == null) {
                        LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
                        return;
                    }

                    manager.createGroup(P2pConnection.this.channel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onFailure(int reason) {
                            MiShareLogger.error("WifiP2pConnection", "[CONNECT]retry createGroup onFailure reason=" + reason);
                            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
                        }

                        @Override
                        public void onSuccess() {
                            MiShareLogger.debug("WifiP2pConnection", "[CONNECT]retry createGroup onSuccess");
                            groupCreated = true;
                            groupFrequency = P2pChannelUtils.frequencyOf(1);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MiShareLogger.error("WifiP2pConnection", "[CONNECT]createGroup onFailure reason=exception");
            LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupFailure();
        }
    }

    /**
     * Undoes closeWifiAutoJoin on Android 13 and later; on earlier releases it does nothing,
     * matching the no-op close.
     */
    private void enableWifiAutoJoin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MiShareLogger.debug("WifiP2pConnection", "enableWifiAutoJoin");
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.allowAutojoinGlobal(true);
        }
    }

    // True for a non-empty passphrase and an SSID of the form ^DIRECT-[a-zA-Z0-9]{2}.*
    private boolean isDirectNetwork(String ssid, String psk) {
        // Example: "DIRECT-ab-Phone" with any non-empty passphrase matches, but "DIRECT-a" fails
        // because two alphanumerics must follow the dash.
        return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(psk) && ssid.matches("^DIRECT-[a-zA-Z0-9]{2}.*");
    }


    public void removeGroup() {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]removeGroup");
        // Local lists are cleared before the channel check, so they are emptied even when there is
        // no channel to remove a group on.
        clientList.clear();
        devices.clear();
        if (channel == null) {
            return;
        }
        // The listener only logs. Group and flag state change later through onDisconnected when
        // the system reports the group gone.
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                MiShareLogger.error("WifiP2pConnection", "removeGroup onFailure reason=" + reason);
            }

            @Override
            public void onSuccess() {
                MiShareLogger.debug("WifiP2pConnection", "removeGroup onSuccess");
            }
        });
    }

    @Override
    public void onWifiP2pStatusChanged(boolean enabled) {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]onWifiP2pStatusChanged enable=" + enabled);
        // Enabling does nothing here; the channel is reopened lazily by the next connect or
        // createGroup.
        if (!enabled) {
            if (channel != null) {
                try {
                    // Any exception from close is only logged, so the field is still nulled.
                    channel.close();
                } catch (Exception e) {
                    MiShareLogger.debug("WifiP2pConnection", e.toString());
                }
                channel = null;
            }
            setThisDevice(null);
        }
    }

    @Override
    public void onConnectionChanged(WifiP2pInfo info, WifiP2pGroup newGroup) {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]onConnectionChanged " + info.isGroupOwner + "," + groupCreated);
        connectionInfo = info;
        // Client side: the new group is accepted only after the owner check, and connection
        // success is broadcast with the owner device.
        if (!info.isGroupOwner) {
            if (newGroup != null) {
                WifiP2pDevice owner = newGroup.getOwner();
                // Accept the group only if the peer supports 2.0 or is the owner we connected to
                if (this.connectParams == null || (!this.connectParams.extras.getBoolean("support_2.0") &&
                        !owner.deviceAddress.equalsIgnoreCase(this.connectParams.extras.getString("p2p_ad")))) {
                    MiShareLogger.error("WifiP2pConnection", "[CONNECT]unrecognized network owner");
                    return;
                }
                this.group = newGroup;
                LocalBroadcastManager.getInstance().broadcastWifiP2pConnectSuccess(owner);
            } else {
                MiShareLogger.error("WifiP2pConnection", "[CONNECT]null group");
            }
        } else {
            // Owner side: the first event after a group appears decides whether this code created
            // it.
            if (group == null) {
                if (groupCreated) {
                    group = newGroup;
                    // A pending message 0 means onDisconnected ran less than 100 ms ago. For
                    // example, a disconnect followed by a reconnect 50 ms later cancels the
                    // removal broadcast and returns early, leaving clientList as it was.
                    if (handler.hasMessages(0)) {
                        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]group reformed");
                        handler.removeMessages(0);
                        return;
                    }
                    LocalBroadcastManager.getInstance().broadcastWifiP2pCreateGroupSuccess();
                } else {
                    MiShareLogger.debug("WifiP2pConnection", "[CONNECT]others created group; do not broadcast");
                    return;
                }
            } else {
                group = newGroup;
            }

            // The local name hides the field, so "clientList" is the new group's list and
            // "this.clientList" the previous one; both loops match devices through contains, which
            // uses equals.
            final Collection<WifiP2pDevice> clientList = newGroup.getClientList();
            for (WifiP2pDevice oldDevice : this.clientList) {
                if (!clientList.contains(oldDevice)) {
                    MiShareLogger.error("WifiP2pConnection", "[CONNECT]device not in group, maybe lost.");
                    LocalBroadcastManager.getInstance().broadcastWifiP2pConnectionLost(oldDevice);
                }
            }

            for (WifiP2pDevice newDevice : clientList) {
                if (!this.clientList.contains(newDevice)) {
                    LocalBroadcastManager.getInstance().broadcastWifiP2pConnectSuccess(newDevice);
                }
            }

            // Replacing the list afterward means each join and each loss is broadcast once per
            // change.
            this.clientList.clear();
            this.clientList.addAll(clientList);
        }
    }

    public void cancelConnect() {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]cancelConnect");
        if (channel == null) {
            return;
        }
        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reason) {
                MiShareLogger.error("WifiP2pConnection", "[CONNECT]cancelConnect onFailure reason=" + reason);
            }

            @Override
            public void onSuccess() {
                MiShareLogger.debug("WifiP2pConnection", "[CONNECT]cancelConnect onSuccess");
            }
        });
    }

    /**
     * Unregisters first, so no more receiver callbacks touch the channel that is about to close.
     */
    public void release() {
        this.receiver.unregister(this.context);
        closeChannelIfNeeded();
    }

    public void closeChannelIfNeeded() {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]closeChannelIfNeeded");
        if (channel != null) {
            channel.close();
            channel = null;
            // The device is reset only on Q and later, where it comes from requestDeviceInfo on
            // this channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setThisDevice(null);
            }
        }
    }


    /**
     * Client entry point: the channel must exist before a config is built. On failure the peer is
     * identified by its p2p_ad address.
     */
    public void connect(Device params) {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]connect device=" + params);
        setTurboModeForGc(params);
        initializeChannel();
        if (channel == null) {
            LocalBroadcastManager.getInstance().broadcastWifiP2pConnectFailure2(params.extras.getString("p2p_ad"));
            return;
        }
        // Stored before connecting so onConnectionChanged can verify the group owner when the
        // system reports the connection.
        this.connectParams = params;
        String ssid = this.connectParams.extras.getString("ssid");
        String psk = this.connectParams.extras.getString("psk");
        int freq = this.connectParams.extras.getInt("p2p_freq");
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]connect freq:" + freq);
        final WifiP2pConfig finalConfig;
        // On Q and later a DIRECT- network with a passphrase is joined by name, and other peers
        // are joined by address. Below Q the address config is always used, and the network
        // details are pushed through setP2pConfig on top of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isDirectNetwork(ssid, psk)) {
                finalConfig = buildConfigWithFrequency(ssid, psk, freq);
            } else {
                finalConfig = buildConfigFromDevice();
            }
        } else {
            finalConfig = buildConfigFromDevice();
            if (P2pChannelUtils.setP2pConfig(context, ssid, psk, freq)) {
                MiShareLogger.debug("WifiP2pConnection", "setP2pConfig success");
            }
        }

        try {

            // onSuccess only means the request was accepted; the real result arrives through
            // onConnectionChanged or the failure broadcast.
            manager.connect(this.channel, finalConfig, new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reason) {
                    MiShareLogger.error("WifiP2pConnection", "[CONNECT]connect onFailure reason=" + reason);
                    // Reports finalConfig.deviceAddress, which a name-based config from
                    // buildConfigWithFrequency may leave unset.
                    LocalBroadcastManager.getInstance().broadcastWifiP2pConnectFailure2(finalConfig.deviceAddress);
                }

                @Override
                public void onSuccess() {
                    MiShareLogger.debug("WifiP2pConnection", "[CONNECT]connect onSuccess");
                }
            });
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("WifiP2pConnection", "[CONNECT]connect onFailure reason=", e);
            LocalBroadcastManager.getInstance().broadcastWifiP2pConnectFailure2(finalConfig.deviceAddress);
        }
    }

    @Override
    public void onChannelDisconnected() {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]onChannelDisconnected");
        if (channel != null) {
            // The channel is only dropped, not closed, because the framework has already
            // disconnected it.
            channel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setThisDevice(null);
            }
        }
        // Runs on every channel loss, even when no channel was stored.
        enableWifiAutoJoin();
    }

    @Override
    public void onDeviceInfoAvailable(WifiP2pDevice device) {
        // On Q and later the broadcast's device is ignored and fresh info is requested from the
        // channel; without a channel the device is cleared. Below Q the broadcast's device is used
        // as given.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (channel != null) {
                manager.requestDeviceInfo(channel, new WifiP2pManager.DeviceInfoListener() {
                    @Override
                    public void onDeviceInfoAvailable(WifiP2pDevice device) {
                        setThisDevice(device);
                    }
                });
                return;
            }
            device = null;
        }
        setThisDevice(device);
    }

    @Override
    public void onDisconnected() {
        MiShareLogger.debug("WifiP2pConnection", String.format("[CONNECT]onDisconnected mMyWifiP2pGroup=%s", group));
        // Nothing happens unless a group was held, so repeated disconnect events are ignored.
        if (group != null) {
            group = null;
            groupFrequency = -1;
            if (groupCreated) {
                // Delaying 100 ms gives the group a chance to reform: onConnectionChanged cancels
                // message 0 if it does, otherwise the handler broadcasts removal.
                handler.sendEmptyMessageDelayed(0, 100L);
            } else {
                // As a client, the loss is reported by the peer's deviceId and the parameters are
                // dropped so a stale owner check cannot pass.
                if (connectParams != null) {
                    LocalBroadcastManager.getInstance().broadcastWifiP2pConnectionLostDevice(connectParams.deviceId);
                    connectParams = null;
                }
            }
        }
    }


    /**
     * Owner entry point: name "xy12" gives SSID "DIRECT-xy12", which peers on Q and later treat as
     * a direct network and join by name.
     */
    public void createGroup(String name, String psk, boolean fallback, boolean turboMode) {
        MiShareLogger.debug("WifiP2pConnection", "[CONNECT]createGroup isTransferTurboMode:" + turboMode);
        setTurboMode(turboMode);
        // If initialization fails the channel stays null, and the chosen create path broadcasts
        // the failure.
        initializeChannel();

        final String ssid = "DIRECT-" + name;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createGroupOnChannel(ssid, psk, fallback, turboMode);
        } else {
            createGroupLegacy(ssid, psk, fallback, turboMode);
        }
    }

    public void initializeChannel() {
        if (this.channel == null) {
            // Passing this as the ChannelListener routes a lost channel to onChannelDisconnected,
            // and callbacks run on the main looper.
            this.channel = manager.initialize(this.context, this.context.getMainLooper(), this);
            if (channel == null) {
                MiShareLogger.error("WifiP2pConnection", "initialize p2p channel failed!");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the local device is fetched right away, because its info is taken
                // from the channel rather than the broadcast.
                manager.requestDeviceInfo(this.channel, this::setThisDevice);
            }
        }
    }

    /**
     * Returns -1 with no group. On Q and later it reads the group's own frequency; below that it
     * returns the value stored by createGroupLegacy, which stays 0 if a group came from elsewhere.
     */
    public int getFrequency() {
        if (group == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return group.getFrequency();
        }
        return groupFrequency;
    }

    public WifiP2pDevice getThisDevice() {
        return thisDevice;
    }

    public WifiP2pGroup getGroup() {
        return this.group;
    }

    public WifiP2pInfo getConnectionInfo() {
        return connectionInfo;
    }


}
