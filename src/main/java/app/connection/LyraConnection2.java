/*
 * Opens an outgoing channel to a chosen remote device, preferring P2P and falling back to WLAN.
 * connect picks the package and medium from the device type. The P2P path first claims P2P through
 * LyraP2pUsage; its callback records who else uses P2P and then opens the channel with a
 * P2pChannelListener. If that fails with a retryable code, the same ConnectParams goes to
 * wlanConnect. If WLAN fails too, mapP2pConflictCode turns the earlier P2P code and the client and
 * server usage gathered on the way into one failure code.
 */
package app.connection;

import android.os.Bundle;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.LyraP2pUsage;
import com.miui.mishare.nfcshare.connection.lyra.NfcShareClientInfo;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.constant.ConnectMediumType;
import com.xiaomi.miexpress.channel.ExpressChannelTransMode;

import app.channel.dispatch.ChannelCreateListener;
import app.channel.dispatch.ChannelDispatcher;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import stats.StatTracker;

import nfc.task.ShareTask;

public class LyraConnection2 extends ChannelConnection {

    /**
     * Mutable state for one connect attempt, shared by the P2P callbacks and the WLAN fallback.
     * Each step records what it learned here so the final error can be mapped.
     */
    static class ConnectParams {
        public final String deviceId;
        public final String pkgName;
        public final ExpressChannelTransMode transMode;

        public ConfirmInfoV2 p2pConfirmInfo = null;
        public ConfirmInfoV2 wlanConfirmInfo = null;
        public boolean retryWithWlan = false;
        public int channelId = -1;
        public int p2pFailedCode = 0;

        /**
         * 10 is the value mapP2pConflictCode treats as no conflict on that side. P2pInUseCallback
         * writes the client value, and the probe in checkP2p2 writes the server value.
         */
        public int serverP2pUsedBy = 10;
        public int clientP2pUsedBy = 10;
        public int deviceType;

        public ConnectParams(String deviceId, String pkgName, int transferMode, int deviceType) {
            this.deviceId = deviceId;
            this.pkgName = pkgName;
            this.deviceType = deviceType;
            // transfer_mode 1 selects TransMaxThroughPut and 2 selects TransMultiMaxThroughPut.
            // Anything else, including the default 0 when the extra is absent, selects
            // TransThroughPut.
            this.transMode = transferMode == 1 ? ExpressChannelTransMode.TransMaxThroughPut :
                    (transferMode == 2 ? ExpressChannelTransMode.TransMultiMaxThroughPut : ExpressChannelTransMode.TransThroughPut);
        }
    }

    /**
     * Opens a P2P probe channel only to learn the server side's P2P usage from its failure code,
     * then runs r. r runs only from the failure callback, so the final report waits for the probe
     * to fail.
     */
    private void checkP2p2(ConnectParams connectParams, Runnable r) {
        MiShareLogger.info("LyraConnection", "checkP2p()");
        ClientChannelOptionsV2 options = buildChannelOptions(32, ExpressChannelTransMode.TransNone, connectParams.deviceType);

        NfcShareClientInfo info = new NfcShareClientInfo();
        // Replaces the user data set by buildChannelOptions with one whose mode has the version
        // bits ORed in.
        info.mode |= NfcShareClientInfo.version;
        String shareClientInfo = info.toString();
        options.setUserData(shareClientInfo);

        getChannelManager().createChannelByDevice(connectParams.pkgName, connectParams.deviceId, options, new ChannelCreateListener() {
            @Override
            public void onChannelCreateSuccess(Channel channel) {

            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                MiShareLogger.info("LyraConnection", "checkP2p()/onChannelCreateFailed(), channelId=" + channelId
                        + ", deviceId=" + deviceId + ", serviceName=" + serviceName + ", errorCode=" + errorCode);

                // 用于区分错误码
                connectParams.serverP2pUsedBy = errorCode > 999 ? 10 : errorCode;
                // Codes above 999 are kept as 10, so only small codes count as server usage.
                // Example: P2P code 15041 with clientP2pUsedBy 10 and probe error 12 gives
                // serverP2pUsedBy 12, which maps to -3011.
                r.run();
            }

            @Override
            public void onChannelRelease(Channel channel, int errorCode) {

            }

            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
                // The probe confirms with 1, unlike the 0 used on the main P2P and WLAN paths.
                getChannelManager().confirmChannel(channelId, 1);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {

            }
        });
    }

    /**
     * Client conflict is checked first and decides the code when it resolves. Otherwise server
     * conflict decides. With neither, the code passes through unchanged unless it is one of the
     * four listed codes.
     */
    static int mapP2pConflictCode(ConnectParams connectParams) {
        int p2pFailedCode = connectParams.p2pFailedCode;
        int mappedCode = p2pFailedCode;

        // Code 1 is never a client conflict, while 15041 and 26013 always are. Any other code
        // except 26021 is one when clientP2pUsedBy differs from 10. Example: code 7 with
        // clientP2pUsedBy 11 is a client conflict and maps to -3014.
        boolean clientP2pConflict = p2pFailedCode != 1
                && (p2pFailedCode == 15041 || p2pFailedCode == 26013
                || p2pFailedCode != 26021 && connectParams.clientP2pUsedBy != 10);

        // Any serverP2pUsedBy other than 10 makes this true, whatever the code.
        boolean serverP2pConflict = p2pFailedCode == 3 || p2pFailedCode == 4 || p2pFailedCode == 5
                || p2pFailedCode == 15048 || p2pFailedCode == 26015 || connectParams.serverP2pUsedBy != 10;

        if (!clientP2pConflict && !serverP2pConflict) {
            // Examples with both usages at 10: 15035 gives -3006, 26021 or 1 gives -3016, and an
            // unlisted code such as 7 is returned as is.
            if (p2pFailedCode == 15035 || p2pFailedCode == 26009) {
                mappedCode = -3006;
            } else if (p2pFailedCode == 26021 || p2pFailedCode == 1) {
                mappedCode = -3016;
            }
        } else {
            // set once the client side conflict alone decides the code
            boolean resolved = false;
            if (clientP2pConflict) {
                resolved = true;
                int clientP2pUsedBy = connectParams.clientP2pUsedBy;
                if (p2pFailedCode == 26013) {
                    mappedCode = -3008;
                } else if (clientP2pUsedBy == 12) {
                    mappedCode = -3010;
                } else if (clientP2pUsedBy == 13) {
                    mappedCode = -1021;
                } else if (clientP2pUsedBy == 14) {
                    mappedCode = -3012;
                } else if (clientP2pUsedBy != 10) {
                    mappedCode = -3014;
                } else {
                    // A client conflict with clientP2pUsedBy 10, which only 15041 can cause, falls
                    // through to the server rules. It ends at -3006 if there is no server conflict
                    // either.
                    resolved = false;
                }
            }
            if (!resolved) {
                if (serverP2pConflict) {
                    if (p2pFailedCode == 26015 || p2pFailedCode == 5) {
                        mappedCode = -3009;
                    } else {
                        int serverP2pUsedBy = connectParams.serverP2pUsedBy;
                        if (serverP2pUsedBy == 12) {
                            mappedCode = -3011;
                        } else if (serverP2pUsedBy == 13) {
                            mappedCode = -1006;
                        } else if (serverP2pUsedBy == 14) {
                            mappedCode = -3013;
                        } else if (serverP2pUsedBy != 10) {
                            mappedCode = -3015;
                        } else if (p2pFailedCode == 3) {
                            mappedCode = -1006;
                        } else if (p2pFailedCode == 4) {
                            mappedCode = -3011;
                        } else {
                            mappedCode = -3006;
                        }
                    }
                } else {
                    mappedCode = -3006;
                }
            }
        }

        MiShareLogger.info("LyraConnection",
                "mapP2pConflict(), p2pFailedCode=" + connectParams.p2pFailedCode
                        + ", clientP2pConflict=" + clientP2pConflict + ", clientP2pUsedBy=" + connectParams.clientP2pUsedBy
                        + ", serverP2pConflict=" + serverP2pConflict + ", serverP2pUsedBy=" + connectParams.serverP2pUsedBy
                        + ", mappedCode=" + mappedCode);
        return mappedCode;
    }

    /**
     * Options shared by the probe, P2P and WLAN requests: trust level 48, client info as user
     * data, and a 15000 ms timeout. The timeout is raised to 75000 ms only for the P2P medium on
     * hyper-connect device types.
     */
    protected static ClientChannelOptionsV2 buildChannelOptions(int connectMediumType, ExpressChannelTransMode transMode, int deviceType) {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();

        options.setConnectMediumType(connectMediumType);
        options.setTrustLevel(48);

        int timeout = 15000;
        if (connectMediumType == ConnectMediumType.P2P && DeviceUtil.isHyperConnectDeviceType(deviceType)) {
            timeout = 75000;
        }
        options.setTimeout(timeout);

        // checkP2p2 and wlanConnect pass TransNone, so only the P2P request made by
        // P2pInUseCallback can carry this bundle.
        if (connectMediumType == ConnectMediumType.P2P && transMode != ExpressChannelTransMode.TransNone) {
            Bundle bundle = new Bundle();
            bundle.putInt("CHANNEL_OPTIONAL_TRANS_MODE", transMode.toInteger());
            options.setOptionalValues(bundle);
        }

        options.setUserData(new NfcShareClientInfo().toString());
        return options;
    }

    public LyraConnection2(ShareTask task, String serviceName) {
        super(task, serviceName);
        // Every caller opens this connection as its advance one, on whatever service it names.
        delegate.transfer.advance = true;
    }
    private void p2pConnect2(ConnectParams connectParams) {
        MiShareLogger.info("LyraConnection", "p2pConnect(), deviceId=" + connectParams.deviceId
                + ", pkgName=" + connectParams.pkgName + ", transMode=" + connectParams.transMode);
        // No channel is requested here. P2pInUseCallback opens it once LyraP2pUsage reports
        // current usage, and P2pChannelListener ends that use on failure or release.
        LyraP2pUsage.getInstance().startUse(connectParams.deviceId, new P2pInUseCallback(this, connectParams));
    }

    /**
     * Called by connect for WLAN-only devices and by P2pChannelListener as the fallback. In the
     * fallback case ConnectParams already holds the P2P failure code.
     */
    final void wlanConnect(ConnectParams connectParams) {
        MiShareLogger.info("LyraConnection", "wlanConnect()");
        getChannelManager().createChannelByDevice(connectParams.pkgName, connectParams.deviceId, buildChannelOptions(128, ExpressChannelTransMode.TransNone, connectParams.deviceType), new ChannelCreateListener() {
            @Override
            public void onChannelCreateSuccess(Channel channel) {
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelRelease(), channelId=" + channel.getChannelId()
                        + ", deviceId=" + channel.getDeviceId() + ", serviceName=" + channel.getServiceName());
                getListener().onChannelCreateSuccess(channel);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                boolean receivedP2pConfirm = connectParams.p2pConfirmInfo != null;
                boolean receivedWlanConfirm = connectParams.wlanConfirmInfo != null;
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelCreateFailed(), channelId=" + channelId
                        + ", deviceId=" + deviceId + ", serviceName=" + serviceName + ", errorCode=" + errorCode
                        + ", p2pFailedCode=" + connectParams.p2pFailedCode
                        + ", p2pConfirmed=" + receivedP2pConfirm + ", wlanConfirmed=" + receivedWlanConfirm);

                // A nonzero P2P code means this is the fallback, so the WLAN error is dropped and
                // the P2P code decides the report. The channel id reported is the one saved from
                // the P2P confirm, or -1 if none arrived.
                if (connectParams.p2pFailedCode != 0) {
                    StatTracker.track("lyraCode: " + connectParams.p2pFailedCode);
                    int p2pFailedCode = connectParams.p2pFailedCode;
                    // For these four codes the server's P2P usage is probed first, so the mapping
                    // can tell which side conflicted.
                    if (p2pFailedCode == 26013 || p2pFailedCode == 15041
                            || p2pFailedCode == 26015 || p2pFailedCode == 15048) {
                        checkP2p2(connectParams, () -> notifyCreateFailed(deviceId, serviceName, connectParams));
                        return;
                    }
                    getListener().onChannelCreateFailed(deviceId, serviceName, connectParams.channelId, mapP2pConflictCode(connectParams));
                    return;
                }

                // A direct WLAN attempt reports its own error unmapped.
                getListener().onChannelCreateFailed(deviceId, serviceName, channelId, errorCode);
            }

            private void notifyCreateFailed(String deviceId, ServiceName serviceName, ConnectParams connectParams) {
                getListener().onChannelCreateFailed(deviceId, serviceName, connectParams.channelId, mapP2pConflictCode(connectParams));
            }

            @Override
            public void onChannelRelease(Channel channel, int errorCode) {
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelRelease(), channelId=" + channel.getChannelId()
                        + ", deviceId=" + channel.getDeviceId() + ", serviceName=" + channel.getServiceName()
                        + ", errorCode=" + errorCode);
                getListener().onChannelRelease(channel, errorCode);
            }


            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {

            }

            @Override
            public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
                // Recorded so the failure log can show whether a WLAN confirm arrived.
                connectParams.wlanConfirmInfo = confirmInfo;
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelConfirmV2(), channelId=" + channelId
                        + ", deviceId=" + deviceId + ", serviceName=" + serviceName);
                // The WLAN confirm is accepted at once and passed on with true as the first flag,
                // the same as the P2P confirm.
                getChannelManager().confirmChannel(channelId, 0);
                notifyConfirm(true, confirmInfo);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelReceive(), channelId=" + channel.getChannelId()
                        + ", pktType=" + packet.getPacketType());
                getListener().onChannelReceive(channel, packet);
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
                MiShareLogger.info("LyraConnection", "wlanConnect()/onChannelTransferProgressUpdate(), channelId=" + channel.getChannelId()
                        + ", pktType=" + packet.getPacketType() + ", transState=" + progress.getTransferState()
                        + ", transProgress=" + progress.getTransferredLength() + "/" + progress.getTotalLength());
                getListener().onChannelTransferProgressUpdate(channel, packet, progress);
            }
        });
    }

    @Override
    public void connect(RemoteDevice remoteDevice) {
        String deviceId = remoteDevice.getDeviceId();
        int deviceType = DeviceUtil.getDeviceType(remoteDevice);
        boolean isTurbo = DeviceUtil.isHyperConnectDeviceType(deviceType);
        // Display types go straight to WLAN. For hyper-connect types this is replaced below by
        // whether the device lacks a discovery medium.
        boolean forceWlan = DeviceUtil.isTypeDisplay(deviceType);
        boolean isPcManager = DeviceUtil.isPcManagerDevice(remoteDevice);

        // Hyper-connect and PC manager devices each get their own package string; all others use
        // the dispatcher's default package. Only the default package may retry over WLAN after P2P
        // fails.
        String pkgName = isTurbo ? "com.xiaomi.hyperConnect" : (isPcManager ? "pcmanager" : ChannelDispatcher.packageName);

        ConnectParams connectParams = new ConnectParams(deviceId, pkgName, remoteDevice.getExtras().getInt("transfer_mode", 0), deviceType);
        if (isTurbo) {
            forceWlan = !DeviceUtil.hasDiscoveryMedium(remoteDevice);
        }
        if (forceWlan) {
            wlanConnect(connectParams);
        } else {
            p2pConnect2(connectParams);
        }
        // Connecting is reported after the request is issued, on either path.
        notifyConnecting(remoteDevice);
    }
}
