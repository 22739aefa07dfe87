/*
 * Forwards each received broadcast to a MiShareView that is held only through a weak reference, so
 * the receiver does not keep the view alive.
 */
package com.miui.mishare.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class ViewBroadcastReceiver extends BroadcastReceiver {
    private final WeakReference viewRef;
    public ViewBroadcastReceiver(MiShareView view) {
        viewRef = new WeakReference(view);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MiShareView view = (MiShareView) viewRef.get();
        // Broadcasts are dropped once the view has been collected or when no intent arrives.
        if (view == null || intent == null) return;
        view.handleBroadcast(intent);
    }
}
