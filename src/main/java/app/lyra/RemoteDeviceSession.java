/*
 * Ties one remote device to OneHopShareManager discovery: it reports the device id as its target
 * and starts or stops discovery on the manager from getInstance, passing itself as the listener.
 */
package app.lyra;

import android.content.Context;

import com.miui.mishare.RemoteDevice;

public abstract class RemoteDeviceSession implements OneHopShareManager.DiscoverListener {
    private final Context context;
    private final RemoteDevice device;

    public RemoteDeviceSession(Context context, RemoteDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public String getTargetId() {
        return device.getDeviceId();
    }


    public void startListening() {
        OneHopShareManager.getInstance(context).startDiscover(this, true);
    }

    public void stopListening() {
        // Passes the same instance that startListening registered, so the manager can match the
        // two calls.
        OneHopShareManager.getInstance(context).tryStopDiscover(this);
    }

}
