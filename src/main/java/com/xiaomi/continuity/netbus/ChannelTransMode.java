package com.xiaomi.continuity.netbus;

/**
 * Transfer mode of a channel, sent to the service as an int under the channel optional value
 * CHANNEL_OPTIONAL_TRANS_MODE. The values are bits: the express channel's multi-path mode is 18,
 * that is the multi-path bit 16 on top of TransMaxThroughPut (2).
 */
public enum ChannelTransMode {
    /**
     * No particular mode: the service decides.
     */
    TransNone(0),

    /**
     * Prefer throughput over latency.
     */
    TransThroughPut(1),

    /**
     * Highest throughput the medium allows.
     */
    TransMaxThroughPut(1 << 1);

    private final int mValue;

    ChannelTransMode(int value) {
        mValue = value;
    }

    public int toInteger() {
        return mValue;
    }
}
