package com.xiaomi.continuity.channel;

import android.os.Bundle;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.AsyncResult;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.util.concurrent.Executor;

/**
 * The app-facing channel API. ContinuityChannelManager is the default implementation; an extended
 * manager may be loaded through ContinuityChannelManager.getExChannelManager, which needs the class
 * to implement this interface and declare a static getInstance(Context).
 *
 * <p>Methods returning int give 0 or a channel id (>= 0) on success and an error code otherwise.
 * Listener callbacks run on the executor given with them.
 */
public interface IContinuityChannelManager {

    /**
     * The feature string of the running connection service, or null while it is unreachable.
     */
    String getApiFeature();

    /**
     * Opens a channel to a peer reached at a link address.
     *
     * @return the channel id, or a negative/error code when no channel will be created
     */
    int createChannel(LinkAddress address, ServiceName serviceName, ClientChannelOptions options,
                      ChannelListener channelListener, Executor executor);

    int createChannelV2(LinkAddress address, ServiceName serviceName,
                        ClientChannelOptionsV2 options, ChannelListener channelListener,
                        Executor executor);

    /**
     * Opens a channel to a peer known by its device id.
     *
     * @return the channel id, or a negative/error code when no channel will be created
     */
    int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options,
                      ChannelListener channelListener, Executor executor);

    int createChannelV2(String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options,
                        ChannelListener channelListener, Executor executor);

    /**
     * Listens for channels that peers open to serviceName. One listener per service name.
     */
    int registerChannelListener(ServiceName serviceName, ServerChannelOptions options,
                                ChannelListener channelListener, Executor executor);

    int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 options,
                                ChannelListener channelListener, Executor executor);

    int unregisterChannelListener(ServiceName serviceName);

    /**
     * Extra information of a channel, one info type at a time. On failure the bundle holds the
     * error under "result".
     */
    Bundle getChannelInfoExt(int channelId, int infoType);

    int destroyChannel(int channelId);

    /**
     * Answers onChannelConfirm for an incoming channel.
     *
     * @param confirmType the confirm result, 0 accepts
     */
    int confirmChannel(int channelId, int confirmType);

    /**
     * Same as confirmChannel, with the business id or user data sent back to the peer.
     */
    int confirmChannelV2(int channelId, int confirmType, String businessUUID);

    /**
     * Runs the callback when the connection service dies, so the app can register again.
     */
    void registerDeathCallback(Runnable runnable);

    void unregisterDeathCallback(Runnable runnable);

    /**
     * Asks the service which medium suits the business best for a peer; the medium type arrives
     * in the result.
     */
    AsyncResult<Integer> chooseBizBestMedium(String deviceId, BusinessProfile bizProfile,
                                             Executor executor);

    /**
     * Releases the binding to the connection service.
     */
    void unbindService();
}
