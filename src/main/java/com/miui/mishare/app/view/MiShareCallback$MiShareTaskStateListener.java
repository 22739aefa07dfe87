package com.miui.mishare.app.view;

import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.MiShareTask;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly. Only task id changes are forwarded, and task state changes are ignored.
 */
public final class MiShareCallback$MiShareTaskStateListener extends IMiShareTaskStateListener.Stub {
    private final WeakReference<MiShareView> mView;
    public MiShareCallback$MiShareTaskStateListener(MiShareView view){
        mView = new WeakReference<>(view);
    }

    public void onTaskIdChanged(MiShareTask paramMiShareTask) {
        MiShareView view = mView.get();
        if (view == null) return;
        view.handleTaskIdChanged(paramMiShareTask);
    }

    public void onTaskStateChanged(String taskId, int state) {}
}
