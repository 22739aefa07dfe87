/*
 * Carries three advertising events between processes over Binder. Stub.asInterface hands a caller
 * either the local Stub or a proxy; each proxy method writes the interface token and its arguments
 * into a Parcel and sends them under a fixed transaction code. In the receiving process,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * matching abstract method on the concrete subclass. Nullable parcelable arguments use the
 * helper's int-marker encoding on both sides, and Default supplies do-nothing methods.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAdvertisingCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IAdvertisingCallback";

    void onAdvertiseFailure(int errorCode) throws RemoteException;

    void onAdvertiseSuccess() throws RemoteException;

    void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) throws RemoteException;

    abstract class Stub extends Binder implements IAdvertisingCallback {
        /**
         * These codes link each proxy method to its branch in onTransact. Both sides must use the
         * same values, or a call would run the wrong method.
         */
        static final int TRANSACTION_onAdvertiseFailure = 3;
        static final int TRANSACTION_onAdvertiseSuccess = 2;
        static final int TRANSACTION_onDeviceConnecting = 1;

        public Stub() {
            attachInterface(this, IAdvertisingCallback.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is already this type, meaning
         * it lives in this process, is returned directly, so calls skip parceling. Any other
         * binder is wrapped in a new proxy.
         */
        public static IAdvertisingCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(IAdvertisingCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof IAdvertisingCallback)) {
                return new AdvertisingCallbackProxy(binder);
            }
            return (IAdvertisingCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the span Binder reserves for user calls
            // (FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION). Only parcels in that span must
            // start with this interface's token, and enforceInterface rejects one that carries a
            // different token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IAdvertisingCallback.DESCRIPTOR);
            }
            // 1598968902 is Binder's INTERFACE_TRANSACTION, a descriptor query that is answered by
            // writing the descriptor into the reply.
            if (code == 1598968902) {
                reply.writeString(IAdvertisingCallback.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                if (code == 2) {
                    onAdvertiseSuccess();
                } else if (code != 3) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    onAdvertiseFailure(data.readInt());
                }
            } else {
                // Reads the device first and the config second, the order the proxy writes them
                // in. Each one is preceded by a presence int, so either argument can arrive as
                // null.
                onDeviceConnecting((RemoteDevice) AdvertisingCallbackParcelHelper.readNullableParcelable(data, RemoteDevice.CREATOR), (ConnectionConfig) AdvertisingCallbackParcelHelper.readNullableParcelable(data, ConnectionConfig.CREATOR));
            }
            return true;
        }

        /**
         * Every call passes flag 1, which is IBinder.FLAG_ONEWAY, and a null reply, so nothing is
         * read back. The finally block recycles the Parcel even when transact throws.
         */
        private static class AdvertisingCallbackProxy implements IAdvertisingCallback {
            private IBinder remote;

            AdvertisingCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    AdvertisingCallbackParcelHelper.writeNullableParcelable(data, remoteDevice, 0);
                    AdvertisingCallbackParcelHelper.writeNullableParcelable(data, connectionConfig, 0);
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onAdvertiseSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onAdvertiseFailure(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    data.writeInt(errorCode);
                    this.remote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    abstract class AdvertisingCallbackParcelHelper {
        /**
         * A nonzero marker means an object follows, and the creator rebuilds it. A 0 marker
         * returns null and reads nothing more. For example, a null argument is written as the
         * single int 0, and reading it gives null with the next field still unread.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Do-nothing implementation whose asBinder returns null. If one is passed to a proxy as a
     * callback, a null binder is written and the receiving side gets null.
     */
    class Default implements IAdvertisingCallback {
        @Override // com.miui.mishare.IAdvertisingCallback
        public void onAdvertiseFailure(int errorCode) throws RemoteException {
        }

        @Override // com.miui.mishare.IAdvertisingCallback
        public void onAdvertiseSuccess() throws RemoteException {
        }

        @Override // com.miui.mishare.IAdvertisingCallback
        public void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
