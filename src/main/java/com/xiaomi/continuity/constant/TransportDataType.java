/*
 * Sequential data kind codes, 1 to 3 with 0 unknown; they are not flags, since 3 equals 1 | 2.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TransportDataType {
    int UNKNOWN = 0;
    int MESSAGE = 0x00000001;
    int FILE = 0x00000002;
    int STREAM = 0x00000003;
}
