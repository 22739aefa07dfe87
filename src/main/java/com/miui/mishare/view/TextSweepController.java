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
            this.sweepView.x(false);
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
            this.sweepView.x(true);
        }
    }

    public void syncText(TextView textView) {
        if (this.sweepView != null) {
            this.sweepView.setText(textView.getText());
        }
    }
}
