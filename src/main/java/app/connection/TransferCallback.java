/*
 * Listener for channel lifecycle events: a confirmation, a failed creation with its error code, a
 * successful creation, and a release with its reason.
 */
package app.connection;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

public interface TransferCallback {
    void onConfirm(ConfirmInfoV2 confirmInfoV2);

    void onCreateFailed(String deviceId, ServiceName serviceName, int errorCode);

    void onCreateSuccess(DeviceCallback transfer);

    void onRelease(DeviceCallback transfer, int reason);
}
