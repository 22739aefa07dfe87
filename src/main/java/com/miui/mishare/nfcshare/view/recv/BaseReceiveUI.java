package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;

import com.miui.mishare.RemoteDevice;

import app.util2.MiShareLogger;

/**
 * Receive UI of a task that drives it directly (a one-hop receive): the task shows and hides it
 * and forwards the user's actions, on top of the transfer events of LyraShareReceiveUI.
 * Subclasses choose the concrete UI in createNotificationUI and name their log tag.
 */
public abstract class BaseReceiveUI extends LyraShareReceiveUI {
    /** Whether the receive was started by a tap, so a tap screen shows alongside this UI. */
    protected final boolean selfShow;

    public BaseReceiveUI(Context context, String senderName, String notificationTag, boolean selfShow) {
        super(context, senderName, notificationTag, selfShow);
        this.selfShow = selfShow;
    }

    @Override
    protected abstract String getLogTag();

    @Override
    protected abstract BaseNotificationUI createNotificationUI(Context context, String senderName,
                                                               String notificationTag, int notificationType);

    /**
     * Shows the UI for the sending device: the UI asks the user to confirm or shows the remind
     * state for it.
     */
    public void show(Context context, RemoteDevice device) {
        MiShareLogger.info(logTag, "show, selfShow=" + selfShow);
        setRemoteDevice(context, device);
    }

    /**
     * The user hid the UI; the transfer goes on in the background.
     */
    public void hide() {
        MiShareLogger.info(logTag, "hide");
        pauseNotification();
    }

    /**
     * The user asked to see the received files.
     */
    public void showDetail() {
        MiShareLogger.info(logTag, "showDetail");
        updateNotification();
    }

    /**
     * The user accepted: a repeated handshake must not ask again.
     */
    public void markAccepted() {
        MiShareLogger.info(logTag, "markAccepted");
        this.delegate.isConfirmed = true;
    }

    public void setActionListener(ReceiveActionListener listener) {
        setStateCallback(listener);
    }
}
