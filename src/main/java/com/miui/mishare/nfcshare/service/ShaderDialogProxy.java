/*
 * Shows a shader dialog by binding to UiService and holds back deferred work until that dialog is
 * ready. Work passed to runWhenReady waits in a PendingHandler until markReady releases it.
 * markReady runs 250 ms after the remote shader reports ready, when show fails, when the service
 * disconnects, or when the show timeout elapses, whichever comes first. The stored context doubles
 * as the showing flag: show sets it, and unbinding or a failed bind clears it. dismiss drops
 * queued work before it unbinds.
 */
package com.miui.mishare.nfcshare.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.ui.IShader;
import com.miui.mishare.ui.IShaderCallback;

import app.util2.MiShareLogger;
import app.util2.PendingHandler;
import app.util2.ThreadUtils;

public class ShaderDialogProxy {

    private final PendingHandler deferredQueue = new PendingHandler(true);
    private Context context;

    private final ServiceConnection shaderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MiShareLogger.info("ShaderDialogProxy", "onServiceConnected");
            IShader shader = IShader.Stub.asInterface(service);
            try {
                shader.show(new IShaderCallback.Stub() {

                    @Override
                    public void onShaderReady() {
                        MiShareLogger.info("ShaderDialogProxy", "onShaderReady");
                        // The short delay comes before queued work is released; if another path
                        // calls markReady first, that call cancels this post.
                        ThreadUtils.postDelayed(readyRunnable, 250L);
                    }

                    @Override
                    public void onDismiss() {
                        MiShareLogger.info("ShaderDialogProxy", "onDismiss");
                        ThreadUtils.runOnMainThread(() -> unbindShaderService());
                    }
                });
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable("ShaderDialogProxy", "show fail", e);
                // When show fails, the queue is released at once so runWhenReady callers do not
                // wait for the timeout.
                markReady();
                unbindShaderService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MiShareLogger.info("ShaderDialogProxy", "onServiceDisconnected");
            markReady();
            unbindShaderService();
        }
    };

    /**
     * One shared Runnable instance lets cancelPosted in markReady remove whichever delayed post is
     * pending, whether it came from show or from onShaderReady.
     */
    private final Runnable readyRunnable = this::markReady;

    private void resetState() {
        markReady();
        context = null;
    }

    private void unbindShaderService() {
        if (context != null) {
            MiShareLogger.info("ShaderDialogProxy", "close");
            try {
                context.unbindService(shaderConnection);
            } catch (Throwable t) {
                MiShareLogger.errorWithThrowable("ShaderDialogProxy", "unbindService error", t);
            }
            // Clearing the context after unbinding makes a repeated call do nothing and makes
            // isShowing report false.
            context = null;
        }
    }

    public void dismiss() {
        deferredQueue.clear();
        unbindShaderService();
    }

    public boolean isShowing() {
        return (context != null);
    }

    public void markReady() {
        MiShareLogger.info("ShaderDialogProxy", "ready");
        deferredQueue.ready();
        // Removes any pending delayed readiness post, because readiness has just been signalled.
        ThreadUtils.cancelPosted(readyRunnable);
    }

    public void runWhenReady(Runnable runnable) {
        deferredQueue.runWhenReady(runnable);
    }

    public void show(Context context, int timeout) {
        this.context = context;
        Intent intent = new Intent(context, UiService.class);
        try {
            MiShareLogger.info("ShaderDialogProxy", "show");
            if (!context.bindService(intent, shaderConnection, 1)) {
                MiShareLogger.info("ShaderDialogProxy", "show| meet error");
                // A false result means no connection callback will arrive, so state is reset
                // immediately.
                resetState();
            }
        } catch (Throwable t) {
            MiShareLogger.infoWithThrowable("ShaderDialogProxy", "show| meet error", t);
            resetState();
        }
        // This is still posted after a failed bind; resetState has already cancelled the earlier
        // post, so markReady runs once more when the timeout elapses.
        ThreadUtils.postDelayed(readyRunnable, timeout);
    }
}
