package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the notification helpers of the receive dialogs, each under its own notification id, with
 * buttons that go to the receive service.
 */
public class ControllerFactory {
    /** Ids of the dialog notifications; apart from the runs of NotificationFactory. */
    private static final int FIRST_ID = 3000;

    private final AtomicInteger nextId = new AtomicInteger(FIRST_ID);
    private final RecvNotificationIntentFactory intentFactory = new RecvNotificationIntentFactory();

    private ControllerFactory() {
    }

    private static class Holder {
        static final ControllerFactory INSTANCE = new ControllerFactory();
    }

    public static ControllerFactory getInstance() {
        return Holder.INSTANCE;
    }

    public RecvNotificationHelper createReceiveNotification(Context context) {
        return new RecvNotificationHelper(context, nextId.getAndIncrement(), intentFactory);
    }
}
