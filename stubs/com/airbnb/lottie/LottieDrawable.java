// Stand-in for lottie's LottieDrawable (com.airbnb.lottie.LottieDrawable; library not served here): keeps the composition, progress and repeat state on a ValueAnimator and calls its listeners; it paints no frames.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import animation.AnimationSpec;

public class LottieDrawable extends Drawable implements Animatable {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private AnimationSpec composition;
    private float progress;
    private int alpha = 255;
    // Set when play is asked for before the composition is there; it starts once it arrives.
    private boolean playWhenCompositionSet;

    public LottieDrawable() {
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = animation.getAnimatedFraction();
            invalidateSelf();
        });
    }

    /**
     * Returns false when the same composition is set again.
     */
    public boolean setComposition(AnimationSpec spec) {
        if (composition == spec) {
            return false;
        }
        composition = spec;
        animator.setDuration(spec != null ? spec.getDurationMillis() : 0L);
        if (spec != null && playWhenCompositionSet) {
            playWhenCompositionSet = false;
            playAnimation();
        }
        invalidateSelf();
        return true;
    }

    public AnimationSpec getComposition() {
        return composition;
    }

    public void playAnimation() {
        if (composition == null) {
            playWhenCompositionSet = true;
            return;
        }
        animator.start();
    }

    public void resumeAnimation() {
        if (composition == null) {
            playWhenCompositionSet = true;
            return;
        }
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isRunning()) {
            // Continues from where it stopped instead of from the start.
            float from = progress;
            animator.setCurrentFraction(from);
            animator.start();
        }
    }

    public void pauseAnimation() {
        playWhenCompositionSet = false;
        animator.pause();
    }

    public void cancelAnimation() {
        playWhenCompositionSet = false;
        animator.cancel();
    }

    public boolean isAnimating() {
        return animator.isRunning() && !animator.isPaused();
    }

    public void setProgress(float value) {
        // The value is applied even while no composition is set; lottie's drawable keeps the call
        // and applies it once a composition arrives.
        float clamped = Math.max(0f, Math.min(1f, value));
        progress = clamped;
        animator.setCurrentFraction(clamped);
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public int getRepeatCount() {
        return animator.getRepeatCount();
    }

    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    public int getRepeatMode() {
        return animator.getRepeatMode();
    }

    public long getDuration() {
        return animator.getDuration();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        animator.removeListener(listener);
    }

    public void addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animator.addUpdateListener(listener);
    }

    public void removeAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animator.removeUpdateListener(listener);
    }

    @Override
    public void start() {
        playAnimation();
    }

    @Override
    public void stop() {
        cancelAnimation();
    }

    @Override
    public boolean isRunning() {
        return isAnimating();
    }

    @Override
    public void draw(Canvas canvas) {
        // No frame renderer here: the drawable stays transparent while its state advances.
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
