/*
 * Server-side channel proxy that decides which incoming channels to accept, tracks P2P use for
 * them and filters later channel callbacks down to the accepted channels. onChannelConfirmV2 picks
 * a reply code from app state and the requesting device. Accepted channels join validChannelIds
 * and fix initDeviceId. P2P channels defer their reply until LyraP2pUsage calls back. Create,
 * receive, progress and release callbacks for channels outside that set are dropped before the
 * base class. Packet counts and lastChannelId feed releaseProxyIfNecessary, which releases at once
 * after traffic or rechecks 5000 ms later when no channels remain.
 */
package app.connection;

import android.text.TextUtils;

import com.miui.mishare.connectivity.Diagnostics;
import com.miui.mishare.connectivity.LyraP2pUsage;
import com.miui.mishare.connectivity.P2pUsage;
import com.miui.mishare.nfcshare.connection.lyra.NfcShareClientInfo;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.constant.ConnectMediumType;

import app.channel.dispatch.SameAccountListener;
import app.util2.MiShareLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;

class ServerChannelProxy extends ChannelProxy implements SameAccountListener {

    /**
     * Packets received per valid channel id; a channel with any entry is released without the
     * delayed recheck.
     */
    private final HashMap receiveCounts;
    /**
     * Channel id to device id for channels that started P2P use; each entry's use is ended on
     * create failure, on release or in doRelease.
     */
    private final HashMap inUseP2pChannels;
    /**
     * Id of the last valid channel created, -1 before any; the delayed release check compares it
     * to see whether a new channel arrived meanwhile.
     */
    private int lastChannelId;
    /**
     * Device of the accepted channels; confirms from another device get code 2 while it is set,
     * and it is cleared when validChannelIds empties.
     */
    private String initDeviceId;
    /**
     * Ids accepted in onChannelConfirmV2; callbacks for any other id are ignored.
     */
    private final Set validChannelIds;

    ServerChannelProxy(ShareTask task, TransferCallback listener, String serviceName) {
        super(task, listener, serviceName);
        receiveCounts = new HashMap<>();
        inUseP2pChannels = new HashMap<>();
        lastChannelId = -1;
        initDeviceId = null;
        validChannelIds = new HashSet<>();
    }

    /**
     * Returns false while initDeviceId is null or empty, so the first device always passes.
     */
    private boolean isDifferentDevice(String deviceId) {
        return !TextUtils.isEmpty(initDeviceId) && !initDeviceId.equals(deviceId);
    }

    private boolean isInvalidChannel(int channelId) {
        boolean invalid = !validChannelIds.contains(channelId);
        if (invalid)
            MiShareLogger.warn("SrvChLP", "ignore invalid channel: " + channelId + ", valid items: " + validChannelIds);
        return invalid;
    }


    /**
     * Ends P2P use by device id; the channel id is only logged.
     */
    private void releaseP2p(Integer channelId, String deviceId) {
        logDebug("SrvChLP", "doReleaseProxy()/endInUseP2p, channelId=" + channelId + ", hash=" + hashCode());
        LyraP2pUsage.getInstance().endUse(deviceId);
    }

    /**
     * Runs after the delay and releases only if the transfer still has no channels and
     * lastChannelId still equals the value captured when the check was posted. Example: captured
     * 7, a channel 9 created meanwhile sets lastChannelId to 9, so nothing is released.
     */
    private void releaseProxyIfNoChannels(int lastChannel, int channel, int channelType) {
        if (!transfer.hasChannels() && lastChannelId == lastChannel) {
            logDebug("SrvChLP", "releaseProxyIfNecessary()/noChannelsFor5s, hash=" + hashCode());
            // Calls the base class directly, because this class's override would, with no packets
            // received, post another delayed check.
            super.releaseProxyIfNecessary(channel, channelType);
        }
    }

    /**
     * Emptying the set also frees initDeviceId, so the next confirm may come from any device.
     */
    private void removeValidChannel(int channelId) {
        validChannelIds.remove(channelId);
        if (validChannelIds.isEmpty()) {
            initDeviceId = null;
        }
    }

    @Override
    protected boolean isReadyToNotify() {
        // Ready as soon as any channel uses P2P or WLAN. An empty channel list gives
        // false.
        for (int channelId : this.transfer.getChannelIds()) {
            int mediumType = this.getChannelManager().getChannelMediumType(channelId);
            this.logDebug("SrvChLP", "checkConnected()/mediumType, channelId=" + channelId + ", mediumType=" + mediumType);
            if (mediumType == ConnectMediumType.P2P || mediumType == ConnectMediumType.WLAN) {
                this.logDebug("SrvChLP", "checkConnected(): true");
                return true;
            }
        }

        this.logDebug("SrvChLP", "checkConnected(): false");
        return false;
    }

    /**
     * Ends P2P use for every recorded channel and clears the map before the base release.
     */
    @Override
    public void doRelease() {
        logDebug("SrvChLP", "doReleaseProxy(), hash=" + hashCode());
        this.inUseP2pChannels.forEach((BiConsumer<Integer, String>) (channelId, deviceId) -> {
            this.releaseP2p(channelId, deviceId);
        });
        this.inUseP2pChannels.clear();
        super.doRelease();
    }

    /**
     * Example: channel 5 received 3 packets, so the base release runs at once. With no packets and
     * no channels left, a recheck is posted for 5000 ms later. With no packets but channels still
     * open, nothing happens.
     */
    @Override
    protected void releaseProxyIfNecessary(int channelId, int channelType) {
        Integer rcvCount = (Integer) this.receiveCounts.get(channelId);
        logDebug("SrvChLP", "releaseProxyIfNecessary(), channelId=" + channelId + ", code=" + channelType + ", rcvCount=" + rcvCount + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        if (this.isReleased()) {
            logDebug("SrvChLP", "releaseProxyIfNecessary()/alreadyReleased!");
        } else {
            if (rcvCount != null) {
                logDebug("SrvChLP", "releaseProxyIfNecessary()/rcvCount=" + rcvCount + ", hash=" + this.hashCode());
                super.releaseProxyIfNecessary(channelId, channelType);
            } else if (!this.transfer.hasChannels()) {
                int lastChannel = this.lastChannelId;
                LyraHandler.getInstance().postDelayed(() -> {
                    this.releaseProxyIfNoChannels(lastChannel, channelId, channelType);
                }, 5000L);
            }
        }
    }

    /**
     * Only the V2 confirm is handled; this one is logged and sends no reply.
     */
    @Override
    public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo info) {
        logWarn("SrvChLP", "Here impossible!");
    }

    @Override
    public void onChannelConfirmV2(final String deviceId, final ServiceName serviceName, final int channelId, final ConfirmInfoV2 confirmInfo) {
        logDebug("SrvChLP", "onChannelConfirmV2(), deviceId=" + deviceId + ", channelId=" + channelId + ", initDeviceId=" + initDeviceId + ", jobId=" + this.getJobId() + ", lastChannelId=" + lastChannelId + ", serviceName=" + serviceName + ", package=" + confirmInfo.getAppPackage() + ", platform=" + confirmInfo.getDevicePlatformType() + ", mediumType=" + confirmInfo.getMediumType() + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        // The first matching rule picks the code. 888 means the confirm info fails
        // Diagnostics.checkConfirmValid. 2 means busy state 2 while this job is not active, or a
        // device other than initDeviceId. 1 means busy state 1. Otherwise the code is 0. Only 0
        // accepts the channel and reaches the listener's onConfirm. Example: busy state 1 from the
        // same device gives 1, so the channel is refused and not recorded.
        int rejectCode;
        if (!Diagnostics.checkConfirmValid(confirmInfo)) {
            rejectCode = 888;
        } else {
            int busyState = Diagnostics.checkAppBusy();
            if (busyState == 2 && !NfcShareTaskManager.getInstance().isJobActive(this.getJobId())) {
                rejectCode = 2;
            } else if (this.isDifferentDevice(deviceId)) {
                rejectCode = 2;
            } else {
                rejectCode = (busyState == 1) ? 1 : 0;
            }
        }
        // Recording comes before any reply, so the channel's later callbacks pass the validity
        // filter even while a P2P reply is pending.
        if (rejectCode == 0) {
            this.initDeviceId = deviceId;
            this.validChannelIds.add(channelId);
            MiShareLogger.info("SrvChLP", "accept channel, list=" + Arrays.toString(this.validChannelIds.toArray()));
        }
        // P2P channels get no reply yet: the map entry is added first so a release arriving
        // meanwhile still ends the use, and the reply is sent from onInUse.
        if (rejectCode == 0 && confirmInfo.getMediumType() == ConnectMediumType.P2P) {
            logDebug("SrvChLP", "onChannelConfirmV2()/startInUseP2p, channelId=" + channelId + ", hash=" + this.hashCode());
            this.inUseP2pChannels.put(channelId, deviceId);
            LyraP2pUsage.getInstance().startUse(deviceId, new P2pUsage.UsageCallback() {
                @Override
                public void onInUse(boolean p2pExclusive, String usedBy) {
                    // The confirm's user data is parsed into client info; null or a type below 1
                    // takes the older rules in the else branch.
                    NfcShareClientInfo clientInfo = NfcShareClientInfo.fromString(confirmInfo.getUserData());
                    int rejectCode = 0;
                    if (clientInfo != null && clientInfo.type >= 1) {
                        ServerChannelProxy.this.logDebug("SrvChLP", "onChannelConfirmV2()/clientInfo, channelId=" + channelId + ", deviceId=" + deviceId + ", v=" + clientInfo.type + ", connFlags=" + clientInfo.mode + ", hash=" + ServerChannelProxy.this.hashCode());
                        // A client of version 1 or above with this mode bit set is always
                        // rejected, with the code chosen by what holds P2P: 12 for screening or
                        // drariro, 13 for mirror, 10 for exclusive use, 14 for easytether, 11
                        // otherwise.
                        if ((clientInfo.mode & NfcShareClientInfo.version) != 0) {
                            int p2pRejectCode = 12;
                            if (Diagnostics.checkScreening()) {
                                p2pRejectCode = 12;
                            } else if (Diagnostics.checkP2pExclusivelyUsedByMirror(deviceId)) {
                                p2pRejectCode = 13;
                            } else if (p2pExclusive) {
                                p2pRejectCode = 10;
                            } else if (usedBy != null) {
                                if (usedBy.equals("drariro")) {
                                    p2pRejectCode = 12;
                                } else if (usedBy.equals("mirror")) {
                                    p2pRejectCode = 13;
                                } else if (usedBy.equals("easytether")) {
                                    p2pRejectCode = 14;
                                } else {
                                    p2pRejectCode = 11;
                                }
                            } else {
                                p2pRejectCode = 11;
                            }
                            ServerChannelProxy.this.logDebug("SrvChLP", "onChannelConfirmV2()/p2pCheck, channelId=" + channelId + ", deviceId=" + deviceId + ", p2pExclusive=" + p2pExclusive + ", p2pRejectCode=" + p2pRejectCode + ", hash=" + ServerChannelProxy.this.hashCode());
                            ServerChannelProxy.this.getChannelManager().confirmChannel(channelId, p2pRejectCode);
                            return;
                        }
                        // A client of version 1 or above without that mode bit is accepted
                        // whatever holds P2P.
                        ServerChannelProxy.this.logDebug("SrvChLP", "onChannelConfirmV2()/confirmP2p, channelId=" + channelId + ", deviceId=" + deviceId + ", p2pExclusive=" + p2pExclusive + ", p2pUsedBy=" + usedBy + ", hash=" + ServerChannelProxy.this.hashCode());
                        ServerChannelProxy.this.getChannelManager().confirmChannel(channelId, 0);
                    } else {
                        // Older clients are refused only when P2P is not exclusively in use: 4
                        // during screening, 3 when Diagnostics.checkP2pExclusivelyUsedByMirror is
                        // true for this device; exclusive use gives 0.
                        if (!p2pExclusive) {
                            if (Diagnostics.checkScreening()) {
                                rejectCode = 4;
                            } else if (Diagnostics.checkP2pExclusivelyUsedByMirror(deviceId)) {
                                rejectCode = 3;
                            }
                        }
                        ServerChannelProxy.this.logDebug("SrvChLP", "onChannelConfirmV2()/confirmP2p, channelId=" + channelId + ", rejectCode=" + rejectCode + ", hash=" + ServerChannelProxy.this.hashCode());
                        ServerChannelProxy.this.getChannelManager().confirmChannel(channelId, rejectCode);
                        // A refusal returns before onConfirm, as on the non-P2P path.
                        if (rejectCode != 0) {
                            return;
                        }
                    }
                    ServerChannelProxy.this.getListener().onConfirm(confirmInfo);
                }
            });
            // Returning here keeps the immediate reply below from being sent for a P2P channel.
            return;
        }
        logDebug("SrvChLP", "onChannelConfirmV2()/confirm, channelId=" + channelId + ", deviceId=" + deviceId + ", rejectCode=" + rejectCode + ", hash=" + this.hashCode());
        this.getChannelManager().confirmChannel(channelId, rejectCode);
        if (rejectCode == 0) {
            this.getListener().onConfirm(confirmInfo);
        }
    }

    /**
     * P2P use is ended before the validity check, so even an ignored channel does not keep it.
     */
    @Override
    public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        logDebug("SrvChLP", "onChannelCreateFailed(), channelId=" + channelId + ", deviceId=" + deviceId + ", serviceName=" + serviceName + ", errorCode=" + errorCode + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        if (this.inUseP2pChannels.remove(channelId) != null) {
            logDebug("SrvChLP", "onChannelCreateFailed()/endInUseP2p, channelId=" + channelId + ", hash=" + this.hashCode());
            LyraP2pUsage.getInstance().endUse(deviceId);
        }
        if (isInvalidChannel(channelId)) {
            MiShareLogger.warn("SrvChLP", "onChannelCreateFailed()/ignore channelId=" + channelId);
            return;
        }
        removeValidChannel(channelId);
        super.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode);
    }

    /**
     * lastChannelId is updated only for valid channels; a pending delayed release compares against
     * it.
     */
    @Override
    public void onChannelCreateSuccess(Channel channel) {
        logDebug("SrvChLP", "onChannelCreateSuccess(), channelId=" + channel.getChannelId() + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        if (isInvalidChannel(channel.getChannelId())) {
            MiShareLogger.warn("SrvChLP", "onChannelCreateSuccess()/ignore channelId=" + channel.getChannelId());
            return;
        }
        this.lastChannelId = channel.getChannelId();
        super.onChannelCreateSuccess(channel);
    }

    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        logDebug("SrvChLP", "onChannelReceive(), channelId=" + channel.getChannelId() + ", pktType=" + packet.getPacketType() + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        if (isInvalidChannel(channel.getChannelId())) {
            MiShareLogger.warn("SrvChLP", "onChannelReceive()/ignore channelId=" + channel.getChannelId());
            return;
        }
        // The first packet stores 1, and each later one adds one.
        Integer rcvCount = (Integer) this.receiveCounts.get(channel.getChannelId());
        if (rcvCount == null) {
            this.receiveCounts.put(channel.getChannelId(), 1);
        } else {
            this.receiveCounts.put(channel.getChannelId(), rcvCount + 1);
        }
        super.onChannelReceive(channel, packet);
    }

    /**
     * Same order as onChannelCreateFailed: end P2P use, filter, drop the id from the valid set,
     * then hand on to the base class.
     */
    @Override
    public void onChannelRelease(Channel channel, int reason) {
        logDebug("SrvChLP", "onChannelRelease(), channelId=" + channel.getChannelId() + ", code=" + reason + ", proxyReleased=" + this.isReleased() + ", hash=" + this.hashCode());
        if (this.inUseP2pChannels.remove(channel.getChannelId()) != null) {
            logDebug("SrvChLP", "onChannelRelease()/endInUseP2p, channelId=" + channel.getChannelId() + ", hash=" + this.hashCode());
            LyraP2pUsage.getInstance().endUse(channel.getDeviceId());
        }
        if (isInvalidChannel(channel.getChannelId())) {
            MiShareLogger.warn("SrvChLP", "onChannelRelease()/ignore channelId=" + channel.getChannelId());
            return;
        }
        removeValidChannel(channel.getChannelId());
        super.onChannelRelease(channel, reason);
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        if (isInvalidChannel(channel.getChannelId())) {
            MiShareLogger.warn("SrvChLP", "onChannelTransferProgressUpdate()/ignore channelId=" + channel.getChannelId());
            return;
        }
        super.onChannelTransferProgressUpdate(channel, packet, progress);
    }


    /**
     * Job id checked against NfcShareTaskManager when picking the reply code.
     */
    protected final String getJobId() {
        return this.manager.getUuid();
    }
}
