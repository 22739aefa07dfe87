/*
 * Runs an action once an animator ends or is cancelled. attach() registers it on the animator.
 * Whichever callback comes first removes the listener before running the action, so this listener
 * does not run it again on a later callback.
 */
package com.miui.mishare.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

import androidx.annotation.NonNull;

public class AnimatorEndListener extends AnimatorListenerAdapter {
    private final Animator animator;
    private final Runnable endAction;

    public AnimatorEndListener(Animator animator, Runnable endAction) {
        this.animator = animator;
        this.endAction = endAction;
    }

    public void attach() {
        animator.addListener(this);
    }

    @Override
    public void onAnimationCancel(@NonNull Animator animation) {
        animator.removeListener(this);
        Log.i("AnimatorEndListener", "AnimatorEndListener|onAnimationCancel");
        endAction.run();
    }

    @Override
    public void onAnimationEnd(@NonNull Animator animation) {
        animator.removeListener(this);
        Log.i("AnimatorEndListener", "AnimatorEndListener|onAnimationEnd");
        endAction.run();
    }
}
