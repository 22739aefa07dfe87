/*
 * Receives channel callbacks over Binder as an IChannelInnerListener stub and forwards each one to
 * a single ChannelInnerListener, converting older payload types into their V2 forms on the way. It
 * also acts as a ContinuityServiceListener: once registered with a ContinuityConnectionManager, a
 * binder death is reported to the same listener as an exception code. The trust level and SDK
 * feature set are fixed at construction, and the feature set is returned as a string through
 * getFeatures.
 */
package com.xiaomi.continuity.channel;

import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ContinuityServiceListener;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.VersionFeatureHelper;
import com.xiaomi.continuity.netbus.PayloadInfo;

import java.util.Objects;
import java.util.Set;

class ChannelListenerTransport extends IChannelInnerListener.Stub implements ContinuityServiceListener {

    private final int mTrustLevel;

    private final ChannelInnerListener mChannelInnerListener;

    private final Set<String> mFeatures;

    public ChannelListenerTransport(int trustLevel,
            ChannelInnerListener channelInnerListener) {
        // Fails fast with a NullPointerException, since every callback dereferences the listener.
        Objects.requireNonNull(channelInnerListener, "invalid null lListener");
        mTrustLevel = trustLevel;
        mChannelInnerListener = channelInnerListener;
        mFeatures = VersionFeatureHelper.getSdkFeatures();
    }

    @Override
    public String getFeatures() {
        return VersionFeatureHelper.build(mFeatures);
    }

    public ChannelInnerListener getListener() {
        return mChannelInnerListener;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    @Override
    public void onBinderDied() {
        // 502: binder 断开
        mChannelInnerListener.onException(502);
    }

    @Override
    public void onChannelConfirm(String packageName, ServiceName serviceName,
            int channelId, ConfirmInfo info) {
        // Older callback: the ConfirmInfo is wrapped in a ConfirmInfoV2, so the listener has one
        // signature for both versions.
        mChannelInnerListener.onChannelConfirm(packageName, serviceName,
                channelId, new ConfirmInfoV2(info));
    }

    @Override
    public void onChannelConfirmV2(String packageName, ServiceName serviceName,
            int channelId, ConfirmInfoV2 info) {
        mChannelInnerListener.onChannelConfirm(packageName, serviceName,
                channelId, info);
    }

    @Override
    public void onChannelCreateFailed(String packageName, ServiceName serviceName,
                                      int reason, int channelId) {
        mChannelInnerListener.onChannelCreateFailed(packageName, serviceName, reason, channelId);
    }

    @Override
    public void onChannelCreated(String packageName, ServiceName serviceName,
            ChannelInfo channel) {
        // The listener gets a ChannelInfoV2 built from the ChannelInfo, and the ChannelInfo key is
        // wiped only after the callback returns.
        mChannelInnerListener.onChannelCreated(packageName, serviceName,
                new ChannelInfoV2(channel));
        channel.WipeTransKey();
    }

    @Override
    public void onChannelCreatedV2(String packageName, ServiceName serviceName,
            ChannelInfoV2 channel) {
        // The same object is handed over and then wiped. A listener that keeps this ChannelInfoV2
        // finds its transKey zeroed afterwards, so it must use or copy the key during the call.
        mChannelInnerListener.onChannelCreated(packageName, serviceName, channel);
        channel.WipeTransKey();
    }

    @Override
    public void onChannelFeatureChanged(String packageName, int channelId,
            ChannelFeatureInfo info) {
        mChannelInnerListener.onChannelFeatureChanged(packageName, channelId, info);
    }

    @Override
    public void onChannelRelease(int channelId, int reason) {
        mChannelInnerListener.onChannelRelease(channelId, reason);
    }

    @Override
    public void onReceived(int channelId, byte[] data, int messageType) {
        // Older callbacks carry no payload details, so an empty PayloadInfo is supplied to match
        // the V2 signature.
        PayloadInfo info = new PayloadInfo();
        mChannelInnerListener.onReceived(channelId, data, info, messageType);
    }

    @Override
    public void onReceivedSharedMemory(int channelId, ParcelFileDescriptor pfd,
                                       PayloadInfo info, int messageType) {
        mChannelInnerListener.onReceivedSharedMemory(channelId, pfd, info, messageType);
    }

    @Override
    public void onReceivedV2(int channelId, byte[] data, PayloadInfo info,
            int messageType) {
        mChannelInnerListener.onReceived(channelId, data, info, messageType);
    }

    @Override
    public void onRequestSocketPort(String packageName, ServiceName serviceName, int channelId) {
        mChannelInnerListener.onRequestSocketPort(packageName, serviceName, channelId);
    }

    @Override
    public void onServerRegisterStatus(ServiceName serviceName, int status) {
        mChannelInnerListener.onServerRegisterStatus(serviceName, status);
    }

    /**
     * Adds this object to the manager's service listeners; unregisterBinderDeathListener removes
     * it again and should be called with the same manager.
     */
    public void registerBinderDeathListener(ContinuityConnectionManager connectionManager) {
        connectionManager.addServiceListener(this);
    }

    public void unregisterBinderDeathListener(ContinuityConnectionManager connectionManager) {
        connectionManager.removeServiceListener(this);
    }
}
