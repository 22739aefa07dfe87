/*
 * Implements ChannelInnerListener by sending each channel event, such as data received, creation
 * or failure, confirmation, release, feature change and exception, directly to a native method.
 * getFeatures is the only method written in Java, and it returns null, so this listener reports no
 * feature string. Callbacks are handled by the native code on whatever thread the caller uses.
 */
package com.xiaomi.continuity.channel;

import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.miexpress.jni.NObject;
import com.xiaomi.continuity.netbus.PayloadInfo;

class NConnMgrChannelListener extends NObject implements ChannelInnerListener {
    /**
     * Final and set to false, so this flag cannot change after construction.
     */
    private final boolean mDiscarded = false;

    @Override
    public native void onReceived(int channelId, byte[] data, PayloadInfo extra, int priority);

    @Override
    public native void onReceivedSharedMemory(int channelId, ParcelFileDescriptor payload, PayloadInfo extra, int priority);

    @Override
    public native void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfoV2 channel);

    @Override
    public native void onChannelCreateFailed(String deviceId, ServiceName serviceName, int cause, int channelId);

    @Override
    public native void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo);

    @Override
    public native void onChannelRelease(int channelId, int cause);

    @Override
    public native void onServerRegisterStatus(ServiceName serviceName, int status);

    @Override
    public native void onRequestSocketPort(String address, ServiceName serviceName, int port);

    @Override
    public native void onChannelFeatureChanged(String serviceName, int channelId, ChannelFeatureInfo channelFeature);

    @Override
    public String getFeatures() {
        // Reports no features; callers must accept null here.
        return null;
    }

    @Override
    public native void onException(int exception);

}
