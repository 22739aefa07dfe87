/*
 * Routes the continuity ChannelListener callbacks into native code: every callback except the
 * first confirm callback is declared native, so events delivered to this listener go straight to
 * the native implementation. It extends NObject and supplies a native onFreeNData hook for
 * releasing its native data. @Keep stops code shrinking from removing or renaming the class.
 */
package com.xiaomi.miexpress.channel;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelFeatureInfo;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.miexpress.jni.NObject;

import java.lang.ref.WeakReference;

@Keep
class NContinuityChannelListener extends NObject implements ChannelListener {

    /**
     * The version 1 confirm callback does nothing in Java, so within this listener confirmation
     * events are handled only through onChannelConfirmV2.
     */
    @Override
    public void onChannelConfirm(@NonNull String deviceId,
                                 @NonNull ServiceName name,
                                 int channelId, @NonNull
                                 ConfirmInfo info) {
    }

    @Override
    public native void onChannelConfirmV2(@NonNull String deviceId,
                                          @NonNull ServiceName name,
                                          int channelId,
                                          @NonNull ConfirmInfoV2 info);

    @Override
    public native void onChannelCreateFailed(@NonNull String deviceId,
                                             @NonNull ServiceName name,
                                             int channelId,
                                             int errorCode);

    @Override
    public native void onChannelCreateSuccess(@NonNull Channel channel);

    @Override
    public native void onChannelFeatureChanged(@NonNull Channel channel,
                                               @NonNull ChannelFeatureInfo info);

    @Override
    public native void onChannelReceive(@NonNull Channel channel, @NonNull Packet packet);

    @Override
    public native void onChannelRelease(@NonNull Channel channel, int reason);

    /**
     * The packet may be null, so native handling has to cope with a progress update that carries
     * no packet.
     */
    @Override
    public native void onChannelTransferProgressUpdate(@NonNull Channel channel,
                                                       @Nullable Packet packet,
                                                       @NonNull PacketTransferProgress progress);

    /**
     * Native implementation of NObject's release hook, which receives only a weak reference to the
     * object.
     */
    @Override
    protected native void onFreeNData(WeakReference<NObject> ref);
}
