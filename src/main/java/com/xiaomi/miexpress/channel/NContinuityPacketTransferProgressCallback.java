/*
 * Passes per-packet transfer progress to native code by implementing
 * PacketTransferProgressCallback with a single native method, and @Keep stops code shrinking from
 * removing it.
 */
package com.xiaomi.miexpress.channel;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.miexpress.jni.NObject;

@Keep
class NContinuityPacketTransferProgressCallback extends NObject implements PacketTransferProgressCallback {

    @Override
    public native void onPacketTransferProgressUpdate(@NonNull Packet packet,
                                                      @NonNull PacketTransferProgress progress);
}
