package com.xiaomi.continuity.channel;

/**
 * Progress of one packet transfer: its state (see PacketTransferState) and how many of its bytes
 * have gone through. The total is -1 when the size was unknown when the transfer started, for
 * example for a packet read from a stream.
 */
public final class PacketTransferProgress {
    @PacketTransferState
    private final int mTransferState;
    private final long mTransferredLength;
    private final long mTotalLength;

    public PacketTransferProgress(@PacketTransferState int transferState, long transferredLength,
                                  long totalLength) {
        mTransferState = transferState;
        mTransferredLength = transferredLength;
        mTotalLength = totalLength;
    }

    @PacketTransferState
    public int getTransferState() {
        return mTransferState;
    }

    public long getTransferredLength() {
        return mTransferredLength;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    @Override
    public String toString() {
        return "PacketTransferProgress{state=" + mTransferState
                + ", transferred=" + mTransferredLength
                + ", total=" + mTotalLength + '}';
    }
}
