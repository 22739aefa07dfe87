package notification;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Supplies the PendingIntents behind the buttons and gestures of one receive notification. The
 * notification id doubles as the request code, so every notification gets its own intents; the
 * task id (job id) tells the handler which transfer the action is for. An implementation may
 * return null when it has no task for the id, and the notification then shows no such action.
 */
public interface NotificationIntentFactory {
    /** The user accepts the incoming transfer. */
    PendingIntent createAcceptIntent(Context context, int notificationId, String taskId);

    /** The progress notification is swiped away (its delete intent). */
    PendingIntent createRejectIntent(Context context, int notificationId, String taskId);

    /** The user refuses or stops the transfer. */
    PendingIntent createCancelIntent(Context context, int notificationId, String taskId);

    /** The user opens the transfer's details. */
    PendingIntent createOpenIntent(Context context, int notificationId, String taskId);

    /** The notification itself is tapped or dismissed. */
    PendingIntent createDismissIntent(Context context, int notificationId, String taskId);
}
