package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback the advertising side receives. Every call is one-way, so the caller never learns
 * whether or when the receiver ran it.
 */
public interface IAdvertisingCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IAdvertisingCallback";

    void onAdvertiseFailure(int i) throws RemoteException;

    void onAdvertiseSuccess() throws RemoteException;

    void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) throws RemoteException;

    abstract class Stub extends Binder implements IAdvertisingCallback {
        /**
         * These codes are the wire contract with the peer process. Renumbering one breaks any peer
         * built against the old values. They do not follow declaration order, and need not.
         */
        static final int TRANSACTION_onAdvertiseFailure = 3;
        static final int TRANSACTION_onAdvertiseSuccess = 2;
        static final int TRANSACTION_onDeviceConnecting = 1;

        public Stub() {
            // Registering under the descriptor is what lets asInterface in this same process find
            // and return this object.
            attachInterface(this, IAdvertisingCallback.DESCRIPTOR);
        }

        public static IAdvertisingCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IAdvertisingCallback.DESCRIPTOR);
            // A binder from this process yields the Stub itself, so calls skip parceling. Any
            // other binder is wrapped in a proxy, including one registered under another
            // interface.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IAdvertisingCallback)) {
                return new AdvertisingCallbackProxy(iBinder);
            }
            return (IAdvertisingCallback) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only codes in the call range 1 to 16777215 (FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION) carry an interface token. A token for another descriptor
            // makes enforceInterface throw SecurityException.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IAdvertisingCallback.DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION answers a descriptor query without any token check.
            if (i == 1598968902) {
                parcel2.writeString(IAdvertisingCallback.DESCRIPTOR);
                return true;
            } else if (i != 1) {
                if (i == 2) {
                    onAdvertiseSuccess();
                } else if (i != 3) {
                    return super.onTransact(i, parcel, parcel2, i2);
                } else {
                    onAdvertiseFailure(parcel.readInt());
                }
            } else {
                // Java evaluates arguments left to right, so the device is read before the config.
                // This matches the write order in the proxy.
                onDeviceConnecting((RemoteDevice) AdvertisingCallbackParcelHelper.readNullableParcelable(parcel, RemoteDevice.CREATOR), (ConnectionConfig) AdvertisingCallbackParcelHelper.readNullableParcelable(parcel, ConnectionConfig.CREATOR));
            }
            return true;
        }

        private static class AdvertisingCallbackProxy implements IAdvertisingCallback {
            private IBinder remote;

            AdvertisingCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    AdvertisingCallbackParcelHelper.writeNullableParcelable(obtain, remoteDevice, 0);
                    AdvertisingCallbackParcelHelper.writeNullableParcelable(obtain, connectionConfig, 0);
                    // Flag 1 is FLAG_ONEWAY, so there is no reply parcel. The call returns once
                    // the transaction is queued, and exceptions thrown by the receiver never come
                    // back.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onAdvertiseSuccess() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IAdvertisingCallback
            public void onAdvertiseFailure(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IAdvertisingCallback.DESCRIPTOR);
                    obtain.writeInt(i);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    abstract class AdvertisingCallbackParcelHelper {
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            // Each value is an int marker followed by a body. A null writes only 0. A present
            // value writes 1 followed by its own fields.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int i) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Do-nothing implementation. asBinder returns null, so passing it through writeStrongInterface
     * sends a null binder.
     */
    class Default implements IAdvertisingCallback {
        @Override // com.miui.mishare.IAdvertisingCallback
        public void onAdvertiseFailure(int i) throws RemoteException {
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
