/*
 * Wraps a natively held packet in the continuity Packet interface, with content access, discard
 * and the flag setters implemented in native code. Three methods are answered in Java without
 * touching native data: GetMsgId and getMsgType always return 0, and getExtras always returns
 * null.
 */
package com.xiaomi.miexpress.channel;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.miexpress.jni.NObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

@Keep
class NExpressPacket extends NObject implements Packet {

    @Override
    public int GetMsgId() {
        // Fixed value, because this wrapper does not track message ids or types.
        return 0;
    }

    @Override
    public int getMsgType() {
        return 0;
    }

    @Override
    public native int getPacketType();

    @Override
    public native String getFilename();

    @Override
    public native String getTag();

    @Override
    public native boolean isReceived();

    @Override
    public native void discard();

    @Override
    public native boolean isDiscarded();

    @Override
    public native void asFile(@NonNull File file);

    @Override
    public native InputStream asInputStream();

    @Override
    public native void asOutput(@NonNull OutputStream outputStream);

    @Override
    public native byte[] asBytes();

    @Override
    public native long getContentLength();

    @Override
    public native long asNativePointer();

    @Override
    public Bundle getExtras() {
        // Bundles given to putExtras are not read back here, so callers get null whatever was put.
        return null;
    }

    @Override
    public native void putExtras(@NonNull Bundle bundle);

    @Override
    public native void setPreferSharedMemory(boolean flag);

    @Override
    public native void setSecurity(boolean flag);

    @Override
    protected native void onFreeNData(WeakReference<NObject> ref);
}
