/*
 * Presents a natively held channel through the continuity Channel interface: every query, option
 * call and asynchronous send is a native method. syncSend is the only method implemented in Java,
 * and it always fails. Instances extend NObject and release their native data through the native
 * onFreeNData hook.
 */
package com.xiaomi.miexpress.channel;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelFeatureInfo;
import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.SyncSendException;
import com.xiaomi.miexpress.jni.NObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

class NExpressChannel extends NObject implements Channel {

    @Override
    public native int getChannelId();

    @Override
    public native ChannelInfo getChannelInfo();

    @Override
    public native int setChannelOptional(Bundle data);

    @Override
    public native int getChannelOptional(Bundle data);

    @Override
    public native ChannelFeatureInfo getChannelStatus(String extra);

    @Override
    public native String getDeviceId();

    @Override
    public native ServiceName getServiceName();

    @Override
    public native int getChannelRole();

    @Override
    public native boolean hasFragmentSupport();

    @Override
    public native boolean isActive();

    @Override
    public native void send(@NonNull Packet packet);

    /**
     * Asynchronous sends are the only way to transmit on this channel, since syncSend below never
     * sends anything.
     */
    @Override
    public native void send(@NonNull Packet packet, @Nullable PacketTransferProgressCallback callback,
                            @Nullable Executor executor);

    @Override
    public Packet syncSend(@NonNull Packet packet) throws SyncSendException {
        // Throwing instead of returning null lets callers of the synchronous API see at once that
        // it is unavailable on this channel type.
        throw new SyncSendException("not support sync send!");
    }

    @Override
    protected native void onFreeNData(WeakReference<NObject> ref);
}
