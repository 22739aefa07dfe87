/*
 * Sequential platform codes 1 to 5, with 0 unknown; they are not bit flags, since 3 equals 1 | 2.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PlatformType {
    int UNKNOWN = 0;
    int ANDROID = 0x00000001;
    int WINDOWS = 0x00000002;
    int LINUX = 0x00000003;
    int VELA = 0x00000004;
    int DRAWIN = 0x00000005;
}
