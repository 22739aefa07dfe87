package com.miui.mishare.app.view;

import android.os.RemoteException;
import android.util.Log;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;

import java.lang.ref.WeakReference;

/**
 * The binder callbacks through which the share service reaches MiShareView.
 */
public final class MiShareCallback {
    /**
     * Holds the view weakly so the binder stub does not keep it alive. Send events are dropped once
     * the view is gone.
     */
    public static final class MiShareOneHopSendCallback extends IOneHopSendCallback.Stub{
        private final WeakReference<MiShareView> mView;

        public MiShareOneHopSendCallback(MiShareView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void onOneHopSend(String did) throws RemoteException {
            Log.i("MiShareCallback", "onOneHopSend: " + did);
            MiShareView view = mView.get();
            if (view == null) return;
            view.handleOneHopSend(did);
        }

        @Override
        public void onCancelSend() throws RemoteException {
            Log.i("MiShareCallback", "onCancelSend!");
            MiShareView view = mView.get();
            if (view == null) return;
            view.handleCancelSend();
        }
    }

    /**
     * Holds the view weakly so the binder stub does not keep it alive. Events that arrive after the
     * view is collected are dropped.
     */
    public static final class MiShareDiscoverCallback extends IMiShareDiscoverCallback.Stub {
        private final WeakReference<MiShareView> mView;

        public MiShareDiscoverCallback(MiShareView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void onDeviceUpdated(RemoteDevice device) throws RemoteException {
            MiShareView view = mView.get();
            if (view == null) return;
            view.handleDeviceUpdated(device);
        }

        @Override
        public void onDeviceLost(String did) {
            MiShareView view = mView.get();
            if (view == null) return;
            view.handleDeviceLost(did);
        }
    }

    /**
     * Holds the view weakly. State changes are ignored once the view is collected.
     */
    public static final class MiShareStateListener extends IMiShareStateListener.Stub {
        private final WeakReference<MiShareView> mView;
        public MiShareStateListener(MiShareView view) {
            mView = new WeakReference<>(view);
        }

        public void onStateChanged(int state) {
            MiShareView view = mView.get();
            if(view == null) return;
            view.handleStateChanged(state);
        }
    }

    /**
     * Holds the view weakly. Only task id changes are forwarded, and task state changes are ignored.
     */
    public static final class MiShareTaskStateListener extends IMiShareTaskStateListener.Stub {
        private final WeakReference<MiShareView> mView;
        public MiShareTaskStateListener(MiShareView view){
            mView = new WeakReference<>(view);
        }

        public void onTaskIdChanged(MiShareTask task) {
            MiShareView view = mView.get();
            if (view == null) return;
            view.handleTaskIdChanged(task);
        }

        public void onTaskStateChanged(String taskId, int state) {}
    }
}
