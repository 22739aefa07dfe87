/*
 * A LinearLayout that reads a blur colour and corner radius from XML, can clip itself to a rounded
 * rectangle, and hands blur drawing to a swappable BlurStrategy. It starts with a strategy that
 * does nothing until createBlurTarget installs a MiShareReceiver built from this view, the target
 * and the colour. Draw and size callbacks go to whichever strategy is current. That strategy's
 * auto-invalidation is switched on when the view is attached to a hardware-accelerated window and
 * off when it is detached.
 */
package com.miui.mishare.view.blurview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.miui.mishare.connectivity.R;

import blur.BlurOptions;

public class BlurView extends LinearLayout {
    private static final String TAG = "BlurView";
    private int blurColor;
    private int cornerRadius;
    /**
     * Starts as a no-op so every callback below can call it without a null check.
     */
    BlurStrategy blurStrategy = new NoOpBlurStrategy();

    public BlurView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyAttributes(attrs, 0);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        // Indices 0 and 1 below are positions in R.styleable.BlurView. A missing
        // attribute leaves the colour and radius at 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BlurView, defStyle, 0);
        this.blurColor = typedArray.getColor(0, 0);
        this.cornerRadius = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();
        // Only a positive radius turns on outline clipping; otherwise the view keeps its default
        // outline.
        if (this.cornerRadius > 0) {
            setClipToOutline(true);
            setOutlineProvider(new RoundRectOutlineProvider());
        }
    }

    public class RoundRectOutlineProvider extends ViewOutlineProvider {
        public RoundRectOutlineProvider() {
        }

        @Override // android.view.ViewOutlineProvider
        public void getOutline(View view, Outline outline) {
            // Reads the radius and the view's current width and height on each outline query.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), BlurView.this.cornerRadius);
        }
    }

    public BlurOptions createBlurTarget(View target) {
        MiShareReceiver receiver = new MiShareReceiver(this, target, this.blurColor);
        // The replaced strategy gets its teardown call before the new one takes its place.
        this.blurStrategy.destroy();
        this.blurStrategy = receiver;
        return receiver;
    }

    @Override // android.view.View
    public void draw(Canvas canvas) {
        // Drawn before super.draw, so the background and children paint over the blur.
        this.blurStrategy.drawBlur(canvas);
        super.draw(canvas);
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.blurStrategy.setAutoInvalidate(false);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.blurStrategy.updateSize();
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without hardware acceleration only an error is logged, and auto-invalidation is left as
        // it was.
        if (!isHardwareAccelerated()) {
            Log.e(TAG, "BlurView can't be used in not hardware-accelerated window!");
        } else {
            this.blurStrategy.setAutoInvalidate(true);
        }
    }
}
