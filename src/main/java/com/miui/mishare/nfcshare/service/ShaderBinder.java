/*
 * Puts a ShaderDialog behind the IShader binder interface. show and dismiss are posted to the main
 * thread, and the caller's callback, wrapped in RemoteCallback, is told onShaderReady when the
 * dialog runs its ready action and onDismiss when the dialog is dismissed.
 */
package com.miui.mishare.nfcshare.service;

import android.content.Context;
import android.os.RemoteException;

import com.miui.mishare.ui.IShader;
import com.miui.mishare.ui.IShaderCallback;

import app.util2.RemoteCallback;

import dialog.ShaderDialog;

import app.mishare.util.MainHandler;

public class ShaderBinder extends IShader.Stub {

    private final ShaderDialog mShaderDialog;
    /**
     * Replaced on every show call, so only the most recent caller hears onDismiss. It stays null
     * until the first show, which the dismiss hook checks for.
     */
    private RemoteCallback mCallback;

    public ShaderBinder(Context context) {
        mShaderDialog = new ShaderDialog(context) {

            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.runAsync(callback -> ((IShaderCallback) callback).onDismiss());
                }
            }
        };
    }

    @Override
    public void dismiss() throws RemoteException {
        MainHandler.runOnMainThread(mShaderDialog::dismiss);
    }

    @Override
    public void show(IShaderCallback callback) throws RemoteException {
        mCallback = new RemoteCallback(callback);
        MainHandler.runOnMainThread(() -> mShaderDialog.show(new Runnable() {
            @Override
            public void run() {
                mCallback.runAsync(shaderCallback -> ((IShaderCallback) shaderCallback).onShaderReady());
            }
        }));
    }
}
