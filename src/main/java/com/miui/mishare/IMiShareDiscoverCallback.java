/*
 * Carries discovery events from the share service to a client over Binder. The Stub is the
 * receiving side: onTransact checks the interface token, unpacks a RemoteDevice or a device id,
 * and calls the client's implementation. The private proxy is the sending side: it writes the same
 * arguments in the same order and sends them without waiting for a reply. asInterface chooses
 * between the local Stub and a new proxy.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Discovery results from the share service to a client: a device found or changed, or a device
 * gone (by id). One-way, so a slow client never holds up discovery.
 */
public interface IMiShareDiscoverCallback extends IInterface {
    /**
     * The descriptor is written as the first item of each call's parcel and checked when the call
     * arrives, so proxy and Stub must use the same string; changing it breaks every peer built
     * with the old one.
     */
    String DESCRIPTOR = "com.miui.mishare.IMiShareDiscoverCallback";

    void onDeviceUpdated(RemoteDevice device) throws RemoteException;

    void onDeviceLost(String deviceId) throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareDiscoverCallback {
        /**
         * Codes 1 and 2 identify the two methods on the wire; the proxy and onTransact must use
         * the same numbers.
         */
        static final int TRANSACTION_onDeviceUpdated = 1;
        static final int TRANSACTION_onDeviceLost = 2;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly when caller and callee share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiShareDiscoverCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test covers a different local object registered under the same
            // descriptor; that object is wrapped in a proxy instead of being cast.
            if (localInterface == null || !(localInterface instanceof IMiShareDiscoverCallback)) {
                return new ProxyDiscoverCallback(iBinder);
            }
            return (IMiShareDiscoverCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Both method codes fall inside this range, so each call has its token checked;
            // enforceInterface throws SecurityException when the token does not match the
            // descriptor.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // Answering this query with the descriptor lets a remote peer learn which
                // interface the binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDeviceUpdated:
                    // An int marker precedes the device: 0 means null and no body follows.
                    onDeviceUpdated(data.readInt() != 0 ? RemoteDevice.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onDeviceLost:
                    // The id is passed on exactly as read, so it is null if the sender wrote null.
                    onDeviceLost(data.readString());
                    return true;
                default:
                    // Other codes go to Binder, which returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyDiscoverCallback implements IMiShareDiscoverCallback {
            private IBinder remote;

            ProxyDiscoverCallback(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                // Returning the wrapped binder rather than the proxy means that passing this
                // callback on in another call sends the original binder.
                return this.remote;
            }

            public void onDeviceUpdated(RemoteDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareDiscoverCallback.DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // No reply parcel is passed, so the sender reads no result and no exception
                    // back from the client.
                    this.remote.transact(TRANSACTION_onDeviceUpdated, data, null, 1);
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws
                    // RemoteException.
                    data.recycle();
                }
            }

            public void onDeviceLost(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareDiscoverCallback.DESCRIPTOR);
                    data.writeString(deviceId);
                    this.remote.transact(TRANSACTION_onDeviceLost, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
