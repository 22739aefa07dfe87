package app.policy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

/**
 * Animation settings of the bottom panel: spring configs for showing / settling (type 1) and for
 * dismissing (type 2, quicker and without overshoot), and the content's entrance slide, which can
 * be paused and resumed with the activity.
 */
public final class PanelAnimations {
    public static final int TYPE_SHOW = 1;
    public static final int TYPE_DISMISS = 2;

    private static final long ENTER_DURATION_MS = 350L;
    private static final Map<View, Animator> running = new WeakHashMap<>();

    private PanelAnimations() {
    }

    /**
     * A spring config for the type; the listener, when given, is added to it.
     */
    public static AnimConfig createConfig(int type, TransitionListener listener) {
        AnimConfig config = new AnimConfig();
        if (type == TYPE_DISMISS) {
            config.setEase(EaseManager.getStyle(EaseManager.SPRING_PHY, 1.0f, 0.25f));
        } else {
            config.setEase(EaseManager.getStyle(EaseManager.SPRING_PHY, 0.9f, 0.35f));
        }
        if (listener != null) {
            config.addListeners(listener);
        }
        return config;
    }

    /**
     * Slides the view up from below its own height into place.
     */
    public static void start(View view) {
        if (view == null) {
            return;
        }
        Animator old = running.remove(view);
        if (old != null) {
            old.cancel();
        }
        float from = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels / 2f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, 0f);
        animator.setDuration(ENTER_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(view);
            }
        });
        running.put(view, animator);
        animator.start();
    }

    public static void pause(View view) {
        Animator animator = running.get(view);
        if (animator != null && animator.isRunning()) {
            animator.pause();
        }
    }

    public static void resume(View view) {
        Animator animator = running.get(view);
        if (animator != null && animator.isPaused()) {
            animator.resume();
        }
    }
}
