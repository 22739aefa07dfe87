package com.xiaomi.continuity.channel;

import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.PayloadInfo;

/**
 * Raw channel events as the connection service reports them, already converted to their V2 form
 * by ChannelListenerTransport. Channels are still plain ids and infos here; the layer behind this
 * listener turns them into Channel and Packet objects for the app's ChannelListener.
 */
interface ChannelInnerListener {

    /**
     * The service opened a channel; the info carries the transport key, which is wiped as soon as
     * this call returns, so it must be used or copied here.
     */
    void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfoV2 channel);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int cause, int channelId);

    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId,
                          ConfirmInfoV2 confirmInfo);

    void onChannelRelease(int channelId, int cause);

    /**
     * Data received on a channel. Payload info is empty when the service speaks the V1 protocol.
     */
    void onReceived(int channelId, byte[] data, PayloadInfo extra, int messageType);

    /**
     * Data received in shared memory; the descriptor belongs to the listener from now on.
     */
    void onReceivedSharedMemory(int channelId, ParcelFileDescriptor payload, PayloadInfo extra,
                                int messageType);

    void onServerRegisterStatus(ServiceName serviceName, int status);

    /**
     * The service needs a local socket port for the channel; the answer goes back through
     * notifyChannelServerCreated or notifyChannelServerCreateFailed.
     */
    void onRequestSocketPort(String deviceId, ServiceName serviceName, int channelId);

    void onChannelFeatureChanged(String packageName, int channelId, ChannelFeatureInfo info);

    /**
     * Something went wrong outside any one channel, for example code 502 when the service binder
     * died.
     */
    void onException(int code);

    /**
     * The SDK feature string this listener's side supports, sent to the service on request. May
     * be null.
     */
    String getFeatures();
}
