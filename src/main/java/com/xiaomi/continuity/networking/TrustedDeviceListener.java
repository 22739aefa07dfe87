package com.xiaomi.continuity.networking;

import androidx.annotation.NonNull;

/** 设备可信状态变化监听器 */
public interface TrustedDeviceListener {
    /** 设备离线原因：其他 */
    int OFFLINE_OTHER = 0;
    /** 设备离线原因：丢失了 */
    int OFFLINE_DEVICE_LOST = OFFLINE_OTHER + 1;
    /** 设备离线原因：可信状态发生变化 */
    int OFFLINE_UNTRUSTED = OFFLINE_OTHER + 2;

    /** 信任设备上线 */
    void onTrustedDeviceOnline(@NonNull TrustedDeviceInfo deviceInfo);
    /** 信任设备离线 */
    void onTrustedDeviceOffline(@NonNull TrustedDeviceInfo deviceInfo, int reason);
    /** 信任设备信息变更 */
    void onTrustedDeviceInfoChanged(@NonNull TrustedDeviceInfo deviceInfo, int which);
}
