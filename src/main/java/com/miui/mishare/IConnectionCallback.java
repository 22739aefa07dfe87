package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback for one connection's state and incoming files. All calls are one-way, and errors raised
 * by the receiver never reach the sender.
 */
public interface IConnectionCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IConnectionCallback";

    void onAuthorize(String str) throws RemoteException;

    void onConnectionFailure(int i) throws RemoteException;

    void onFileCancelled(String str, int i) throws RemoteException;

    void onFileReceived(Mission mission) throws RemoteException;

    void onStateChanged(int i) throws RemoteException;

    abstract class Stub extends Binder implements IConnectionCallback {
        /**
         * Codes are fixed on the wire. Changing or reusing a number breaks peers built against the
         * current values.
         */
        static final int TRANSACTION_onAuthorize = 2;
        static final int TRANSACTION_onConnectionFailure = 3;
        static final int TRANSACTION_onFileCancelled = 5;
        static final int TRANSACTION_onFileReceived = 4;
        static final int TRANSACTION_onStateChanged = 1;

        public Stub() {
            attachInterface(this, IConnectionCallback.DESCRIPTOR);
        }

        public static IConnectionCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IConnectionCallback.DESCRIPTOR);
            // A binder from this process is returned as the local object with no parceling.
            // Anything else becomes a proxy that marshals each call.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IConnectionCallback)) {
                return new ConnectionCallbackProxy(iBinder);
            }
            return (IConnectionCallback) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The token is checked only for codes 1 to 16777215. A mismatched descriptor makes
            // enforceInterface throw SecurityException before any argument is read.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IConnectionCallback.DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION replies with the descriptor.
            if (i == 1598968902) {
                parcel2.writeString(IConnectionCallback.DESCRIPTOR);
                return true;
            } else if (i == 1) {
                onStateChanged(parcel.readInt());
                return true;
            } else if (i == 2) {
                // readString yields null when the sender wrote null, and the implementation
                // receives it unchanged.
                onAuthorize(parcel.readString());
                return true;
            } else if (i == 3) {
                onConnectionFailure(parcel.readInt());
                return true;
            } else if (i == 4) {
                // Mission is null when the marker int is 0. Implementations must accept a null
                // mission.
                onFileReceived((Mission) ConnectionCallbackParcelHelper.readNullableParcelable(parcel, Mission.CREATOR));
                return true;
            } else if (i != 5) {
                // Codes outside 1 to 5 fall through to Binder's own handling.
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Left-to-right argument evaluation reads the string before the int, matching
                // writeString then writeInt in the proxy.
                onFileCancelled(parcel.readString(), parcel.readInt());
                return true;
            }
        }

        private static class ConnectionCallbackProxy implements IConnectionCallback {
            private IBinder remote;

            ConnectionCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onStateChanged(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    obtain.writeInt(i);
                    // One-way with a null reply, so the state value is delivered at most once and
                    // nothing is returned.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws.
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onAuthorize(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onConnectionFailure(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    obtain.writeInt(i);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onFileReceived(Mission mission) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    ConnectionCallbackParcelHelper.writeNullableParcelable(obtain, mission, 0);
                    this.remote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onFileCancelled(String str, int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeInt(i);
                    this.remote.transact(5, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    abstract class ConnectionCallbackParcelHelper {
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            // Reads the marker written by writeNullableParcelable. Any nonzero value means a body
            // follows; 0 means null and nothing else is consumed.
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
     * No-op implementation. asBinder returns null, so it has no binder identity to send.
     */
    class Default implements IConnectionCallback {
        @Override // com.miui.mishare.IConnectionCallback
        public void onAuthorize(String str) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onConnectionFailure(int i) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onFileCancelled(String str, int i) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onFileReceived(Mission mission) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onStateChanged(int i) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
