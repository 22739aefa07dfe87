/*
 * Singleton that binds the channel API to native code. Its constructor hands the
 * ContinuityChannelManager instance and a private single-thread executor to the native init, and
 * the channel operations are native methods from then on. The interface's createChannel and
 * registerChannelListener overloads forward to the natively implemented createChannelOverload and
 * registerChannelListenerOverload methods, and Java overload resolution on the argument types
 * chooses which native variant runs. ExpressChannelManager is the shown caller and reaches it
 * through get with its application context.
 */
package com.xiaomi.miexpress.channel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ContinuityChannelManager;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.miexpress.jni.NObject;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class NExpressChannelManager extends NObject implements IExpressChannelManager {

    /**
     * volatile publishes the constructed instance to threads that check it before taking the lock
     * in get.
     */
    private static volatile NExpressChannelManager sSingleton;

    /**
     * A single worker means tasks submitted here run one at a time in submission order. The
     * threads are named exp-exec so they can be told apart in thread dumps and logs.
     */
    private final Executor mExec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("exp-exec");
            return thread;
        }
    });

    private native int createChannelOverload(@NonNull LinkAddress peer,
                                             @NonNull ServiceName name,
                                             @NonNull ClientChannelOptionsV2 options,
                                             @NonNull ChannelListener listener,
                                             @NonNull Executor executor);

    private native int createChannelOverload(@NonNull String deviceId,
                                             @NonNull ServiceName name,
                                             @NonNull ClientChannelOptionsV2 options,
                                             @NonNull ChannelListener listener,
                                             @NonNull Executor executor);

    @Override
    public native int confirmChannel(int channelId, int confirmResult, String extra);

    @Override
    public native int destroyChannel(int channelId);

    public native int registerChannelListenerOverload(@NonNull ServiceName name,
                @NonNull ServerChannelOptions options, @NonNull ChannelListener listener,
                @NonNull Executor executor);

    public native int registerChannelListenerOverload(@NonNull ServiceName name,
                                                      @NonNull ServerChannelOptionsV2 options, @NonNull ChannelListener listener,
                                                      @NonNull Executor executor);

    @Override
    public int createChannel(@NonNull LinkAddress peer,
             @NonNull ServiceName name, @NonNull ClientChannelOptionsV2 options, @NonNull ChannelListener listener, @NonNull Executor executor) {
        // The static type of peer selects the LinkAddress variant of the native overload.
        return createChannelOverload(peer, name, options, listener, executor);
    }

    @Override
    public int registerChannelListener(@NonNull ServiceName name,
             @NonNull ServerChannelOptions options, @NonNull ChannelListener listener, @NonNull Executor executor) {
        return registerChannelListenerOverload(name, options, listener, executor);
    }

    @Override
    public int createChannel(@NonNull String deviceId, @NonNull ServiceName name,
               @NonNull ClientChannelOptionsV2 options, @NonNull ChannelListener listener, @NonNull Executor executor) {
        // The String deviceId selects the device-id variant of the native overload.
        return createChannelOverload(deviceId, name, options, listener, executor);
    }

    @Override
    public int registerChannelListener(@NonNull ServiceName name,
               @NonNull ServerChannelOptionsV2 options, @NonNull ChannelListener listener, @NonNull Executor executor) {
        return registerChannelListenerOverload(name, options, listener, executor);
    }

    @Override
    public native int unregisterChannelListener(@NonNull ServiceName name);

    /**
     * Field initializers run before this body, so mExec already exists when it is passed to init.
     */
    protected NExpressChannelManager(@NonNull Context context) {
        init(ContinuityChannelManager.getInstance(context), mExec);
    }

    /**
     * Double-checked locking: the first caller's context is the one used to fetch the
     * ContinuityChannelManager passed to init, and contexts from later callers are ignored.
     */
    public static NExpressChannelManager get(@NonNull Context ctx) {
        if (sSingleton != null) {
            return sSingleton;
        }
        synchronized (NExpressChannelManager.class) {
            if (sSingleton != null) {
                return sSingleton;
            }
            sSingleton = new NExpressChannelManager(ctx);
            return sSingleton;
        }
    }

    /**
     * Called only from the constructor, so it runs once per instance, and get limits the instances
     * to one.
     */
    private native void init(ContinuityChannelManager ccm, Executor exec);
}
