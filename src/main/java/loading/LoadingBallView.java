/*
 * Draws three balls across the padded width, each swelling and brightening in turn. A repeating
 * linear animator moves phase from 0 to 1 every 1200 ms and invalidates the view on each frame.
 * startLoading builds the animator only when none is running. stopLoading cancels it, resets phase
 * and redraws the balls at a fixed middle size. Detaching from the window calls stopLoading, so no
 * animator keeps running for a view that is gone.
 */
package loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: a row of balls that grow and fade one after another while loading runs.
 * Subclasses adjust the view in initView (called from the constructor; call through).
 */
public class LoadingBallView extends View {
    private static final int BALL_COUNT = 3;
    private static final long CYCLE_MS = 1200L;
    private static final int DEFAULT_COLOR = 0xFF3482FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Position in the current cycle, from 0 to 1; it stays 0 while not loading.
     */
    private float phase;

    public LoadingBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    protected void initView() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DEFAULT_COLOR);
    }

    public boolean isLoading() {
        return animator != null && animator.isRunning();
    }

    public void startLoading() {
        // Prevents a second animator from stacking on a running one.
        if (isLoading()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopLoading() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resets the phase so the next start begins its cycle with the first ball.
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float slot = width / (float) BALL_COUNT;
        // Example: a 300 by 60 content area gives a slot of 100 and a maxRadius of min(100, 60) /
        // 2 = 30.
        float maxRadius = Math.min(slot, height) / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // Each ball's alpha is scaled from this value, which is restored after the loop so the
        // scaling does not compound from frame to frame.
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < BALL_COUNT; i++) {
            // Each ball peaks a third of a cycle after the one before it.
            float local = (phase - i / (float) BALL_COUNT + 1f) % 1f;
            // The pulse is 0 at local 0 and 1 at local 0.5. At phase 0.1, ball 1 has local 0.767
            // and a pulse of about 0.45, which gives a radius of about 21.7 when maxRadius is 30.
            // When stopped, every ball uses 0.5.
            float pulse = isLoading() ? (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * local)) : 0.5f;
            // The radius ranges from half of maxRadius to the full maxRadius.
            float radius = maxRadius * (0.5f + 0.5f * pulse);
            // The alpha ranges from 40% to 100% of the paint's base alpha.
            paint.setAlpha((int) (baseAlpha * (0.4f + 0.6f * pulse)));
            canvas.drawCircle(getPaddingLeft() + slot * (i + 0.5f), centerY, radius, paint);
        }
        paint.setAlpha(baseAlpha);
    }
}
