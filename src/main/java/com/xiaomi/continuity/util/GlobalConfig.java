/*
 * Shared configuration constants; EMPTY_PORT holds the port value zero.
 */
package com.xiaomi.continuity.util;

public class GlobalConfig {
    public static final int EMPTY_PORT = 0;
}
