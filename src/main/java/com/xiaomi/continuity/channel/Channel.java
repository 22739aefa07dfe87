package com.xiaomi.continuity.channel;

import android.os.Bundle;

import com.xiaomi.continuity.ServiceName;

import java.security.Key;
import java.util.concurrent.Executor;

/**
 * Channel between two devices
 */
public interface Channel {
    /**
     * Channel id value -1, kept apart from real channel ids.
     */
    int INVALID_ID = -1;
    String SCENARIO_CTR_KEYBOARD_MOUSE = "SCENARIO_CTR_KEYBOARD_MOUSE";

    /**
     * whether the channel is active
     * @return true if the channel is active
     */
    boolean isActive();

    /**
     * channel interface for transaction
     * @param packet the packet to send, @see Packet
     * @return the response for the packet from remote device
     * @throws SyncSendException when the send fails
     */
    Packet syncSend(Packet packet) throws SyncSendException;

    /**
     * This is an async interface, don't block the thread caller for high latency.
     *
     * @param packet   the packet to send, @see Packet
     * @param callback the callback will receive asynchronous result.
     * @param executor run callback in this executor
     */
    void send(Packet packet, PacketTransferProgressCallback callback, Executor executor);

    /**
     * channel interface for message
     */
    void send(Packet packet);

    /**
     * whether the channel supports fragmented packets
     * @return true if fragments are supported
     */
    boolean hasFragmentSupport();

    /**
     * Defaults to false, so an implementation that supports syncSend must override this to report
     * it.
     */
    default boolean hasSyncSendSupport() {
        return false;
    }

    /**
     * obtain the local channel id
     * @return the id of local channel
     */
    int getChannelId();

    /**
     * obtain the role of channel
     * @return the channel roles
     */
    int getChannelRole();

    /**
     * the encrypt key for channel
     * @return key for channel
     */
    default Key getChannelKey() {
        // By default there is no key, so callers must handle null.
        return null;
    }

    /**
     * whether this channel is a mix channel
     *
     * @return true if support mix send/receive
     */
    default boolean isMixChannel() {
        return false;
    }

    /**
     * obtain the remote device id
     * @return the remote device id
     */
    String getDeviceId();

    /**
     * obtain the channel information
     * @return channel information
     */
    ChannelInfo getChannelInfo();

    /**
     * obtain the channel optional information
     *
     * @param optional optional value
     * @return zero success -ERRNO fail
     */
    int getChannelOptional(Bundle optional);

    /**
     * set dynamic optional to channel if it support
     *
     * @param optional optional value
     * @return zero success -ERRNO fail
     */
    int setChannelOptional(Bundle optional);

    /**
     * obtain the service name
     * @return the service name
     */
    ServiceName getServiceName();

    /**
     * get dynamic optional
     *
     * @param feature the specified feature name
     * @return the optional
     */
    ChannelFeatureInfo getChannelStatus(String feature);

    /**
     * set bypass channel if it support
     *
     * @param mediumType the medium type
     * @return zero success, -1 when not supported
     */
    default int setBypassChannel(int mediumType) {
        return -1;
    }

    /**
     * update trans capacity to peer
     *
     * @param transInfo the trans capacity information
     * @return 0 success, -1 when not supported
     */
    default int setTransCapacity(String transInfo) {
        return -1;
    }
}
