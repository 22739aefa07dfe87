// Stand-in for miuix.animation.FolmeEase (vendor UI library, not served here): shorthands for the ease styles.
package miuix.animation;

import miuix.animation.utils.EaseManager;

public class FolmeEase {

    private FolmeEase() {
    }

    /** A spring with the given damping ratio and response (seconds). */
    public static EaseManager.EaseStyle spring(float damping, float response) {
        return EaseManager.getStyle(EaseManager.SPRING_PHY, damping, response);
    }

    public static EaseManager.EaseStyle linear(long duration) {
        return EaseManager.getStyle(EaseManager.LINEAR, duration);
    }

    public static EaseManager.EaseStyle sineOut(long duration) {
        return EaseManager.getStyle(EaseManager.SINE_OUT, duration);
    }

    /** Same curve as {@link #sineOut(long)}, under its other name. */
    public static EaseManager.EaseStyle sinOut(long duration) {
        return sineOut(duration);
    }

    public static EaseManager.EaseStyle sineInOut(long duration) {
        return EaseManager.getStyle(EaseManager.SINE_IN_OUT, duration);
    }

    public static EaseManager.EaseStyle cubicInOut(long duration) {
        return EaseManager.getStyle(EaseManager.CUBIC_IN_OUT, duration);
    }
}
