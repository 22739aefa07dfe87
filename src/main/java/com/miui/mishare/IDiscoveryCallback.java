/*
 * Defines a callback contract for device discovery events and the Binder code that carries it
 * between processes. A receiver subclasses Stub, whose onTransact reads each incoming parcel and
 * calls onDeviceChanged, onDeviceLost or onDiscoverFailure. A sender gets an IDiscoveryCallback
 * from Stub.asInterface. That returns the local object when it lives in the same process, and
 * otherwise a proxy that writes the same fields in the same order and sends them one-way.
 * ParcelHelper frames the possibly-null RemoteDevice so both sides agree on the layout.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDiscoveryCallback extends IInterface {
    public static final String DESCRIPTOR = "com.miui.mishare.IDiscoveryCallback";

    @Override // android.os.IInterface
    IBinder asBinder();

    void onDeviceChanged(RemoteDevice remoteDevice) throws RemoteException;

    void onDeviceLost(String id) throws RemoteException;

    void onDiscoverFailure(int errorCode) throws RemoteException;

    /**
     * No-op implementation in which every callback is ignored; asBinder returns null, so an
     * instance has no binder to pass to another process.
     */
    public static class Default implements IDiscoveryCallback {
        @Override // com.miui.mishare.IDiscoveryCallback
        public void onDeviceChanged(RemoteDevice remoteDevice) throws RemoteException {
        }

        @Override // com.miui.mishare.IDiscoveryCallback
        public void onDeviceLost(String id) throws RemoteException {
        }

        @Override // com.miui.mishare.IDiscoveryCallback
        public void onDiscoverFailure(int errorCode) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class ParcelHelper {
        /**
         * Reads the int marker written by writeNullableParcelable. Any nonzero value means a
         * RemoteDevice follows, while zero yields null without reading further.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 followed by the object, or only 0 for null, so the reader knows whether object
         * data follows the marker.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable val, int flags) {
            if (val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    public static abstract class Stub extends Binder implements IDiscoveryCallback {
        /**
         * These codes are shared by onTransact and the proxy; a code must match on both sides or a
         * call reaches the wrong method.
         */
        static final int TRANSACTION_onDeviceChanged = 1;
        static final int TRANSACTION_onDeviceLost = 2;
        static final int TRANSACTION_onDiscoverFailure = 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy for callers in the same process.
            attachInterface(this, IDiscoveryCallback.DESCRIPTOR);
        }

        public static IDiscoveryCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IDiscoveryCallback.DESCRIPTOR);
            // A missing local interface means the binder belongs to another process, so calls are
            // wrapped in a proxy that marshals them.
            if (iin == null || !(iin instanceof IDiscoveryCallback)) {
                return new DiscoveryCallbackProxy(obj);
            }
            return (IDiscoveryCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are Binder's FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION range and must begin with the proxy's interface token.
            // enforceInterface checks and consumes that token, so the argument reads below start
            // at the right offset.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IDiscoveryCallback.DESCRIPTOR);
            }
            // 1598968902 is Binder.INTERFACE_TRANSACTION, a descriptor query that is answered by
            // writing the descriptor into the reply.
            if (code == 1598968902) {
                reply.writeString(IDiscoveryCallback.DESCRIPTOR);
                return true;
            } else if (code == 1) {
                onDeviceChanged((RemoteDevice) ParcelHelper.readNullableParcelable(data, RemoteDevice.CREATOR));
                return true;
            } else if (code == 2) {
                onDeviceLost(data.readString());
                return true;
            } else if (code != 3) {
                return super.onTransact(code, data, reply, flags);
            } else {
                onDiscoverFailure(data.readInt());
                return true;
            }
        }

        private static class DiscoveryCallbackProxy implements IDiscoveryCallback {
            /**
             * Binder of the remote Stub; every call is forwarded to it.
             */
            private IBinder remote;

            DiscoveryCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IDiscoveryCallback
            public void onDeviceChanged(RemoteDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDiscoveryCallback.DESCRIPTOR);
                    ParcelHelper.writeNullableParcelable(data, device, 0);
                    // Flag 1 is IBinder.FLAG_ONEWAY and no reply parcel is passed, so the call
                    // returns without waiting for the receiver, and exceptions thrown there are
                    // not reported back.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    // The parcel comes from a pool, so it is recycled in finally even when
                    // transact throws.
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IDiscoveryCallback
            public void onDeviceLost(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDiscoveryCallback.DESCRIPTOR);
                    data.writeString(id);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IDiscoveryCallback
            public void onDiscoverFailure(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDiscoveryCallback.DESCRIPTOR);
                    data.writeInt(errorCode);
                    this.remote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
