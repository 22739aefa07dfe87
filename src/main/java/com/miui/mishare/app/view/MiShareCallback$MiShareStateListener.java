package com.miui.mishare.app.view;

import com.miui.mishare.IMiShareStateListener;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly. State changes are ignored once the view is collected.
 */
public final class MiShareCallback$MiShareStateListener extends IMiShareStateListener.Stub {
    private final WeakReference<MiShareView> mView;
    public MiShareCallback$MiShareStateListener(MiShareView view) {
        mView = new WeakReference<>(view);
    }

    public void onStateChanged(int state) {
        MiShareView view = mView.get();
        if(view == null) return;
        view.handleStateChanged(state);
    }
}
