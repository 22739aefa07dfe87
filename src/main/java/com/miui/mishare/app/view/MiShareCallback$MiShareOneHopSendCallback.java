package com.miui.mishare.app.view;

import android.os.RemoteException;
import android.util.Log;

import com.miui.mishare.IOneHopSendCallback;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so the binder stub does not keep it alive. Send events are dropped once
 * the view is gone.
 */
public final class MiShareCallback$MiShareOneHopSendCallback extends IOneHopSendCallback.Stub{
    private final WeakReference<MiShareView> mView;

    public MiShareCallback$MiShareOneHopSendCallback(MiShareView view) {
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
