/*
 * Callbacks a send task drives to show each notification state, from preparing and confirming
 * through success, error and progress deletion.
 */
package app.share.notification;

import java.util.List;

public interface SendStateListener {
    void showNotification();

    void showConfirmNotification(List shareFiles);

    void showWaitingAp();

    void setTaskSuccess();

    void setTaskError(int errorType, int errorCode, boolean isRemote);

    void showWifiNotification(int tapState, String network);

    void showPreparingNotification();

    void onProgressDelete();
}
