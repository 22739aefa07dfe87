package com.xiaomi.continuity.netbus;

/**
 *
 * 发现（{@link DiscoveryListener}）的服务类型定义
 *
 */
public final class DiscoveryConfig {
    /**
     * 分组ID。
     */
    public static final int GROUP_ID = 1101;
    /**
     * 无分组ID。
     */
    public static final int NOGROUP_ID = 2102;
}
