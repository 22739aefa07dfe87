package com.miui.mishare.app.view;

import android.os.RemoteException;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.RemoteDevice;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so the binder stub does not keep it alive. Events that arrive after the
 * view is collected are dropped.
 */
public final class MiShareCallback$MiShareDiscoverCallback extends IMiShareDiscoverCallback.Stub {
    private final WeakReference<MiShareView> mView;

    public MiShareCallback$MiShareDiscoverCallback(MiShareView view) {
        mView = new WeakReference<>(view);
    }

    @Override
    public void onDeviceUpdated(RemoteDevice paramRemoteDevice) throws RemoteException {
        MiShareView view = mView.get();
        if (view == null) return;
        view.handleDeviceUpdated(paramRemoteDevice);
    }

    @Override
    public void onDeviceLost(String did) {
        MiShareView view = mView.get();
        if (view == null) return;
        view.handleDeviceLost(did);
    }
}
