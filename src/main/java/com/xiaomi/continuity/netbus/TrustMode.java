/*
 * Integer constants for the default and numeric comparison trust modes.
 */
package com.xiaomi.continuity.netbus;

/**
 * Trust Mode
 *
 */
public class TrustMode {
    public static final int DEFAULT = 0;
    public static final int NUMERIC_COMPARISON = 1;
}
