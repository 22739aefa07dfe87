package com.miui.mishare.view;

import android.view.View;
import android.widget.TextView;

import miuix.colorful.texteffect.TextSweepEffectView;

public class TextSweepController {
    private TextSweepEffectView sweepView;
    private boolean active = true;

    /**
     * Stopping is one-way: active stays false, and every later startEffect call is ignored.
     */
    public void stopEffect() {
        if (this.active && this.sweepView != null) {
            this.sweepView.setRenderMode(0);
            this.sweepView.setSweepRunning(false);
            this.sweepView.setVisibility(View.GONE);
        }
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public void startEffect(TextSweepEffectView textSweepEffectView) {
        // Passing the current view again does nothing. Switching views stops the old one, then
        // restores active so the new one can start.
        if (this.active && textSweepEffectView != null && this.sweepView != textSweepEffectView) {
            if (this.sweepView != null) {
                stopEffect();
                this.active = true;
            }
            this.sweepView = textSweepEffectView;
            textSweepEffectView.setVisibility(View.VISIBLE);
            this.sweepView.setRenderMode(1);
            this.sweepView.setSweepRunning(true);
        }
    }

    /**
     * Shows the sweep again on the current effect view with the text of textView. Does nothing
     * after stopEffect, or before startEffect has given it a view.
     */
    public void start(TextView textView) {
        if (this.active && this.sweepView != null) {
            this.sweepView.setVisibility(View.VISIBLE);
            this.sweepView.setRenderMode(1);
            this.sweepView.setSweepRunning(true);
            syncText(textView);
        }
    }

    /**
     * Hides the sweep for now; unlike stopEffect, start can show it again.
     */
    public void stop() {
        if (this.sweepView != null) {
            this.sweepView.setRenderMode(0);
            this.sweepView.setSweepRunning(false);
            this.sweepView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the sweep and forgets its view, so the next startEffect binds a view afresh.
     */
    public void reset() {
        stop();
        this.sweepView = null;
    }

    public void syncText(TextView textView) {
        if (this.sweepView != null) {
            this.sweepView.setText(textView.getText());
        }
    }
}
