/*
 * Two bit flags, 0x01 and 0x02, that share no bit, so both fit in one int.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChannelOptionFlag {
    int MIX_CHANNEL = 0x01;
    int UNIFIED_ENCRYPT = 0x02;
}
