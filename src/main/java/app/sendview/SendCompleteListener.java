/*
 * Folme transition listener that, once the tips view finishes animating in, starts the text sweep
 * over the tips line through its owning SendViewManager.
 */
package app.sendview;

import com.miui.mishare.connectivity.R;

import miuix.animation.listener.TransitionListener;

class SendCompleteListener extends TransitionListener {
    final SendViewManager manager;

    SendCompleteListener(SendViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete(Object target) {
        manager.playTextSweep(R.id.tv_tips_sweep, manager.tipsView);
    }
}
