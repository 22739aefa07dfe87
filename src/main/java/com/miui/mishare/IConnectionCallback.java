/*
 * Carries connection events (state changes, authorization requests, failures, received files and
 * cancelled files) between processes over Binder. A sender gets a proxy from Stub.asInterface and
 * calls it, and each call becomes a one-way transaction holding the interface token and the
 * arguments in a fixed order. In the receiving process, Stub.onTransact checks the token, reads
 * the fields back in that same order and calls the abstract method that the concrete subclass
 * implements. A Mission travels with an int presence marker from the helper, so null survives the
 * trip. Default is a do-nothing fallback.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IConnectionCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IConnectionCallback";

    void onAuthorize(String deviceId) throws RemoteException;

    void onConnectionFailure(int error) throws RemoteException;

    void onFileCancelled(String taskId, int code) throws RemoteException;

    void onFileReceived(Mission mission) throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements IConnectionCallback {
        /**
         * Proxy and stub share these codes. Changing one value on only one side would send calls
         * to the wrong method, or to Binder's fallback handler.
         */
        static final int TRANSACTION_onAuthorize = 2;
        static final int TRANSACTION_onConnectionFailure = 3;
        static final int TRANSACTION_onFileCancelled = 5;
        static final int TRANSACTION_onFileReceived = 4;
        static final int TRANSACTION_onStateChanged = 1;

        public Stub() {
            attachInterface(this, IConnectionCallback.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process returns its own Stub, so calls skip
         * parceling. Any other binder gets a new proxy.
         */
        public static IConnectionCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IConnectionCallback.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IConnectionCallback)) {
                return new ConnectionCallbackProxy(iBinder);
            }
            return (IConnectionCallback) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-call codes must carry this interface's token. System codes such as
            // INTERFACE_TRANSACTION arrive without it, so checking every code would reject them.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IConnectionCallback.DESCRIPTOR);
            }
            // A descriptor query writes the descriptor into the reply and runs no callback.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IConnectionCallback.DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_onStateChanged) {
                onStateChanged(data.readInt());
                return true;
            } else if (code == TRANSACTION_onAuthorize) {
                // readString can return null when the proxy was given a null deviceId, so
                // implementations receive null as it was sent.
                onAuthorize(data.readString());
                return true;
            } else if (code == TRANSACTION_onConnectionFailure) {
                onConnectionFailure(data.readInt());
                return true;
            } else if (code == TRANSACTION_onFileReceived) {
                // A leading 0 marker gives null here instead of calling Mission.CREATOR.
                onFileReceived((Mission) ConnectionCallbackParcelHelper.readNullableParcelable(data, Mission.CREATOR));
                return true;
            } else if (code != TRANSACTION_onFileCancelled) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // taskId is read before code because the proxy writes them in that order. Swapping
                // one side would make a string read consume int data.
                onFileCancelled(data.readString(), data.readInt());
                return true;
            }
        }

        /**
         * Each method sends with FLAG_ONEWAY and a null reply, so it does not wait for the
         * receiver to finish. The Parcel is recycled in finally whether or not transact throws.
         */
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
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    data.writeInt(state);
                    this.remote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onAuthorize(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    data.writeString(deviceId);
                    this.remote.transact(TRANSACTION_onAuthorize, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onConnectionFailure(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    data.writeInt(error);
                    this.remote.transact(TRANSACTION_onConnectionFailure, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onFileReceived(Mission mission) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    // A null mission is written as the single int 0. Otherwise the marker 1 is
                    // followed by the mission's own fields.
                    ConnectionCallbackParcelHelper.writeNullableParcelable(data, mission, 0);
                    this.remote.transact(TRANSACTION_onFileReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectionCallback
            public void onFileCancelled(String taskId, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectionCallback.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(code);
                    // Two fields follow the token, the string and then the int, and onTransact
                    // reads them back in that order.
                    this.remote.transact(TRANSACTION_onFileCancelled, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    abstract class ConnectionCallbackParcelHelper {
        /**
         * The marker is tested only against 0, so any nonzero value counts as present. The writer
         * below always uses 1 or 0.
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
     * Every callback does nothing, and asBinder returns null. When a proxy is given one of these,
     * it writes a null binder, so the remote side receives a null callback.
     */
    class Default implements IConnectionCallback {
        @Override // com.miui.mishare.IConnectionCallback
        public void onAuthorize(String deviceId) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onConnectionFailure(int error) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onFileCancelled(String taskId, int code) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onFileReceived(Mission mission) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectionCallback
        public void onStateChanged(int state) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
