/*
 * Holds one int, 32, used as the socket channel key length.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SecurityConstants {
    int SOCKET_CHANNEL_KEY_LENGTH = 32;
}
