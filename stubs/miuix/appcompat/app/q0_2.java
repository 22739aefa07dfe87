// Stand-in for miuix.appcompat.app.q0_2 (vendor UI library, not served here): the library's resumed-activity record, under its obfuscated name.
package miuix.appcompat.app;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class q0_2 {
    private static WeakReference<Activity> sResumed = new WeakReference<>(null);

    private q0_2() {
    }

    /** Records {@code activity} as the one last resumed (held weakly). */
    public static synchronized void a(Activity activity) {
        sResumed = new WeakReference<>(activity);
    }

    /** The activity last passed to a(Activity), while it is alive and not finishing; else null. */
    public static synchronized Activity getResumedActivity() {
        Activity activity = sResumed.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }
}
