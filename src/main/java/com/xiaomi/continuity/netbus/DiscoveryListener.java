package com.xiaomi.continuity.netbus;

import androidx.annotation.NonNull;

/**
 * 设备发现及相关数据的监听接口。
 */
public interface DiscoveryListener extends IExecutor {
    /**
     * 通知应用已发现设备。
     * @param groupId 应用的分组ID
     * @param deviceInfo {@link DeviceInfo} 发现的设备信息
     */
    void onDeviceFound(@NonNull String groupId, @NonNull DeviceInfo deviceInfo);

    /**
     * 通知应用已发现设备。
     * @param groupId 应用的分组ID
     * @param deviceInfo {@link DeviceInfoV2} 发现的设备信息
     */
    default void onDeviceFound(@NonNull String groupId, @NonNull DeviceInfoV2 deviceInfo) {
        // Each V2 callback unwraps by default to its DeviceInfo overload, so a listener that
        // implements only the DeviceInfo callbacks still receives V2 events.
        onDeviceFound(groupId, deviceInfo.getDeviceInfo());
    }

    /**
     * 通知应用设备信息变化情况。
     * @param groupId 应用的分组ID
     * @param changed 变化的控制位
     * @param deviceInfo {@link DeviceInfo} 发现的设备信息
     */
    void onDeviceInfoChanged(@NonNull String groupId, int changed, @NonNull DeviceInfo deviceInfo);

    /**
     * 通知应用设备信息变化情况。
     * @param groupId 应用的分组ID
     * @param changed 变化的控制位
     * @param deviceInfo {@link DeviceInfoV2} 发现的设备信息
     */
    default void onDeviceInfoChanged(@NonNull String groupId, int changed, @NonNull DeviceInfoV2 deviceInfo) {
        // 仅有0x200位变化时不转发，其余情况去掉该位后转发
        if (changed == 0x200) {
            // Bit 0x200 on its own produces no call.
            return;
        }
        // Other bits pass through with 0x200 cleared: 0x201 is forwarded as 0x001.
        changed &= ~0x200;
        onDeviceInfoChanged(groupId, changed, deviceInfo.getDeviceInfo());
    }

    /**
     * 通知应用已丢失设备。
     * @param groupId 应用的分组ID
     * @param deviceInfo {@link DeviceInfo} 发现的设备信息
     */
    void onDeviceLost(@NonNull String groupId, @NonNull DeviceInfo deviceInfo);

    /**
     * 通知应用已丢失设备。
     * @param groupId 应用的分组ID
     * @param deviceInfo {@link DeviceInfoV2} 发现的设备信息
     */
    default void onDeviceLost(@NonNull String groupId, @NonNull DeviceInfoV2 deviceInfo) {
        onDeviceLost(groupId, deviceInfo.getDeviceInfo());
    }

    /**
     * 通知应用接收到数据。
     * @param groupId 应用的分组ID
     * @param deviceId 触发数据事件的设备id
     * @param data {@link DiscoveryData} 触发数据事件的数据
     */
    void onReceiveData(@NonNull String groupId, @NonNull String deviceId, @NonNull DiscoveryData data);

    /**
     * 位置上报信息。
     *
     * @param groupId        应用的分组ID
     * @param deviceId       触发数据事件的设备id
     * @param positionInfo 触发数据事件的数据
     */
    default void onDevicePositionChanged(@NonNull String groupId, @NonNull String deviceId ,@NonNull DevicePositionInfo positionInfo) {
    }

    /**
     * 是否支持指定的扩展特性，默认不支持。
     * @param extFeature    扩展特性
     * @return              true-支持，false-不支持
     */
    default boolean hasFeature(@NonNull String extFeature) {
        // A listener reports no extended features unless it overrides this.
        return false;
    }
}
