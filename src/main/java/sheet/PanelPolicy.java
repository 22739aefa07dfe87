package sheet;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-activity panel state. An activity that shows as a panel is recorded with apply(); while
 * recorded, its own window open/close animation is turned off, since the panel animates itself.
 * afterFinish / afterDismiss end the record when the activity leaves. States: -1 none, 1 panel,
 * 2 leaving.
 */
public final class PanelPolicy {
    public static final int STATE_NONE = -1;
    public static final int STATE_PANEL = 1;
    public static final int STATE_LEAVING = 2;

    private static final Map<Activity, Integer> states = new WeakHashMap<>();

    private PanelPolicy() {
    }

    /**
     * When animations are off system wide, panels close at once instead of sliding out.
     */
    public static boolean isImmediateDismiss() {
        return !ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * The policy changes windows, so it only runs on the main thread.
     */
    public static boolean shouldSkip() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    public static synchronized int getState(Activity activity) {
        Integer state = states.get(activity);
        return state == null ? STATE_NONE : state;
    }

    public static synchronized void apply(Activity activity) {
        states.put(activity, STATE_PANEL);
        activity.overridePendingTransition(0, 0);
    }

    public static synchronized void clear(Activity activity) {
        states.remove(activity);
    }

    /**
     * The activity finished without the panel animation: no window animation either.
     */
    public static synchronized void afterFinish(Activity activity) {
        if (states.remove(activity) != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * The panel was dismissed; when it animated out (panelEnabled) the window must not animate
     * again.
     */
    public static synchronized void afterDismiss(Activity activity, boolean panelEnabled) {
        if (panelEnabled) {
            states.put(activity, STATE_LEAVING);
            activity.overridePendingTransition(0, 0);
        }
        states.remove(activity);
    }
}
