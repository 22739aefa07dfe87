/*
 * Three int role codes: 0 unknown, 1 server and 2 client.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChannelRole {
    int UNKNOWN = 0;
    int SERVER = 1;
    int CLIENT = 2;
}
