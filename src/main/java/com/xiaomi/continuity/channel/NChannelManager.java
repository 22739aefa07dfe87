/*
 * Wraps native channel management. The constructor registers the context's class loader and then
 * runs native initialization with a connection manager and an executor. The later methods create,
 * destroy and confirm channels and register or unregister server listeners by service name, and
 * each returns a native int code. Construction must finish before any of them is used, because
 * initialization happens only in the constructor.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.miexpress.jni.NObject;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.util.concurrent.Executor;

class NChannelManager extends NObject {
    /**
     * Runs each command at once on the calling thread rather than handing it off, so work posted
     * to it finishes before execute returns.
     */
    public static class InitializeExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            // A null command is ignored instead of throwing.
            if (command != null) {
                command.run();
            }
        }
    }

    private native void initialize(Context context,
                                   ContinuityConnectionManager cm,
                                   Executor executor);

    public native int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options, ChannelListener listener, Executor executor);

    public native int createChannel2(LinkAddress link, ServiceName serviceName, ClientChannelOptionsV2 options, ChannelListener listener, Executor executor);

    public native int destroyChannel(int channelId);

    public native int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 options, ChannelListener listener, Executor executor);

    public native int unregisterChannelListener(ServiceName serviceName);

    public native int confirmChannel(int channelId, int rcode, String token);

    public NChannelManager(Context context, ContinuityConnectionManager cm) {
        // The class loader is registered first, so it is already set when native initialization
        // runs on the next line.
        NObject.setClassLoader(context.getClassLoader());
        initialize(context, cm, new InitializeExecutor());
    }
}
