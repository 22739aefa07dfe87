/*
 * Shows a Lottie animation in a preference row and replays it on an 8-second interval while the
 * row is attached. Each bind loads the animation resource read at construction. It then posts to a
 * main-thread handler, which starts a timer whose ticks call playAnimation through a weak
 * reference to the view. The handler and timer fields are shared between bind and detach, so
 * onDetached can remove a still-queued post and cancel the running timer.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.mishare.connectivity.R;

import java.lang.ref.WeakReference;

/**
 * Binds a Lottie animation from the first entry of R.styleable.AnimationPreference and schedules
 * replays through a timer that is dropped in onDetached.
 */
public class AnimationPreference extends androidx.preference.Preference {

    // Replays the animation periodically without keeping the view alive
    private static class WeakViewTimer extends CountDownTimer {

        /**
         * Weak so a timer that outlives its row does not keep the view in memory; once the view is
         * collected, ticks do nothing.
         */
        private final WeakReference viewRef;

        public WeakViewTimer(LottieAnimationView view, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            viewRef = new WeakReference(view);
        }

        @Override // android.os.CountDownTimer
        public void onFinish() {
        }

        @Override // android.os.CountDownTimer
        public void onTick(long millisUntilFinished) {
            // Each tick replays from the current view if it still exists; onFinish does nothing,
            // so replays come only from ticks.
            if (this.viewRef != null) {
                LottieAnimationView view = (LottieAnimationView) this.viewRef.get();
                if (view != null) {
                    view.playAnimation();
                }
            }
        }
    }

    private int animationResId;
    Handler handler;
    CountDownTimer timer;


    public AnimationPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initialize(context, attributeSet);
    }

    public AnimationPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initialize(context, attributeSet);
    }

    public AnimationPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.initialize(context, attributeSet);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Bound to the main looper so the deferred timer start runs on the UI thread, where the
        // view lives.
        this.handler = new Handler(Looper.getMainLooper());
        setLayoutResource(com.miui.mishare.connectivity.R.layout.preference_animation);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AnimationPreference);
        // Below Q the attribute is not read and the id keeps its default 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.animationResId = arr.getResourceId(0, 0);
        }
        arr.recycle();
    }

    private void startTimer(LottieAnimationView lottieAnimationView) {
        // A fresh timer is built on each bind so it replays the view bound last; start()
        // begins its countdown.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Ticks are spaced 8000 ms apart, and each tick calls onTick to replay the animation.
        this.timer = new WeakViewTimer(lottieAnimationView, Long.MAX_VALUE, 8000L);
        this.timer.start();
    }

    @Override // androidx.preference.Preference
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row view is disabled; it only displays the animation.
        holder.itemView.setEnabled(false);
        LottieAnimationView lottieAnimationView = (LottieAnimationView)holder.findViewById(com.miui.mishare.connectivity.R.id.lottieAnimation_view);
        lottieAnimationView.setAnimation(this.animationResId);
        // Deferred through the handler rather than started inline, so onDetached can drop this
        // post if it has not run yet.
        this.handler.post(() -> this.startTimer(lottieAnimationView));
    }

    @Override // androidx.preference.Preference
    public void onDetached() {
        super.onDetached();
        // A null token removes every pending callback and message on this handler, including a
        // queued startTimer.
        this.handler.removeCallbacksAndMessages(null);
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Cleared so a later bind finds no timer to cancel and builds a new one.
            this.timer = null;
        }
    }

}
