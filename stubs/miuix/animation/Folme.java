// Stand-in for miuix.animation.Folme (vendor UI library, not served here): entry point; one animation driver per target, run by Android's ValueAnimator.
package miuix.animation;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class Folme {
    private static final Map<Object, FolmeTarget> TARGETS = new WeakHashMap<>();

    private Folme() {
    }

    private static FolmeTarget target(Object target) {
        if (target == null) {
            throw new IllegalArgumentException("Folme target is null");
        }
        synchronized (TARGETS) {
            FolmeTarget folme = TARGETS.get(target);
            if (folme == null) {
                folme = new FolmeTarget(target);
                TARGETS.put(target, folme);
            }
            return folme;
        }
    }

    public static IFolme use(Object target) {
        return target(target);
    }

    public static IFolme useAt(View view) {
        return target(view);
    }

    /** Animates plain values: named fields of {@code target} or ValueProperty values. */
    public static IStateStyle useValue(Object target) {
        return target(target).state();
    }

    /** Stops the target's animations and forgets its settings. */
    public static void remove(Object target) {
        FolmeTarget folme;
        synchronized (TARGETS) {
            folme = TARGETS.remove(target);
        }
        if (folme != null) {
            folme.cancelAll();
        }
    }
}
