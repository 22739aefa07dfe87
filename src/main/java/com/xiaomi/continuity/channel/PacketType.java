/*
 * Source-only packet type codes; each known type is a distinct single bit, so BYTES|FILE gives 3,
 * and UNKNOWN is 0 with no bit.
 */
package com.xiaomi.continuity.channel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PacketType {
    int UNKNOWN = 0;

    int BYTES = 1 << 0;

    int FILE = 1 << 1;

    int MESSAGE = 1 << 2;

}
