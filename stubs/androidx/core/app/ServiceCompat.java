// Stand-in for androidx.core.app.ServiceCompat (library not served here): only the members the app calls.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/** Static helpers over android.app.Service. */
public final class ServiceCompat {
    private ServiceCompat() {
    }

    /** Makes the service a foreground service of the given types (the types apply from Android 10 on). */
    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }
}
