package com.xiaomi.continuity.networking;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p> The Application will provide the interface to get the device and service information</p>
*/
public interface ServiceListener {
    /**
     * Report offline Reason
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface OfflineReasonFlags {
    }

    /**
     * Unknown event trigger disconnect
     */
    int OFFLINE_OTHER = 0;
    /**
     * The device which provides this service was lost
     */
    int OFFLINE_DEVICE_LOST = 1;
    /**
     * The service become untrusted
     */
    int OFFLINE_UNTRUSTED = 2;
    /**
     * The service has been removed
     */
    int SERVICE_REMOVED = 3;

    /**
     * The event report when the service is online
     *
     * @param service the service online
     * @param device  the service device info
     */
    void onServiceOnline(BusinessServiceInfo service, TrustedDeviceInfo device);

    /**
     * The event report when the service is offline
     *
     * @param service the service offline
     * @param device  the service device info
     */
    void onServiceOffline(BusinessServiceInfo service,
                          TrustedDeviceInfo device,
                          int reason);

    /**
     * The event report when the service changed
     *
     * @param service the updated service info
     * @param device  the service device info
     */
    void onServiceChanged(BusinessServiceInfo service,
                          TrustedDeviceInfo device);

    /**
     * The event report when the device changed
     *
     * @param device the updated device info
     */
    void onDeviceChanged(TrustedDeviceInfo device);
}
