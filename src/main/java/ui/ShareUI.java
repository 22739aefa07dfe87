package ui;

import android.content.Context;

import com.miui.mishare.RemoteDevice;

import app.util2.MiShareLogger;

/**
 * Base of the receive UIs (dialog, focus and island notifications). A UI names the transfer's
 * events in its own words: a failure arrives as onProgress(code), a cancel as
 * onReceiveState(reason), the user's accept as onCancel() and the completion as onFinish(). The
 * listener-side names (onFailed, onFileReceiveCanceled, onAccept, onFileReceiveComplete) are
 * mapped onto them here, so a UI can be registered as a transfer listener directly.
 */
public abstract class ShareUI {
    private static final String TAG = "ShareUI";

    private final Context uiContext;
    private boolean dialogShowing;

    public ShareUI(Context context) {
        this.uiContext = context;
    }

    public abstract void onShow();

    /** The user accepted the transfer. */
    public abstract void onCancel();

    /** The transfer was cancelled, with the reason code. */
    public abstract void onReceiveState(int reason);

    /** The transfer failed, with the error code. */
    public abstract void onProgress(int code);

    public abstract void onSingleFileReceived(String path, String mimeType, int index, int count,
                                              long fileSize, long transferredSize, long totalSize, long totalTransferred);

    /** All files arrived. */
    public abstract void onFinish();

    public abstract void onConnected(RemoteDevice remoteDevice, boolean sameAccount);

    public abstract void onDeviceChanged(String remoteId, RemoteDevice remoteDevice);

    /**
     * Nothing is transferring any more; a UI that keeps no dialog up has nothing left to show.
     */
    public void onIdle() {
        MiShareLogger.debug(TAG, "onIdle, dialog showing: " + dialogShowing);
    }

    public void onFailed(int code) {
        onProgress(code);
    }

    public void onFileReceiveCanceled(int reason) {
        onReceiveState(reason);
    }

    public void onAccept() {
        onCancel();
    }

    public void onFileReceiveComplete() {
        onFinish();
    }

    /**
     * Called by a UI when its dialog came up.
     */
    protected void onDialogShown() {
        dialogShowing = true;
        MiShareLogger.debug(TAG, "dialog shown");
    }

    /**
     * Called by a UI when its dialog went away.
     */
    protected void onDialogDismissed() {
        dialogShowing = false;
        MiShareLogger.debug(TAG, "dialog dismissed");
    }
}
