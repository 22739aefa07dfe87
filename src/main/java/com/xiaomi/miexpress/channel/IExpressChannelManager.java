/*
 * Package-private contract shared by the public ExpressChannelManager and the natively implemented
 * NExpressChannelManager, so the public class can forward each call to the native one with
 * identical arguments and return its int result unchanged.
 */
package com.xiaomi.miexpress.channel;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.util.concurrent.Executor;

interface IExpressChannelManager {

    /**
     * A channel can be requested either to a LinkAddress or to a device id string, and both forms
     * take version 2 client options.
     */
    int createChannel(@NonNull LinkAddress peer,
                      @NonNull ServiceName name,
                      @NonNull ClientChannelOptionsV2 options,
                      @NonNull ChannelListener listener,
                      @NonNull Executor executor);

    int createChannel(@NonNull String deviceId,
                      @NonNull ServiceName name,
                      @NonNull ClientChannelOptionsV2 options,
                      @NonNull ChannelListener listener,
                      @NonNull Executor executor);

    int confirmChannel(int channelId, int confirmResult, String extra);

    int destroyChannel(int channelId);

    /**
     * Listener registration comes in two forms, taking ServerChannelOptions or
     * ServerChannelOptionsV2, and the static type of the options picks the overload.
     */
    int registerChannelListener(@NonNull ServiceName name,
                                @NonNull ServerChannelOptions options,
                                @NonNull ChannelListener listener,
                                @NonNull Executor executor);
    int registerChannelListener(@NonNull ServiceName name,
                                @NonNull ServerChannelOptionsV2 options,
                                @NonNull ChannelListener listener,
                                @NonNull Executor executor);
    int unregisterChannelListener(@NonNull ServiceName name);
}
