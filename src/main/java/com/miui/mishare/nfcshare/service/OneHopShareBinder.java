/*
 * Exposes the one-hop share service interface over Binder and turns each remote call into a call
 * on the held interaction object, the owning service or the global status manager. Callback
 * registration, callback unregistration and sendFile first check the caller with
 * enforceCallingOrSelfPermission. The cancel, confirm, visibility and UI-finish calls go through
 * without that check. Registering a callback marks the transform UI as showing and unregistering
 * marks it hidden, so visibility follows the registered client.
 */
package com.miui.mishare.nfcshare.service;

import android.os.RemoteException;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.IOneHopShareService;
import com.miui.mishare.connectivity.OneHopInteraction;

import app.status.GlobalStatusManager;
import app.util2.MiShareLogger;

class OneHopShareBinder extends IOneHopShareService.Stub {
    private final OneHopShareService service;
    private final OneHopInteraction interaction;

    public OneHopShareBinder(OneHopShareService service, OneHopInteraction interaction) {
        this.interaction = interaction;
        this.service = service;
    }

    @Override
    public void cancel() {
        interaction.cancelTask();
    }

    @Override
    public void cancelReceive() {
        interaction.stopSending();
    }

    @Override
    public void cancelSend() {
        interaction.finishTask();
    }

    @Override
    public void onOneHopVisibleChange(boolean visible) {
        GlobalStatusManager.getInstance().setTransformShowing(visible);
    }

    @Override
    public void onUiFinish() {
        interaction.onUiFinish();
    }

    @Override
    public void onUserConfirm(boolean confirm) {
        interaction.setSessionPaused(confirm);
    }

    @Override
    public void registerCallback(IOneHopShareCallback callback) throws RemoteException {
        MiShareLogger.debug("OneHopUserInteractionBinder", "registerCallback() called");
        // enforceCallingOrSelfPermission throws SecurityException when the caller lacks the
        // permission, so in that case the callback is never stored and visibility is not changed.
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerCallback");
        service.registerCallback(callback);
        // This goes through onOneHopVisibleChange, so the global showing flag is set only after
        // the callback has been handed to the service.
        onOneHopVisibleChange(true);
    }

    @Override
    public void sendFile() {
        MiShareLogger.debug("OneHopUserInteractionBinder", "sendFile() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "sendFile");
        interaction.sendPendingSession();
    }

    @Override
    public void unregisterCallback(IOneHopShareCallback callback) {
        MiShareLogger.debug("OneHopUserInteractionBinder", "unregisterCallback() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterCallback");
        service.unregisterCallback(callback);
        onOneHopVisibleChange(false);
    }
}
