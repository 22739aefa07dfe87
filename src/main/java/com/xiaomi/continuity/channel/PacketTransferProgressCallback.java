package com.xiaomi.continuity.channel;

/**
 * Receives the progress of a packet passed to Channel.send(Packet, callback, executor). It is
 * called on the given executor with IN_PROGRESS while bytes go out, and once more with the final
 * state (SUCCEEDED, CANCELLED or FAILED).
 */
public interface PacketTransferProgressCallback {

    void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress);
}
