/*
 * Source-only int constants that name the four states of a packet transfer, from SUCCEEDED at 0 to
 * FAILED at 3.
 */
package com.xiaomi.continuity.channel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PacketTransferState {
    int SUCCEEDED = 0;
    int IN_PROGRESS = 1;
    int CANCELLED = 2;
    int FAILED = 3;
}
