/*
 * Three distinct integer constants, 1101 to 1103, with no behaviour attached.
 */
package com.xiaomi.continuity.netbus;

public final class AdvertisingConfig {

    public static final int GROUP_ID = 1101;

    public static final int NOGROUP_ID = 1102;

    public static final int SUPPORT_AUTO_NETWORKING = 1103;
}
