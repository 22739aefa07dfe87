/*
 * Drives CardEffectPainter as a Runnable that reposts itself. start creates the painter, fades it
 * in and posts itself every 20 ms; each run advances the shine time, pushes the uniforms and sets
 * a fresh RenderEffect on the view. hide fades out and then calls stop, which removes pending
 * posts, drops the painter and clears the effect. A non-null painter marks the loop as running.
 */
package com.miui.mishare.view.cardeffect;

import android.os.SystemClock;
import android.view.View;

public class CardSweepAnimator implements Runnable {
    private CardEffectPainter painter;
    private float shineTime;
    private long lastFrameNanos;
    private final boolean transparent;
    private final View view;

    public CardSweepAnimator(View view, boolean transparent) {
        this.view = view;
        this.transparent = transparent;
    }

    private void drawFrame(View contentFrame) {
        advanceTime();
        this.painter.setAnimTime(this.shineTime);
        this.painter.setResolution(contentFrame.getWidth(), contentFrame.getHeight());
        this.painter.updateMaterials();
        contentFrame.setRenderEffect(this.painter.getRenderEffect());
        contentFrame.postDelayed(this, 20L);
    }

    public void stop() {
        this.view.removeCallbacks(this);
        this.painter = null;
        this.view.setRenderEffect(null);
    }

    private void advanceTime() {
        long frameTimeNanos = SystemClock.elapsedRealtimeNanos();
        // Elapsed nanoseconds become seconds scaled by the speed: a 20 ms frame at speed 1.5 adds
        // 0.02 × 1.5 = 0.03.
        this.shineTime += ((float) ((frameTimeNanos - this.lastFrameNanos) * 1e-09)) * this.painter.uShineSpeed;
        this.lastFrameNanos = frameTimeNanos;
    }

    public void start() {
        // This guard keeps a second call to start from posting a second loop.
        if (this.painter == null) {
            this.painter = new CardEffectPainter(this.view.getContext());
            this.painter.isTransparent(this.transparent);
            // Resetting the frame clock keeps the first frame from counting time from an earlier
            // run.
            this.lastFrameNanos = SystemClock.elapsedRealtimeNanos();
            this.painter.stateShow();
            this.view.postDelayed(this, 20L);
        }
    }

    public void hide() {
        if (this.painter != null) {
            this.painter.stateHide(() -> stop());
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.painter != null) {
            drawFrame(this.view);
        }
    }
}
