/*
 * Vibrates for the given number of milliseconds through the system Vibrator, doing nothing when
 * the service is missing or the device has no vibrator.
 */
package app.util2;

import android.os.Vibrator;

import com.miui.mishare.MiShareApplication;

public abstract class VibrateUtil {
    public static void vibrate(int milliseconds) {
        Vibrator vibrator =
                (Vibrator) MiShareApplication.getInstance().getSystemService("vibrator");
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }
}
