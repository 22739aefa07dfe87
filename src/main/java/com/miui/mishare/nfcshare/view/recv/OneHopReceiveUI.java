/*
 * Receive UI for one-hop transfers that chooses its notification style by type: 2 gives a focus
 * notification, 3 an island notification created with true, and any other value the receive
 * dialog. All other behaviour comes from BaseReceiveUI.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;

import app.util2.MiShareLogger;

public class OneHopReceiveUI extends BaseReceiveUI {

    public OneHopReceiveUI(Context context, String senderName, String notificationTag, boolean selfShow) {
        super(context, senderName, notificationTag, selfShow);
    }

    @Override
    protected String getLogTag() {
        // The fixed tag this subclass supplies for its log lines.
        return "OneHopReceiveUI";
    }

    @Override
    protected BaseNotificationUI createNotificationUI(Context context, String senderName,
                                                      String notificationTag, int notificationType) {
        MiShareLogger.debug(logTag, "createNotificationUI: notificationType = " + notificationType);
        switch (notificationType) {
            case 2:
                return new FocusReceiveNotificationUI(context, senderName, notificationTag);
            case 3:
                return new IslandReceiveNotification(context, senderName, notificationTag, true);
            default:
                return new NfcReceiveDialog(context, senderName, notificationTag);
        }
    }
}
