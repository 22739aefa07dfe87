/*
 * Transport protocol codes: 0 unknown, 1 TCP, 2 UDP.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ProtocolType {
    int UNKNOWN = 0;
    int TCP = 1;
    int UDP = 2;
}
