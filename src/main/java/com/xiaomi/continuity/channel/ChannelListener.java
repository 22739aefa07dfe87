package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

/**
 * Lifecycle callbacks of one channel, client or server side. A channel is first confirmed (server
 * side), then created or failed, then carries packets until it is released.
 *
 * <p>The five core callbacks must be implemented. The V2 confirm, the transfer progress and the
 * feature change have defaults, so listeners written against the first API keep working.
 */
public interface ChannelListener {

    /**
     * A peer asks to open a channel to this service; answer with confirmChannel.
     *
     * @param deviceId    the peer device id
     * @param serviceName the service the peer wants
     * @param channelId   the id to pass to confirmChannel
     * @param confirmInfo trust level, comparison number and the peer's app
     */
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId,
                          ConfirmInfo confirmInfo);

    /**
     * Same as onChannelConfirm with the extra V2 fields (user data, device type). By default the
     * info is reduced to its V1 form and passed to onChannelConfirm, so a listener that only knows
     * the first API still gets every confirm request.
     */
    default void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId,
                                    ConfirmInfoV2 confirmInfo) {
        onChannelConfirm(deviceId, serviceName, channelId,
                confirmInfo != null ? confirmInfo.toConfirmInfo() : null);
    }

    /**
     * The channel could not be opened.
     *
     * @param deviceId    the peer device id (may be empty when the peer is unknown)
     * @param serviceName the service of the channel
     * @param channelId   the channel id, or -1 when no id was assigned
     * @param errorCode   the reason
     */
    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId,
                               int errorCode);

    /**
     * The channel is open and can send packets.
     */
    void onChannelCreateSuccess(Channel channel);

    /**
     * A packet arrived on the channel.
     */
    void onChannelReceive(Channel channel, Packet packet);

    /**
     * The channel was closed, locally or by the peer; it can no longer be used.
     *
     * @param reason the release code
     */
    void onChannelRelease(Channel channel, int reason);

    /**
     * Progress of a packet sent on or received from the channel. Listeners that don't track
     * progress leave it to this default, which drops the update.
     *
     * @param packet   the packet, may be null when the service reports the channel only
     * @param progress the state and the transferred/total byte counts
     */
    default void onChannelTransferProgressUpdate(Channel channel, Packet packet,
                                                 PacketTransferProgress progress) {
        // progress is optional for listeners
    }

    /**
     * A dynamic feature of the channel (for example its transfer statistics) changed. The default
     * drops it; query Channel.getChannelStatus to read the current values instead.
     */
    default void onChannelFeatureChanged(Channel channel, ChannelFeatureInfo info) {
        // feature updates are optional for listeners
    }
}
