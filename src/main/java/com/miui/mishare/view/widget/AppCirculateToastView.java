/*
 * Shows a toast-style card with a loading animation and a status text. Views are bound after
 * inflation. Attaching to a window starts the loading balls, plays the entry animation and sends a
 * focus accessibility event. The entry animation snaps to the in state (shifted up by four toast
 * heights, at half scale) and animates to the normal state; playOutAnimation moves back up at full
 * scale and runs its callback when done. The layout must hold the three referenced ids, since
 * later calls use the bound views without null checks.
 */
package com.miui.mishare.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.mishare.connectivity.R;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

import loading.LoadingBallView;

public class AppCirculateToastView extends RelativeLayout {
    private LoadingBallView loadingView;
    private ImageView stateView;
    private TextView textView;

    public AppCirculateToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds an ease from the EaseManager style and velocity; the listener runs endAction once the
     * transition completes, and a null endAction is skipped.
     */
    private AnimConfig createAnimConfig(float velocity, int easestyle, Runnable endAction) {
        return new AnimConfig().setEase(EaseManager.getStyle(easestyle, velocity)).addListeners(new TransitionListener() {
            @Override
            public void onComplete(Object toTag) {
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
    }

    private AnimConfig createDefaultAnimConfig(float velocity, Runnable endAction) {
        return createAnimConfig(velocity, 1, endAction);
    }

    private void bindViews() {
        this.loadingView = findViewById(R.id.drariro_loading_view);
        this.stateView = findViewById(R.id.state_view);
        this.textView = findViewById(R.id.drariro_text);
    }

    private void playInAnimation(Runnable endAction) {
        // setTo first snaps the view to the in state, so the move always starts there, whatever
        // translation or scale the view held before.
        Folme.use(this).state().setTo(getInState()).fromTo(getInState(), getNormalState(), createDefaultAnimConfig(500.0f, endAction));
    }

    private AnimState getInState() {
        return new AnimState("in").add(ViewProperty.TRANSLATION_Y, (double) getStartTranslationY()).add(ViewProperty.SCALE_X, 0.5d).add(ViewProperty.SCALE_Y, 0.5d);
    }

    private AnimState getNormalState() {
        return new AnimState("normal").add(ViewProperty.TRANSLATION_Y, 0.0d).add(ViewProperty.SCALE_X, 1.0d).add(ViewProperty.SCALE_Y, 1.0d);
    }

    private AnimState getOutState() {
        return new AnimState("out").add(ViewProperty.TRANSLATION_Y, (double) getStartTranslationY()).add(ViewProperty.SCALE_X, 1.0d).add(ViewProperty.SCALE_Y, 1.0d);
    }

    /**
     * The result is negative, so the start position lies above the resting one: a toast height of
     * 40px gives -160px.
     */
    private float getStartTranslationY() {
        return getResources().getDimension(R.dimen.appcirculate_toast_height) * -4.0f;
    }

    /**
     * Mirrors the entry: it snaps to the normal state, then moves up to the start offset while
     * keeping full scale.
     */
    public void playOutAnimation(Runnable endAction) {
        Folme.use(this).state().setTo(getNormalState()).fromTo(getNormalState(), getOutState(), createDefaultAnimConfig(500.0f, endAction));
    }

    public void stopLoading() {
        this.loadingView.stopLoading();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.loadingView.startLoading();
        playInAnimation(null);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.loadingView.stopLoading();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Only state 0 changes anything; other values leave the current views and text as they are.
     */
    public void setToState(int state) {
        if (state == 0) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.stateView.setVisibility(View.GONE);
            this.textView.setText(getResources().getString(R.string.nfc_connecting));
            setContentDescription(getResources().getString(R.string.nfc_connecting));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
}
