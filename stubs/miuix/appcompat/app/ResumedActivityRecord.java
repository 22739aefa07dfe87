// Stand-in for the resumed-activity record of miuix.appcompat.app (vendor UI library, not served here): the activity last resumed, held weakly.
package miuix.appcompat.app;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ResumedActivityRecord {
    private static WeakReference<Activity> sResumed = new WeakReference<>(null);

    private ResumedActivityRecord() {
    }

    /** Records {@code activity} as the one last resumed (held weakly). */
    public static synchronized void setResumedActivity(Activity activity) {
        sResumed = new WeakReference<>(activity);
    }

    /** The activity last passed to setResumedActivity, while it is alive and not finishing; else null. */
    public static synchronized Activity getResumedActivity() {
        Activity activity = sResumed.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }
}
