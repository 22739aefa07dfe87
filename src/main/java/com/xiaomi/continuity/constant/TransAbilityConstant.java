/*
 * Length caps: 3048 for common channel messages and 20,971,520 for socket channel messages.
 */
package com.xiaomi.continuity.constant;

public class TransAbilityConstant {
    public static final int COMMON_CHANNEL_MESSAGE_MAX_LENGTH = 3048;
    public static final int SOCKET_CHANNEL_MESSAGE_MAX_LENGTH = 20 * 1024 * 1024;
}
