/*
 * Keeps a one-hop send callback registered with the client only while four flags agree: service
 * bound, visible, not in a multi-window or small window, and files selected. Each event method
 * changes its atomic flag only on a real transition and then calls updateRegistration, which
 * registers or unregisters at most once per change. initWindowState sets the window flag before
 * binding, and applySavedTaskId hands a stored task id to one device, then clears it.
 */
package com.miui.mishare.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miui.mishare.IOneHopSendCallback;

import app.connectivity.MiShareClient;
import app.device.DiscoveredDevice;
import app.mishare.util.WindowUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage the registration and unregistration of OneHopSendCallback.
 */
public class OneHopManager {
    private static final String TAG = "OneHopManager";

    private final Context context;
    private final MiShareClient serviceManager;
    private final IOneHopSendCallback.Stub sendCallback;

    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final AtomicBoolean serviceBound = new AtomicBoolean(false);
    /**
     * Visibility and file selection start true, so a bound service in a normal window registers
     * with no further events.
     */
    private final AtomicBoolean visible = new AtomicBoolean(true);
    private final AtomicBoolean specialWindow = new AtomicBoolean(false);
    private final AtomicBoolean hasSelectedFiles = new AtomicBoolean(true);
    private String savedTaskId;

    public OneHopManager(Context context, MiShareClient serviceManager, MiShareView view) {
        this.context = context;
        this.serviceManager = serviceManager;
        this.sendCallback = new MiShareCallback.MiShareOneHopSendCallback(view);
    }

    /**
     * Update the state to registered or unregistered.
     */
    private void updateRegistration() {
        Log.i(TAG, "mIsServiceBound: " + serviceBound.get()
                + " mVisibility: " + visible.get()
                + " mIsSpecialWindow: " + specialWindow.get()
                + " mHasSelectedFiles: " + hasSelectedFiles.get()
                + " mIsRegistered: " + registered.get());
        // All four must hold, for example bound, visible, not special and files selected; any
        // single false flag makes this false.
        boolean conditions = serviceBound.get() && visible.get() && !specialWindow.get()
                && hasSelectedFiles.get();
        // The compareAndSet pairs make registration follow transitions only, so repeated calls
        // with unchanged conditions never register or unregister twice.
        if (conditions && registered.compareAndSet(false, true)) {
            serviceManager.registerOneHopSendCallback(sendCallback);
        } else if (!conditions && registered.compareAndSet(true, false)) {
            serviceManager.unregisterOneHopSendCallback(sendCallback);
        }
    }

    protected void applySavedTaskId(DiscoveredDevice device) {
        if (!TextUtils.isEmpty(savedTaskId)) {
            Log.i(TAG, "update one hop taskId to saved taskId: " + savedTaskId);
            device.taskId = savedTaskId;
            // Clearing to empty makes the saved id single-use; a later call only logs a warning
            // and leaves the device's taskId as it was.
            savedTaskId = "";
        } else {
            Log.w(TAG, "ready to update taskId, but saved taskId is null!");
        }
    }

    /**
     * Initialize the special window state before the service is bound.
     */
    protected void initWindowState() {
        boolean isSpecialWindow = WindowUtils.isInMultiWindowOrSmall(context);
        specialWindow.set(isSpecialWindow);
        Log.i(TAG, "start bind service, init windows state: " + isSpecialWindow);
    }

    /**
     * Called when MiShare Service bound
     */
    protected void onServiceBound() {
        // A repeated bind notification fails this swap and skips the update.
        if (serviceBound.compareAndSet(false, true)) {
            updateRegistration();
        }
    }

    /**
     * Called when MiShare Service unbound.
     */
    protected void onServiceUnbound() {
        if (serviceBound.compareAndSet(true, false)) {
            updateRegistration();
        }
    }

    /**
     * Called when visibility has changed to {@code newVisibility}.
     */
    protected void onVisibilityChanged(boolean newVisibility) {
        Log.i(TAG, "onVisibilityChanged new: " + newVisibility + " old: " + visible.get());
        // The swap succeeds only when the stored value differs from newVisibility, so reporting
        // the same visibility again does nothing.
        if (visible.compareAndSet(!newVisibility, newVisibility)) {
            updateRegistration();
        }
    }
}
