/*
 * Creates the "MiShare" notification channel and promotes the given service to the foreground with
 * a minimal notification of id 10 posted in that channel. It is meant to be called from within the
 * service being promoted.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import androidx.core.app.ServiceCompat;

import com.miui.mishare.connectivity.R;

public abstract class NotificationUtil {
    public static void startForegroundNotification(Service service) {
        // The channel name and description come from string resources, so they follow the device
        // language.
        NotificationChannel notificationChannel = new NotificationChannel(
                "MiShare", service.getResources().getString(R.string.mi_drop), 1);
        notificationChannel.setDescription(service.getString(R.string.mishare_service_channel_desc));
        ((NotificationManager) service.getSystemService("notification"))
                .createNotificationChannel(notificationChannel);
        // The builder's channel id must equal the id of the channel created above, or the
        // notification has no channel to post in.
        ServiceCompat.startForeground(
                service,
                10,
                new Notification.Builder(service, "MiShare")
                        .setContentTitle("1")
                        .setGroup("misharefgservice")
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .build(),
                16);
    }
}
