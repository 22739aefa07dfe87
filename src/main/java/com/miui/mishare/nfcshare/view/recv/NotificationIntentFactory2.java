/*
 * Builds the notification PendingIntents for a receive task, looking the task up by its numeric id
 * in the AbstractNotifier. The taskId argument is never read. Accept and cancel return the same
 * refuse intent, open delegates to createReceivePendingIntent, and reject builds its own
 * broadcast. Each of these returns null when no task has that id, and createDismissIntent always
 * returns null.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.mishare.MiShareTask;

import app.notification2.AbstractNotifier;
import notification.NotificationIntentFactory;

public class NotificationIntentFactory2 implements NotificationIntentFactory {
    private final AbstractNotifier taskManager;

    public NotificationIntentFactory2(AbstractNotifier taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public PendingIntent createAcceptIntent(Context context, int id, String taskId) {
        // The accept action reuses the cancel intent, so both give the same refuse PendingIntent.
        return createCancelIntent(context, id, taskId);
    }

    @Override
    public PendingIntent createRejectIntent(Context context, int id, String taskId) {
        MiShareTask task = this.taskManager.getTask(id);
        if (task == null)
            return null;
        Bundle bundle = new Bundle();
        // The broadcast is limited to this app's package and carries the task as a parcelable.
        // Using id as the request code keeps one PendingIntent per task, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one with the same id.
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE");
        intent.setPackage(context.getPackageName());
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public PendingIntent createCancelIntent(Context context, int id, String taskId) {
        MiShareTask task = this.taskManager.getTask(id);
        if (task == null) {
            return null;
        }
        return this.taskManager.createRefusePendingIntent(context, id, task);
    }

    @Override
    public PendingIntent createOpenIntent(Context context, int id, String taskId) {
        MiShareTask task = this.taskManager.getTask(id);
        if (task == null) {
            return null;
        }
        return this.taskManager.createReceivePendingIntent(context, id, task);
    }

    @Override
    public PendingIntent createDismissIntent(Context context, int id, String taskId) {
        return null;
    }
}
