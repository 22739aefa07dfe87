package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Service entry point for advertising, discovery, connections and file transfer. Every method is
 * one-way, so results and failures can only arrive through the callback objects passed in. A
 * caller never sees an exception thrown by the service.
 */
public interface IConnectivity extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IConnectivity";

    void acceptConnection(String str, IConnectionCallback iConnectionCallback) throws RemoteException;

    void authorize(String str) throws RemoteException;

    void cancel(String str, String str2) throws RemoteException;

    void cleanUp() throws RemoteException;

    void connect(String str, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException;

    void disconnect(String str) throws RemoteException;

    void getThumbnail(String str, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException;

    void receiveFile(String str, String str2, int i, IFileTransferCallback iFileTransferCallback) throws RemoteException;

    void sendFile(String str, String str2, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException;

    void startAdvertising(AdvertisingConfig advertisingConfig, IAdvertisingCallback iAdvertisingCallback) throws RemoteException;

    void startDiscovery(DiscoveryConfig discoveryConfig, IDiscoveryCallback iDiscoveryCallback) throws RemoteException;

    void stopAdvertising(IAdvertisingCallback iAdvertisingCallback) throws RemoteException;

    void stopDiscovery(IDiscoveryCallback iDiscoveryCallback) throws RemoteException;

    abstract class Stub extends Binder implements IConnectivity {
        /**
         * Transaction codes are the wire contract. The proxy and onTransact must agree, and
         * renumbering breaks peers built against the existing values.
         */
        static final int TRANSACTION_acceptConnection = 6;
        static final int TRANSACTION_authorize = 8;
        static final int TRANSACTION_cancel = 12;
        static final int TRANSACTION_cleanUp = 13;
        static final int TRANSACTION_connect = 5;
        static final int TRANSACTION_disconnect = 7;
        static final int TRANSACTION_getThumbnail = 10;
        static final int TRANSACTION_receiveFile = 11;
        static final int TRANSACTION_sendFile = 9;
        static final int TRANSACTION_startAdvertising = 1;
        static final int TRANSACTION_startDiscovery = 3;
        static final int TRANSACTION_stopAdvertising = 2;
        static final int TRANSACTION_stopDiscovery = 4;

        public Stub() {
            // Attaching the descriptor lets asInterface return this object directly to callers in
            // the same process.
            attachInterface(this, IConnectivity.DESCRIPTOR);
        }

        public static IConnectivity asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IConnectivity.DESCRIPTOR);
            // A same-process binder yields the implementation itself. Any other binder gets a
            // proxy that parcels each call.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IConnectivity)) {
                return new ConnectivityProxy(iBinder);
            }
            return (IConnectivity) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The interface token is enforced only for call codes 1 to 16777215. A mismatched
            // descriptor throws SecurityException before any argument is read.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IConnectivity.DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION answers a descriptor query.
            if (i == 1598968902) {
                parcel2.writeString(IConnectivity.DESCRIPTOR);
                return true;
            }
            switch (i) {
                case 1:
                    // The nullable config is read before the callback binder, the same order the
                    // proxy writes them.
                    startAdvertising((AdvertisingConfig) ConnectivityParcelHelper.readNullableParcelable(parcel, AdvertisingConfig.CREATOR), IAdvertisingCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 2:
                    // readStrongBinder can give null, and asInterface then returns null, so
                    // callback arguments may be null.
                    stopAdvertising(IAdvertisingCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 3:
                    startDiscovery((DiscoveryConfig) ConnectivityParcelHelper.readNullableParcelable(parcel, DiscoveryConfig.CREATOR), IDiscoveryCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 4:
                    stopDiscovery(IDiscoveryCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 5:
                    // Wire order is id string, then nullable config, then callback binder.
                    connect(parcel.readString(), (ConnectionConfig) ConnectivityParcelHelper.readNullableParcelable(parcel, ConnectionConfig.CREATOR), IConnectionCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 6:
                    acceptConnection(parcel.readString(), IConnectionCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 7:
                    disconnect(parcel.readString());
                    break;
                case 8:
                    authorize(parcel.readString());
                    break;
                case 9:
                    // Here the callback binder precedes the config, unlike startAdvertising and
                    // connect. Reader and writer must keep this order.
                    sendFile(parcel.readString(), parcel.readString(), IFileTransferCallback.Stub.asInterface(parcel.readStrongBinder()), (FileTransferConfig) ConnectivityParcelHelper.readNullableParcelable(parcel, FileTransferConfig.CREATOR));
                    break;
                case 10:
                    getThumbnail(parcel.readString(), IThumbnailCallback2.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 11:
                    // Wire order is two strings, then an int, then the callback binder.
                    receiveFile(parcel.readString(), parcel.readString(), parcel.readInt(), IFileTransferCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 12:
                    cancel(parcel.readString(), parcel.readString());
                    break;
                case 13:
                    cleanUp();
                    break;
                default:
                    // Unknown codes go to Binder's default handling, which does not dispatch to
                    // this interface.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
            return true;
        }

        /**
         * Each method writes the token, then its arguments in exactly the order onTransact reads
         * them. Any reordering on one side alone misreads every later field.
         */
        private static class ConnectivityProxy implements IConnectivity {
            private IBinder remote;

            ConnectivityProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IConnectivity
            public void startAdvertising(AdvertisingConfig advertisingConfig, IAdvertisingCallback iAdvertisingCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    ConnectivityParcelHelper.writeNullableParcelable(obtain, advertisingConfig, 0);
                    // Binder identity of a local callback is preserved across calls. The receiver
                    // can therefore compare this object with the one later passed to
                    // stopAdvertising.
                    obtain.writeStrongInterface(iAdvertisingCallback);
                    // Flag 1 is FLAG_ONEWAY, so the reply parcel is null and the call returns
                    // without waiting for the service.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void stopAdvertising(IAdvertisingCallback iAdvertisingCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeStrongInterface(iAdvertisingCallback);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void startDiscovery(DiscoveryConfig discoveryConfig, IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    ConnectivityParcelHelper.writeNullableParcelable(obtain, discoveryConfig, 0);
                    obtain.writeStrongInterface(iDiscoveryCallback);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void stopDiscovery(IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeStrongInterface(iDiscoveryCallback);
                    this.remote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void connect(String str, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    ConnectivityParcelHelper.writeNullableParcelable(obtain, connectionConfig, 0);
                    obtain.writeStrongInterface(iConnectionCallback);
                    this.remote.transact(5, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void acceptConnection(String str, IConnectionCallback iConnectionCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeStrongInterface(iConnectionCallback);
                    this.remote.transact(6, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void disconnect(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(7, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void authorize(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    this.remote.transact(8, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void sendFile(String str, String str2, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeStrongInterface(iFileTransferCallback);
                    // The config goes after the callback binder, mirroring the reads for code 9.
                    ConnectivityParcelHelper.writeNullableParcelable(obtain, fileTransferConfig, 0);
                    this.remote.transact(9, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void getThumbnail(String str, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeStrongInterface(iThumbnailCallback2);
                    this.remote.transact(10, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void receiveFile(String str, String str2, int i, IFileTransferCallback iFileTransferCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    // The int sits between the second string and the callback, as onTransact reads
                    // it for code 11.
                    obtain.writeInt(i);
                    obtain.writeStrongInterface(iFileTransferCallback);
                    this.remote.transact(11, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void cancel(String str, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    this.remote.transact(12, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void cleanUp() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // Only the token is sent. cleanUp carries no arguments.
                    this.remote.transact(13, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    abstract class ConnectivityParcelHelper {
        /**
         * An int marker precedes each value. 0 means null and no body follows; any other value
         * means the creator reads a body.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int i) {
            if (parcelable != null) {
                // Writes marker 1 before the body. For example, a non-null config costs one int
                // plus its own fields, while null costs a single int 0.
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * No-op implementation. Every call does nothing, and asBinder returns null, so it has no
     * binder to pass to another process.
     */
    class Default implements IConnectivity {
        @Override // com.miui.mishare.IConnectivity
        public void acceptConnection(String str, IConnectionCallback iConnectionCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void authorize(String str) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void cancel(String str, String str2) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void cleanUp() throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void connect(String str, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void disconnect(String str) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void getThumbnail(String str, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void receiveFile(String str, String str2, int i, IFileTransferCallback iFileTransferCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void sendFile(String str, String str2, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void startAdvertising(AdvertisingConfig advertisingConfig, IAdvertisingCallback iAdvertisingCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void startDiscovery(DiscoveryConfig discoveryConfig, IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void stopAdvertising(IAdvertisingCallback iAdvertisingCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void stopDiscovery(IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
