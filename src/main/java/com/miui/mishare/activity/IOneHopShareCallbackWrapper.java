/*
 * Wraps an IOneHopShareCallback in a binder stub that reaches it only through a weak reference, so
 * handing out this stub does not keep the callback alive. Each overridden callback builds a lambda
 * that calls the same method on the target with the same arguments, and passes it to find. find
 * resolves the reference once per call. If the target is gone, the call is logged and dropped. A
 * RemoteException thrown by the target is logged and not passed back to whoever called this stub.
 */
package com.miui.mishare.activity;

import android.os.RemoteException;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;

import app.util2.MiShareLogger;
import app.util2.RemoteTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class IOneHopShareCallbackWrapper extends IOneHopShareCallback.Stub {
    /**
     * Only a weak reference is held. Once the code that created the callback drops its own
     * reference, the target can be collected, and every later call becomes a logged no-op.
     */
    private final WeakReference<IOneHopShareCallback> mRef;
    private static final String TAG = "IOneHopShareCallbackWrapper";

    public IOneHopShareCallbackWrapper(IOneHopShareCallback iOneHopShareCallback) {
        // Passing null here gives a wrapper whose every call just logs "has gc".
        this.mRef = new WeakReference<>(iOneHopShareCallback);
    }

    // Forwards the call to the wrapped callback if it has not been garbage collected yet.
    private void find(RemoteTask remoteTask) {
        // The result of get() is held in a local, so the target cannot be collected between the
        // null check and the call below.
        IOneHopShareCallback iOneHopShareCallback = this.mRef.get();
        if (iOneHopShareCallback == null) {
            MiShareLogger.warn(TAG, "has gc");
            return;
        }
        try {
            // Any RemoteException is caught here, so a failing target never surfaces to the binder
            // caller of the override.
            remoteTask.execute(iOneHopShareCallback);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "invoke error", e);
        }
    }

    @Override
    public void onBackgroundWait() throws RemoteException {
        // Every override below follows this pattern: the lambda captures the arguments, and find
        // supplies the live target, cast to the callback type.
        find(callback -> ((IOneHopShareCallback) callback).onBackgroundWait());
    }

    @Override
    public void onConnected(RemoteDevice remoteDevice, boolean isAdvanceChannel) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onConnected(remoteDevice, isAdvanceChannel));
    }

    @Override
    public void onFail(int reason, int code, boolean flag, int extra) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onFail(reason, code, flag, extra));
    }

    @Override
    public void onFinish(boolean success) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onFinish(success));
    }

    @Override
    public void onReceiveFile(List<FileInfo> list, long totalSize, List<ThumbInfo> thumbList, TapRecvData tapRecvData, boolean flag) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onReceiveFile(list, totalSize, thumbList, tapRecvData, flag));
    }

    @Override
    public void onReceiveFileSuccess(TapRecvData tapRecvData) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onReceiveFileSuccess(tapRecvData));
    }

    @Override
    public void onReceiveProgress(String path, String mimeType, long fileSize, long transferredSize, long totalSize, long totalTransferred) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onReceiveProgress(path, mimeType, fileSize, transferredSize, totalSize, totalTransferred));
    }

    @Override
    public void onSendFileInfoReady(long totalSize, List<FileInfo> list, TapSendData tapSendData) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSendFileInfoReady(totalSize, list, tapSendData));
    }

    @Override
    public void onSendFileSuccess() throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSendFileSuccess());
    }

    @Override
    public void onSendFileVerified(int result) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSendFileVerified(result));
    }

    @Override
    public void onSendProgress(long current, long total) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSendProgress(current, total));
    }

    @Override
    public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List<ThumbInfo> thumbs) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSendThumbsReady(hasData, notifyEnabled, thumbs));
    }

    @Override
    public void onSessionChanged(int receiveLeft, int sendSessionCount) throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onSessionChanged(receiveLeft, sendSessionCount));
    }

    @Override
    public void onShowWaitingAp() throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onShowWaitingAp());
    }

    @Override
    public void onUiCancel() throws RemoteException {
        find(callback -> ((IOneHopShareCallback) callback).onUiCancel());
    }
}
