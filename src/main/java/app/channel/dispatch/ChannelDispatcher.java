/*
 * Shares one service's inbound channel events from the continuity or express channel manager among
 * several server listeners, and passes outbound channel creation to the manager for the current
 * mode. Inbound channels are kept in pendingChannels in arrival order, and for each device and
 * medium type only the oldest entry is active, so later confirm requests wait until it fails or is
 * released. A confirm goes to every registered server listener, and each listener that received it
 * also gets that channel's later success, receive, progress and release events. Public methods
 * hand their work to LyraHandler, the same handler given to the managers for callbacks, and a
 * service death clears the table and registers again.
 */
package app.channel.dispatch;

import com.miui.mishare.MiShareApplication;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.ContinuityChannelManager;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.miexpress.channel.ExpressChannelManager;

import app.util2.MiShareLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import app.connection.LyraHandler;

/**
 * A coordinator for client-side and server-side channel events.
 * It handles the channel listeners and event dispatching. By default, it operates in continuity channel mode.
 * It operates in express channel mode when express mode is enabled.
 */
public class ChannelDispatcher {
    /**
     * Builds the one listener that this dispatcher registers with the channel manager, but nothing
     * is registered until the first server listener arrives in doRegisterServerListener.
     * advanceBuild selects express mode, and serverChannelFlags feeds ServerChannelOptions.
     */
    ChannelDispatcher(String serviceName, boolean advanceBuild, int serverChannelFlags) {
        this.serviceName = serviceName;
        this.expressMode = advanceBuild;
        this.serverChannelFlags = serverChannelFlags;
        // Put in front of every log line so the output of dispatchers for different services can
        // be told apart.
        logTag = '[' + serviceName + ']';
        channelListener = new ChannelListener() {
            @Override
            public void onChannelConfirm(String deviceID, ServiceName serviceName, int channelID,
            ConfirmInfo confirmInfo) {}

            @Override
            public void onChannelConfirmV2(String deviceId,
                    ServiceName serviceName,
                    int channelId,
                    ConfirmInfoV2 confirmInfo)
            {
                final int mediumType = confirmInfo.getMediumType();
                // The active id is looked up before this channel is stored, so -1 means no earlier
                // channel for this device and medium type is still tracked, and this one becomes
                // active at once. Example: with channel 5 for device A and medium 2 already
                // tracked, a confirm for channel 7 with the same pair finds 5 and waits.
                final int activeChannelID = findActiveChannelId(deviceId, mediumType);
                log("onChannelConfirmV2(), channelId=" + channelId + ", deviceId=" + deviceId + ", mediumType="
                        + mediumType + ", serviceName=" + serviceName + ", activeId=" + activeChannelID);
                final PendingChannel pendingChannel = new PendingChannel(channelId, deviceId, serviceName, confirmInfo);
                // Stored even when its dispatch is delayed; LinkedHashMap keeps insertion order,
                // and that order is what makes the earliest entry the active one.
                pendingChannels.put(channelId, pendingChannel);
                if (activeChannelID == -1) {
                    // After the put, findActiveChannelId inside dispatchServerConfirm finds this
                    // new entry, because no earlier entry matches the pair.
                    dispatchServerConfirm(deviceId, mediumType);
                } else {
                    // The waiting channel gets its confirm from dispatchServerConfirm in
                    // onChannelCreateFailed or onChannelRelease, once the earlier channel is
                    // removed.
                    log("onChannelConfirmV2()/delayDispatch, channelId=" + channelId + ", deviceId=" + deviceId
                            + ", mediumType=" + mediumType);
                }
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                // Relies on the entry that onChannelConfirmV2 stored for this id.
                final PendingChannel channel = pendingChannels.get(channelId);
                final int mediumType = channel.confirmInfo.getMediumType();
                final int activeChannelID = findActiveChannelId(deviceId, channel.confirmInfo.getMediumType());
                log("onChannelCreateFailed(), channelId=" + channelId + ", deviceId=" + deviceId + ", mediumType="
                        + mediumType + ", serviceName=" + serviceName + ", errorCode=" +
                        errorCode + ", activeId=" + activeChannelID);
                // A waiting channel never had its confirm dispatched, so its listener list is
                // empty and its failure is only logged.
                if (channelId == activeChannelID) {
                    channel.listeners.forEach(listener -> {
                        dispatchCreateFailed(channelId, deviceId, mediumType, serviceName, errorCode,listener);
                    });
                } else {
                    log("onChannelCreateFailed()/cancelDispatch, channelId=" + channelId + ", deviceId=" + deviceId
                            + ", mediumType=" + mediumType);
                }
                // Removal must come before dispatchServerConfirm. Otherwise findActiveChannelId
                // would find this same channel again and the next waiting channel would not be
                // promoted.
                pendingChannels.remove(channelId);
                dispatchServerConfirm(deviceId, mediumType); // check if there was a pending channel with delayed
                // confirm for the same mediumType
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                final int channelID = channel.getChannelId();
                final String deviceID = channel.getDeviceId();
                // Success is forwarded without checking which channel is active, and the entry is
                // kept until onChannelRelease or a service death removes it.
                final PendingChannel pendingChannel = pendingChannels.get(channelID);
                final int mediumType = pendingChannel.confirmInfo.getMediumType();
                final int activeChannelID = findActiveChannelId(deviceID, pendingChannel.confirmInfo.getMediumType());
                log("onChannelCreateSuccess(), channelId=" + channelID + ", deviceId=" + deviceID + ", mediumType="
                        + mediumType + ", serviceName=" + channel.getServiceName() + ", activeId=" + activeChannelID);
                // Only listeners that took part in this channel's confirm dispatch are told, so a
                // listener registered after the channel was confirmed never sees its events.
                pendingChannel.listeners.forEach(listener -> {
                    dispatchCreateSuccess(channelID, deviceID, mediumType, channel, listener);
                });
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                final int channelID = channel.getChannelId();
                final String deviceID = channel.getDeviceId();
                final PendingChannel pendingChannel = pendingChannels.get(channelID);
                final int mediumType = pendingChannel.confirmInfo.getMediumType();
                final int activeID = findActiveChannelId(deviceID, pendingChannel.confirmInfo.getMediumType());
                log("onChannelReceive(), channelId=" + channel.getChannelId() + ", deviceId="
                        + deviceID + ", mediumType=" + mediumType + ", pktType=" + packet.getPacketType());
                pendingChannel.listeners.forEach(listener -> {
                    dispatchReceive(channelID, deviceID, mediumType, channel, packet, listener);
                });
            }

            @Override
            public void onChannelRelease(Channel channel, int errorCode) {
                final int channelID = channel.getChannelId();
                final String deviceID = channel.getDeviceId();
                final PendingChannel pendingChannel = pendingChannels.get(channelID);
                final int mediumType = pendingChannel.confirmInfo.getMediumType();
                final int activeID = findActiveChannelId(deviceID, pendingChannel.confirmInfo.getMediumType());
                log("onChannelRelease(), channelId=" + channelID + ", deviceId=" + deviceID + ", mediumType="
                        + mediumType + ", serviceName=" + channel.getServiceName() + ", errorCode=" + errorCode);
                pendingChannel.listeners.forEach(listener -> {
                    dispatchRelease(channelID, deviceID, mediumType, channel, errorCode, listener);
                });
                // Removed after the listeners are told, so they still see the channel; the removal
                // then lets dispatchServerConfirm promote the next waiting channel for the same
                // device and medium type.
                pendingChannels.remove(channelID);
                dispatchServerConfirm(deviceID, mediumType); // check if there was a pending channel with delayed
                // confirm for the same mediumType
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet,
                    PacketTransferProgress transferProgress)
            {
                final int channelID = channel.getChannelId();
                final String deviceID = channel.getDeviceId();
                final PendingChannel pendingChannel = pendingChannels.get(channelID);
                final int mediumType = pendingChannel.confirmInfo.getMediumType();
                final int activeID = findActiveChannelId(deviceID, pendingChannel.confirmInfo.getMediumType());
                log("onChannelTransferProgressUpdate(), channelId=" + channel.getChannelId()
                        + ", deviceId=" + deviceID + ", mediumType=" + mediumType
                        + ", pktType=" + packet.getPacketType()
                        + ", transState=" + transferProgress.getTransferState()
                        + ", transProgress=" + transferProgress.getTransferredLength()
                        + "/" + transferProgress.getTotalLength());
                pendingChannel.listeners.forEach(listener -> {
                    dispatchTransferProgressUpdate(channelID, deviceID, mediumType,
                            channel, packet, transferProgress, listener);
                });
            }

            // Each dispatch helper logs with a '<-' prefix, which marks a call out to a listener,
            // and then forwards the event unchanged.
            private void dispatchCreateFailed(int channelId, String deviceID, int mediumType,
                    ServiceName serviceName, int errorCode, ServerChannelListener listener)
            {
                log("<-onChannelCreateFailed()/doDispatch"
                        + ", listener=" + listener
                        + ", channelId=" + channelId
                        + ", deviceId=" + deviceID
                        + ", mediumType=" + mediumType);
                listener.onChannelCreateFailed(deviceID, serviceName, channelId, errorCode);
            }

            private void dispatchCreateSuccess(int channelId, String deviceId, int mediumType,
                    Channel channel, ServerChannelListener listener) {
                log("<-onChannelCreateSuccess()/doDispatch"
                        + ", listener=" + listener
                        + ", channelId=" + channelId
                        + ", deviceId=" + deviceId
                        + ", mediumType=" + mediumType);
                listener.onChannelCreateSuccess(channel);
            }

            private void dispatchReceive(int channelId, String deviceId, int mediumType,
                    Channel channel, Packet packet, ServerChannelListener listener) {
                log("<-onChannelReceive()/doDispatch"
                        + ", listener=" + listener
                        + ", channelId=" + channelId
                        + ", deviceId=" + deviceId
                        + ", mediumType=" + mediumType);
                listener.onChannelReceive(channel, packet);
            }

            private void dispatchRelease(int channelId, String deviceId, int mediumType,
                    Channel channel, int errorCode, ServerChannelListener listener) {
                log("<-onChannelRelease()/doDispatch"
                        + ", listener=" + listener
                        + ", channelId=" + channelId
                        + ", deviceId=" + deviceId
                        + ", mediumType=" + mediumType);
                listener.onChannelRelease(channel, errorCode);
            }

            private void dispatchTransferProgressUpdate(int channelId, String deviceId, int mediumType,
                    Channel channel, Packet packet, PacketTransferProgress progress, ServerChannelListener listener)
            {
                log("<-onChannelTransferProgressUpdate()/doDispatch"
                        + ", listener=" + listener
                        + ", channelId=" + channelId
                        + ", deviceId=" + deviceId
                        + ", mediumType=" + mediumType);
                listener.onChannelTransferProgressUpdate(channel, packet, progress);
            }
        };
        // The death callback is registered with the continuity manager in both modes and leads to
        // onServiceDeath.
        ChannelDispatcher self = this;
        getChannelManager().registerDeathCallback(() -> {
            self.onServiceDeath();
        });
    }

    private final String serviceName;
    private final boolean expressMode;
    private final int serverChannelFlags;
    private final String logTag; // tag prefix for logs
    private final ChannelListener channelListener;
    /**
     * Registered server listeners in registration order, which is also the order in which confirms
     * are dispatched.
     */
    private final LinkedList<ServerChannelListener> serverListeners = new LinkedList<>();
    /**
     * Inbound channels keyed by channel id, in the order their confirms arrived; the first entry
     * for a device and medium type pair is the active one. Entries leave on create failure, on
     * release or on a service death.
     */
    private final LinkedHashMap<Integer, PendingChannel> pendingChannels = new LinkedHashMap<>();
    /**
     * Set once the manager registration is made; unregistering listeners leaves it set, and
     * onServiceDeath uses it to decide whether to register again.
     */
    private boolean serverListenerRegistered = false;

    /**
     * This application's package, used as the package of the server-side service name.
     */
    public static final String packageName = MiShareApplication.getInstance().getPackageName();

    private static ContinuityChannelManager getChannelManager() {
        return ContinuityChannelManager.getInstance(MiShareApplication.getInstance());
    }

    private static ExpressChannelManager getExpressChannelManager() {
        return ExpressChannelManager.getInstance(MiShareApplication.getInstance());
    }

    /**
     * Outbound channels name the target service by this dispatcher's service name and the package
     * the caller gives.
     */
    private ServiceName buildClientServiceName(String clientPackageName) {
        return new ServiceName.Builder().setName(serviceName).setPackageName(clientPackageName).build();
    }

    private ServiceName buildServerServiceName() {
        return new ServiceName.Builder().setPackageName(packageName).setName(serviceName).build();
    }

    private void reregisterIfNeeded() {
        if (serverListenerRegistered) {
            registerServerChannelListener();
        }
    }

    /**
     * Registers channelListener under this application's server service name with the manager for
     * the current mode, with callbacks delivered on LyraHandler. The result is only logged.
     */
    private void registerServerChannelListener() {
        log("registerServerListenerDispatcher(), registered=" + serverListenerRegistered);
        ServerChannelOptions options = new ServerChannelOptions(serverChannelFlags);
        int result;
        if (this.expressMode) {
            result = getExpressChannelManager().registerChannelListener(buildServerServiceName(), options,
                    channelListener, LyraHandler.getInstance());
        } else {
            result = getChannelManager().registerChannelListener(buildServerServiceName(), options,
                    channelListener, LyraHandler.getInstance());
        }
        log("registerServerListenerDispatcher(): " + result);
    }

    private void onServiceDeath() {
        log("onDeathCallback()");
        // Posted to LyraHandler so the re-registration runs on the same handler as the other
        // dispatcher work.
        // Channels tracked before the death get no further callbacks, so their entries are dropped.
        LyraHandler.getInstance().post(() -> {
            pendingChannels.clear();
            reregisterIfNeeded();
        });
    }

    /**
     * Helper for logServerListeners: adds channelId to list when listener is attached to
     * pendingChannel.
     */
    private static void addListeningChannel(ServerChannelListener listener, LinkedList list,
            Integer channelId, PendingChannel pendingChannel) {
        if (pendingChannel.listeners.contains(listener)) {
            list.add(channelId);
        }
    }

    /**
     * Logged at error level under the same mode tag as log.
     */
    private void logWarning(String msg) {
        MiShareLogger.error((expressMode) ? "ESCM" : "CSCM", logTag + msg);
    }

    private void log(String msg) {
        MiShareLogger.info((expressMode) ? "ESCM" : "CSCM", logTag + msg);
    }

    /**
     * Scans in insertion order and returns the first match, so the oldest tracked channel for a
     * device and medium type wins, and -1 means none. Example: entries 5(A|2), 7(A|2) and 9(B|2)
     * give 5 for A|2 and 9 for B|2; after 5 is removed, A|2 gives 7.
     */
    private int findActiveChannelId(String deviceId, int mediumType) {
        final Iterator it = pendingChannels.values().iterator();
        while (it.hasNext()) {
            final PendingChannel pending = (PendingChannel) it.next();
            if (pending.deviceId.equals(deviceId) && pending.confirmInfo.getMediumType() == mediumType)
                return pending.channelId;
        }
        return -1;
    }

    /**
     * Sends the confirm of the pair's active channel to every server listener not yet attached to
     * it, attaching each one first so it also gets that channel's later events. Repeated calls
     * skip listeners that are already attached, which is how dispatchAllPendingConfirms reaches
     * only new listeners.
     */
    private void dispatchServerConfirm(String deviceId, int mediumType) {
        final String methodName = "dispatchServerConfirm()";
        final int channelID = findActiveChannelId(deviceId, mediumType);
        log(methodName + ", channelId="
                + channelID + ", deviceId=" + deviceId + ", mediumType=" + mediumType);
        if (channelID == -1) {
            log(methodName + ": noActiveChannel!");
            return;
        }
        final PendingChannel pendingChannel = pendingChannels.get(channelID);
        // Once doConfirmChannel has marked the channel, no further listener is offered it; the
        // flag is checked once, before the loop.
        if (pendingChannel.confirmed) {
            logWarning(methodName + ": alreadyConfirmed!");
            return;
        }
        // dispatch
        final Iterator it = serverListeners.iterator();
        while (it.hasNext()) {
            final ServerChannelListener listener = (ServerChannelListener) it.next();
            if (pendingChannel.listeners.contains(listener)) {
                continue; // don't confirm twice!
            }
            // Attached before the callback, so the listener is already in the list when this
            // channel's events are passed on.
            pendingChannel.listeners.add(listener);
            log("<-" + methodName + "/doDispatch"
                    + ", listener=" + listener
                    + ", channelId=" + channelID
                    + ", deviceId=" + deviceId
                    + ", mediumType=" + mediumType);
            listener.onChannelConfirmV2(deviceId, pendingChannel.serviceName, channelID, pendingChannel.confirmInfo);
        }
        log(methodName + ": done");
    }

    /**
     * Called after a listener registers, so it is offered every channel that is active but not yet
     * confirmed.
     */
    private void dispatchAllPendingConfirms() {
        log("dispatchPendingServerConfirms()");
        logPendingChannels("dispatchPendingServerConfirms()/channels");
        pendingChannels.forEach((channelId, pc) -> dispatchPendingConfirm(channelId, pc));
        log("dispatchPendingServerConfirms(): done");
    }

    /**
     * Skips confirmed channels and channels waiting behind an earlier one for the same device and
     * medium type; a waiting channel gets its confirm only once it becomes active.
     */
    private void dispatchPendingConfirm(Integer channelId, PendingChannel pc) {
        String deviceId = pc.deviceId;
        int mediumType = pc.confirmInfo.getMediumType();
        if (!pc.confirmed) {
            if (channelId == findActiveChannelId(deviceId, mediumType)) {
                dispatchServerConfirm(deviceId, mediumType);
            }
        }
    }

    /**
     * Detaching the last SameAccountListener from a confirmed channel destroys it. countHandlers
     * ignores other listener types, so a confirmed channel whose remaining listeners are all of
     * other types is destroyed as well. The entry stays until onChannelRelease removes it.
     */
    private void removeListenerFromChannel(ServerChannelListener listener, Integer pcId, PendingChannel pc) {
        pc.listeners.remove(listener);
        if (pc.confirmed && pc.countHandlers() < 1) {
            destroyChannel(pcId, "noHandlers");
        }
    }

    /**
     * Outbound channels are not tracked in pendingChannels: channelCreateListener is handed to the
     * manager and gets that channel's events directly. A non-negative id is reported through
     * onChannelCreated, and a negative one becomes onChannelCreateFailed with an empty device id,
     * channel id -1 and a fixed error code.
     */
    private void doCreateChannelByAddress(
            String clientPackageName,
            LinkAddress linkAddress,
            ClientChannelOptionsV2 clientChannelOptions,
            ChannelCreateListener channelCreateListener
    ) {
        log("doCreateChannel()"
                + ", packageName=" + clientPackageName
                + ", address=" + linkAddress
                + ", mediumType=" + clientChannelOptions.getConnectMediumType()
                + ", listener=" + channelCreateListener);
        final ServiceName clientServiceName = buildClientServiceName(clientPackageName);
        int channelID;
        if (this.expressMode) {
            channelID = getExpressChannelManager().createChannel(linkAddress, clientServiceName, clientChannelOptions,
                    channelCreateListener, LyraHandler.getInstance());
        } else {
            channelID = getChannelManager().createChannelV2(linkAddress, clientServiceName, clientChannelOptions,
                    channelCreateListener, LyraHandler.getInstance());
        }
        if (channelID >= 0) {
            channelCreateListener.onChannelCreated(channelID);
        } else {
            channelCreateListener.onChannelCreateFailed("", clientServiceName, -1, 1000000);
        }
        log("doCreateChannel(): " + channelID);
    }
    /**
     * Same as doCreateChannelByAddress but targets a device id, which is also passed to
     * onChannelCreateFailed on a negative result.
     */
    private void doCreateChannelByDevice(
            String clientPackageName,
            String deviceId,
            ClientChannelOptionsV2 clientChannelOptions,
            ChannelCreateListener channelCreateListener
    ) {
        log("doCreateChannel()"
                + ", packageName=" + clientPackageName
                + ", deviceId=" + deviceId
                + ", mediumType=" + clientChannelOptions.getConnectMediumType()
                + ", listener=" + channelCreateListener);
        final ServiceName clientServiceName = buildClientServiceName(clientPackageName);
        final int channelID;
        if (this.expressMode) {
            channelID = getExpressChannelManager().createChannel(deviceId, clientServiceName, clientChannelOptions,
                    channelCreateListener, LyraHandler.getInstance());
        } else {
            channelID = getChannelManager().createChannelV2(deviceId, clientServiceName, clientChannelOptions,
                    channelCreateListener, LyraHandler.getInstance());
        }
        if (channelID >= 0) {
            channelCreateListener.onChannelCreated(channelID);
        } else {
            channelCreateListener.onChannelCreateFailed(deviceId, clientServiceName, -1, 1000000);
        }
        log("doCreateChannel(): " + channelID);
    }

    /**
     * The manager registration is made only when the first new listener is added. Pending confirms
     * are dispatched on every call, even for a duplicate listener, so a new listener at once gets
     * the confirm of each active channel that is not yet confirmed.
     */
    private void doRegisterServerListener(ServerChannelListener listener) {
        log("doRegisterServerListener(), listener=" + listener);
        boolean newlyAdded = false;
        if (!serverListeners.contains(listener) && serverListeners.add(listener)) {
            newlyAdded = true;
        }
        if (!serverListenerRegistered && newlyAdded) {
            registerServerChannelListener();
            serverListenerRegistered = true;
        }
        logServerListeners("doRegisterServerListener()/listeners");
        log("doRegisterServerListener(): " + newlyAdded);
        dispatchAllPendingConfirms();
    }

    /**
     * Only asks the manager; the entry in pendingChannels stays until onChannelRelease arrives for
     * it.
     */
    private void doDestroyChannel(int channelId) {
        log("doDestroyChannel(), channelId=" + channelId);
        int result;
        if (this.expressMode) {
            result = getExpressChannelManager().destroyChannel(channelId);
        } else {
            result = getChannelManager().destroyChannel(channelId);
        }
        log("doDestroyChannel(): " + result);
    }

    /**
     * The channel is marked before the manager call, so later dispatchServerConfirm calls stop
     * offering it; an id not in the table is still passed to the manager.
     */
    private void doConfirmChannel(int channelID, int confirmCode) {
        int result;
        log("doConfirmChannel(), channelId=" + channelID + ", confirmCode=" + confirmCode);
        final PendingChannel pendingChannel = pendingChannels.get(channelID);
        if (pendingChannel != null) {
            pendingChannel.confirmed = true;
        }
        if (this.expressMode) {
            result = getExpressChannelManager().confirmChannel(channelID, confirmCode);
        } else {
            result = getChannelManager().confirmChannel(channelID, confirmCode);
        }
        log("doConfirmChannel(): " + result);
    }

    /**
     * First detaches the listener from every tracked channel, which may destroy channels left
     * without a handler, then drops it from the list so it gets no future confirms.
     */
    private void doUnregisterServerListener(ServerChannelListener listener) {
        log("doUnregisterServerListener(), listener=" + listener);
        pendingChannels.forEach((channelId, pc) -> removeListenerFromChannel(listener, channelId, pc));
        boolean removed = serverListeners.remove(listener);
        logServerListeners("doUnregisterServerListener/listeners");
        log("doUnregisterServerListener(): " + removed);
    }

    /**
     * Logs one line per tracked channel as tag[index]=id(device|medium) with its active and
     * confirmed state.
     */
    private void logPendingChannels(String tag) {
        int index = 0;
        for (PendingChannel pendingChannel : pendingChannels.values()) {
            StringBuilder sb = new StringBuilder();
            if (sb.length() > 0) {
                sb.append('\n');
            }
            int channelId = pendingChannel.channelId;
            String deviceId = pendingChannel.deviceId;
            int mediumType = pendingChannel.confirmInfo.getMediumType();
            sb.append(tag).append("[").append(index).append("]=")
                    .append(channelId)
                    .append("(").append(deviceId).append("|")
                    .append(mediumType).append(")")
                    .append(", active=").append(findActiveChannelId(deviceId, mediumType) == channelId)
                    .append(", confirmed=").append(pendingChannel.confirmed);
            log(sb.toString());
            ++index;
        }
    }

    /**
     * Logs one line per server listener with the ids of the tracked channels it is attached to.
     */
    private void logServerListeners(String tag) {
        int index = 0;
        Iterator it = serverListeners.iterator();
        while (it.hasNext()) {
            final ServerChannelListener listener = (ServerChannelListener) it.next();
            StringBuilder sb = new StringBuilder();
            final LinkedList channelIds = new LinkedList();
            pendingChannels.forEach((channelId, pc) -> addListeningChannel(listener, channelIds, channelId, pc));
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(tag).append("[").append(index).append("]=")
                    .append(listener)
                    .append(", listening=").append(channelIds);
            log(sb.toString());
            ++index;
        }
    }

    /**
     * Public entry points log with a '->' prefix and pass the work through LyraHandler.runOrPost,
     * the handler on which the manager callbacks also arrive.
     */
    public void registerServerListener(ServerChannelListener listener) {
        log("->registerServerListener(), listener=" + listener);
        LyraHandler.getInstance().runOrPost(() -> this.doRegisterServerListener(listener));
    }

    public void unregisterServerListener(ServerChannelListener listener) {
        log("->unregisterServerListener(), listener=" + listener);
        LyraHandler.getInstance().runOrPost(() -> this.doUnregisterServerListener(listener));
    }

    public void confirmChannel(int channelID, int confirmCode) {
        log("->confirmChannel(), channelId=" + channelID + ", confirmCode=" + confirmCode);
        LyraHandler.getInstance().runOrPost(() -> this.doConfirmChannel(channelID, confirmCode));
    }

    public void createChannelByAddress(
            String clientPackageName,
            LinkAddress linkAddress,
            ClientChannelOptionsV2 clientChannelOptions,
            ChannelCreateListener channelCreateListener
    ) {
        log("->createChannel(), packageName=" + clientPackageName
                + ", address=" + linkAddress
                + ", mediumType=" + clientChannelOptions.getConnectMediumType()
                + ", listener=" + channelCreateListener);
        LyraHandler.getInstance()
                .runOrPost(() -> this.doCreateChannelByAddress(clientPackageName, linkAddress,
                        clientChannelOptions, channelCreateListener));
    }

    public void createChannelByDevice(
            String clientPackageName,
            String deviceId,
            ClientChannelOptionsV2 clientChannelOptions,
            ChannelCreateListener channelCreateListener
    ) {
        log("->createChannel(), packageName=" + clientPackageName
                + ", deviceId=" + deviceId
                + ", mediumType=" + clientChannelOptions.getConnectMediumType()
                + ", listener=" + channelCreateListener);
        LyraHandler.getInstance()
                .runOrPost(() -> this.doCreateChannelByDevice(clientPackageName, deviceId,
                        clientChannelOptions, channelCreateListener));
    }

    /**
     * reason appears only in the log.
     */
    public void destroyChannel(int channelID, String reason) {
        log("->destroyChannel(), channelId=" + channelID + ", reason=" + reason);
        LyraHandler.getInstance().runOrPost(() -> this.doDestroyChannel(channelID));
    }

    /**
     * Queries the continuity manager directly in either mode, without going through LyraHandler,
     * and reads the mediumType key of the returned info, which defaults to 0.
     */
    public int getChannelMediumType(int channelID) {
        final int mediumType = getChannelManager()
                .getChannelInfoExt(channelID, 1)
                .getInt("mediumType", 0);
        log("->getChannelMediumType(): " + mediumType + ", channelId=" + channelID);
        return mediumType;
    }

    /**
     * Record for one inbound channel: the confirm data as received, plus the server listeners that
     * got its confirm and so get its later events.
     */
    private static class PendingChannel {
        public PendingChannel(int channelID, String deviceId, ServiceName serviceName, ConfirmInfoV2 confirmInfo) {
            this.channelId = channelID;
            this.deviceId = deviceId;
            this.serviceName = serviceName;
            this.confirmInfo = confirmInfo;
        }

        public final int channelId;
        public final String deviceId;
        public final ServiceName serviceName;
        public final ConfirmInfoV2 confirmInfo;
        public final LinkedList<ServerChannelListener> listeners = new LinkedList<>();
        /**
         * Set by doConfirmChannel. It stops further confirm dispatch to other listeners.
         */
        public boolean confirmed = false;

        /**
         * Counts only listeners that are SameAccountListener instances; removeListenerFromChannel
         * destroys a confirmed channel when this count reaches 0.
         */
        public int countHandlers() {
            int count = 0;
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                final ServerChannelListener listener = (ServerChannelListener) it.next();
                if (listener instanceof SameAccountListener) {
                    ++count;
                }
            }
            return count;
        }
    }
}
