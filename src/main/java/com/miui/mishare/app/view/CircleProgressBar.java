/*
 * Draws a circular progress ring: an optional full-circle track, plus an arc that starts at the
 * top and sweeps clockwise in proportion to a fraction from 0 to 1. Callers set a target fraction
 * and pass it to a ProgressHelper, which calls back through a main-thread handler. Each callback
 * starts a 300 ms linear ValueAnimator from the shown fraction to the helper's value, and each
 * animation frame updates currentPercent and sweepAngle and redraws. Progress is driven only while
 * the view is visible and attached; attaching or becoming visible replays the stored target.
 */
package com.miui.mishare.app.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LinearInterpolator;

import com.miui.mishare.connectivity.R;

import app.mishare.util.ProgressHelper;

public class CircleProgressBar extends View {
    private Context context;
    private int trackColor;
    private int progressColor;
    private float strokeWidth;
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private float radius;
    private final RectF arcBounds = new RectF();
    /**
     * Fraction currently drawn, from 0 to 1; animations start from here so the ring continues from
     * what is on screen.
     */
    private float currentPercent = 0;
    /**
     * Latest requested fraction, kept even while hidden or detached so it can be shown later.
     */
    private float targetPercent = 0;
    private float sweepAngle = 0;
    private ValueAnimator animator;
    private ProgressHelper percentAnimator;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void updateArcBounds() {
        int w = getWidth();
        int h = getHeight();
        // The stroke is centred on the arc, so half its width is subtracted to keep it inside the
        // view: with w=200, h=100 and strokeWidth=10, radius is 45 and the bounds are (55, 5, 145,
        // 95).
        radius = Math.min(w, h) / 2f - strokeWidth / 2;
        arcBounds.set(w / 2f - radius, h / 2f - radius,
                w / 2f + radius, h / 2f + radius);
    }

    private void cancelAnimator(){
        if(animator != null && animator.isRunning()) {
            Animator anim = animator;
            // The field is cleared before cancel() because cancelling fires the animator's
            // listeners, such as an AnimatorEndListener.
            animator = null;
            anim.cancel();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.CircleProgressBar, 0, 0);
        // Defaults to 10 pixels when the attribute is absent; a track colour of 0 means no track
        // is drawn.
        strokeWidth = styledAttrs.getDimensionPixelSize(R.styleable.CircleProgressBar_strokeWidth, 10);
        trackColor = styledAttrs.getColor(R.styleable.CircleProgressBar_trackColor, 0);
        progressColor = styledAttrs.getColor(R.styleable.CircleProgressBar_progressColor, 16777215);
        styledAttrs.recycle();
    }

    private void initPaints() {
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        percentAnimator = new ProgressHelper(new ProgressHelper.ProgressCallback() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void onProgressUpdate(float currentProgress, long currentTime, boolean isCompleted) {
                // Each helper update animates from the fraction already shown to the helper's
                // value.
                animateTo(currentPercent, currentProgress);
            }

            @Override
            public void postCallback(Runnable progressUpdateRunnable, int delay) {
                handler.postDelayed(progressUpdateRunnable, delay);
            }

            @Override
            public void removeCallbacks(Runnable progressUpdateRunnable) {
                handler.removeCallbacks(progressUpdateRunnable);
            }
        });
    }

    private void updateProgress(ValueAnimator animation) {
        currentPercent = (float) animation.getAnimatedValue();
        // A fraction of 0.25 gives a 90-degree arc.
        sweepAngle = currentPercent * 360f;
        invalidate();
    }

    private void animateTo(float percent1, float percent2) {
        Log.i("CircleProgressBar", "refresh:start=" + percent1 + ",end=" + percent2);
        // Only forward movement animates; an equal or lower end value leaves the ring unchanged.
        if (percent1 < percent2) {
            cancelAnimator();
            animator = ValueAnimator.ofFloat(percent1, percent2);
            animator.setDuration(300);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this::updateProgress);
            animator.start();
        }
    }

    // Jumps back directly when the shown progress is ahead of the target, otherwise animates towards it.
    private void showCurrentPercent(){
        Log.i("CircleProgressBar", "showPercent:" + targetPercent);
        if (currentPercent > targetPercent) {
            Log.i("CircleProgressBar", "showPercent| has old percent data");
            // Backward moves skip the animation and redraw at the target at once.
            currentPercent = targetPercent;
            sweepAngle = currentPercent * 360f;
            invalidate();
        } else{
            percentAnimator.setProgress(targetPercent, 1);
        }
    }

    public void reset() {
        // Clears every progress value and stops both the helper and any running animator, so the
        // next update starts from an empty ring.
        currentPercent = 0;
        targetPercent = 0;
        sweepAngle = 0;
        percentAnimator.reset();
        cancelAnimator();
        invalidate();
    }

    public void updateContentDescription(Context context, float percent) {
        // Truncated to a whole percent: 0.5 gives 50, while 0.005 gives 0 and is skipped, so
        // nothing is announced below 1%.
        int ipercent = (int) (percent * 100f);
        if (ipercent < 1) return;
        String text = context.getString(R.string.progress_description, ipercent);
        Log.i("CircleProgressBar", "set Progress content " + text);
        setContentDescription(text);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    public void showSuccess(final Runnable endAction){
        Log.i("CircleProgressBar", "showSuccess|percent=" + currentPercent);
        targetPercent = 1;
        // The helper is reset so its pending updates don't start another animation during the run
        // to full.
        percentAnimator.reset();
        animateTo(currentPercent, targetPercent);
        // If nothing is animating, for example because the ring is already full, the action runs
        // right away.
        if(animator != null && animator.isRunning()) {
            new AnimatorEndListener(animator, endAction).attach();
        }else{
            endAction.run();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(getVisibility() == VISIBLE) showCurrentPercent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator();
        percentAnimator.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are computed only while radius is not positive, which first happens at the first
        // draw, once the view has a size.
        if (radius <= 0) {
            updateArcBounds();
        }
        if(trackColor != 0) {
            canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        }
        if (sweepAngle > 0) {
            // A start angle of -90 places the arc's start at the top.
            canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        }
    }

    public void setProgressColor(int color) {
        // Takes a colour resource id and resolves it through the context.
        progressColor = getContext().getColor(color);
        progressPaint.setColor(progressColor);
    }

    public void setProgressPercent(float percent) {
        this.targetPercent = percent;
        // The target is always stored, but the helper and the description are updated only while
        // the view can be seen; otherwise showCurrentPercent applies the target later.
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            Log.i("CircleProgressBar", "setProgressPercent:" + percent + ", " + currentPercent);
            percentAnimator.setProgress(percent, 1);
            updateContentDescription(context, percent);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change, so repeated calls with the same value don't restart or
        // cancel anything.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if(isAttachedToWindow()) {
                Log.i("CircleProgressBar", "setVisibility|visibility=" + visibility);
                if (visibility == VISIBLE) {
                    showCurrentPercent();
                } else {
                    // Hiding stops the helper and the animator, leaving currentPercent where it
                    // stopped.
                    percentAnimator.reset();
                    cancelAnimator();
                }
            }
        }
    }
}
