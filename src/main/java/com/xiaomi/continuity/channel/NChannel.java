/*
 * Implements Channel mostly through native methods on an NObject, with Java code only where a call
 * needs adapting. The plain send goes to the native send2, and the blocking syncSend passes the
 * packet's extras to native code and turns a null reply into an exception. The two QoS and bypass
 * setters forward to private natives and return their int results. Two static concurrent
 * collections hold per-transfer send parameters and listening objects, and they are shared by
 * every instance of the class.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.miexpress.jni.NObject;

import java.security.Key;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

class NChannel extends NObject implements Channel {
    private boolean mActive = true;

    /**
     * Static, so entries are shared across all channel instances; ConcurrentHashMap rejects null
     * keys and values, so a null params argument throws NullPointerException.
     */
    private static final ConcurrentHashMap<Long, SendParams> sSendParamsMap = new ConcurrentHashMap<>();
    /**
     * A concurrent queue that allows duplicates, so an object added twice stays listed until both
     * copies are removed; remove drops one occurrence per call.
     */
    private static final ConcurrentLinkedQueue<NObject> sListeningNObjs = new ConcurrentLinkedQueue<>();

    private static void addSendParams(long id, SendParams params) {
        sSendParamsMap.put(id, params);
    }

    private static void delSendParams(long id) {
        sSendParamsMap.remove(id);
    }

    private static SendParams getSendParams(long id) {
        return sSendParamsMap.get(id);
    }

    private static void keepListening(NObject nObject) {
        sListeningNObjs.add(nObject);
    }

    private static void stopListening(NObject nObject) {
        sListeningNObjs.remove(nObject);
    }

    /**
     * Groups a packet with its progress callback and the executor that callback runs on, so they
     * can be stored together under one id.
     */
    public static class SendParams {
        public final Packet packet;
        public final PacketTransferProgressCallback callback;
        public final Executor executor;

        public SendParams(Packet packet, PacketTransferProgressCallback callback, Executor executor) {
            this.packet = packet;
            this.callback = callback;
            this.executor = executor;
        }
    }

    @Override
    public native ChannelFeatureInfo getChannelStatus(String key);

    @Override
    public native ChannelInfo getChannelInfo();

    @Override
    public void send(Packet packet) {
        // The single-argument send gives no progress callback or executor and goes to the native
        // send2 rather than the three-argument native send.
        send2(packet);
    }

    @Override
    public native void send(Packet packet, PacketTransferProgressCallback callback, Executor executor);

    private native Packet syncSend(Packet packet, Bundle extras);

    @Override
    public Packet syncSend(Packet packet) throws SyncSendException {
        // The packet's own extras go to native code with it; a null packet fails here with
        // NullPointerException before anything is sent.
        Packet receivePacket = syncSend(packet, packet.getExtras());
        // A null native reply becomes SyncSendException, so callers either get a packet or an
        // exception, never null.
        if (receivePacket == null) {
            throw new SyncSendException("response Package is null!");
        }
        return receivePacket;
    }

    @Override
    public native ServiceName getServiceName();

    @Override
    public native int getChannelId();

    @Override
    public native int getChannelRole();

    @Override
    public native int getChannelOptional(Bundle arg);

    @Override
    public native int setChannelOptional(Bundle arg);

    @Override
    public native Key getChannelKey();

    @Override
    public native String getDeviceId();

    @Override
    public native boolean hasSyncSendSupport();

    @Override
    public native boolean hasFragmentSupport();

    @Override
    public boolean isActive() {
        return mActive;
    }

    public NChannel() {
        super();
    }

    private native void send2(Packet arg);

    private native int setTransQosCapacity(String transCapacity);

    @Override
    public int setTransCapacity(String transCapacity) {
        // Returns the native int status unchanged.
        return setTransQosCapacity(transCapacity);
    }

    @Override
    public String toString() {
        // Joins the native channel id and device id with a slash; for example, channel 5 on device
        // "dev1" prints as "5/dev1".
        return getChannelId() + "/" + getDeviceId();
    }

    private native int setBypassChannelId(int channelId);


    @Override
    public int setBypassChannel(int channelId) {
        // Returns the native int status unchanged.
        return setBypassChannelId(channelId);
    }
}
