/*
 * Placeholder strategy: each setter ignores its argument and returns itself for chaining, and
 * destroy, drawBlur and updateSize do nothing. BlurView uses it until a real blur target is
 * created.
 */
package com.miui.mishare.view.blurview;

import android.graphics.Canvas;

import blur.BlurAlgorithm;

class NoOpBlurStrategy implements BlurStrategy {
    @Override // blur.BlurOptions
    public BlurStrategy setBlurAlgorithm(BlurAlgorithm blurAlgorithm) {
        return this;
    }

    @Override // blur.BlurOptions
    public BlurStrategy setAutoInvalidate(boolean autoInvalidate) {
        return this;
    }

    @Override // blur.BlurOptions
    public BlurStrategy setApplyNoise(boolean applyNoise) {
        return this;
    }

    @Override // blur.BlurOptions
    public BlurStrategy setBlurRadius(float radius) {
        return this;
    }

    @Override // com.miui.mishare.view.blurview.BlurStrategy
    public void destroy() {
    }

    @Override // com.miui.mishare.view.blurview.BlurStrategy
    public void drawBlur(Canvas canvas) {
    }

    @Override // com.miui.mishare.view.blurview.BlurStrategy
    public void updateSize() {
    }
}
