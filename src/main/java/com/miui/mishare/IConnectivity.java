/*
 * Serves as the Binder entry point of a service for device advertising, discovery, connections and
 * file transfer. A client turns the service's IBinder into an IConnectivity with Stub.asInterface
 * and calls it. Every proxy method sends a one-way transaction with no reply, and results come
 * back later through the callback interfaces passed along as binders. In the service process,
 * Stub.onTransact checks the interface token and reads the arguments in the order the proxy wrote
 * them. It converts each callback binder back into its interface with that interface's own
 * asInterface, then calls the abstract method the service implements. The helper's int-marker
 * encoding lets each config object be null.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IConnectivity extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IConnectivity";

    void acceptConnection(String deviceId, IConnectionCallback iConnectionCallback) throws RemoteException;

    void authorize(String deviceId) throws RemoteException;

    void cancel(String deviceId, String taskId) throws RemoteException;

    void cleanUp() throws RemoteException;

    void connect(String deviceId, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException;

    void disconnect(String deviceId) throws RemoteException;

    void getThumbnail(String deviceId, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException;

    void receiveFile(String deviceId, String taskId, int flags, IFileTransferCallback iFileTransferCallback) throws RemoteException;

    void sendFile(String deviceId, String taskId, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException;

    void startAdvertising(AdvertisingConfig advertisingConfig, IAdvertisingCallback iAdvertisingCallback) throws RemoteException;

    void startDiscovery(DiscoveryConfig discoveryConfig, IDiscoveryCallback iDiscoveryCallback) throws RemoteException;

    void stopAdvertising(IAdvertisingCallback iAdvertisingCallback) throws RemoteException;

    void stopDiscovery(IDiscoveryCallback iDiscoveryCallback) throws RemoteException;

    abstract class Stub extends Binder implements IConnectivity {
        /**
         * Codes come in groups: advertising 1–2, discovery 3–4, connection 5–8, transfer and
         * thumbnail 9–12, and cleanUp 13. Proxy and stub must agree on every value.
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
            attachInterface(this, IConnectivity.DESCRIPTOR);
        }

        /**
         * A null binder gives null. An in-process Stub is returned as itself, so calls skip
         * parceling. Any other binder is wrapped in a ConnectivityProxy.
         */
        public static IConnectivity asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IConnectivity.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IConnectivity)) {
                return new ConnectivityProxy(iBinder);
            }
            return (IConnectivity) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user-call range must carry this interface's token, which
            // enforceInterface checks. System codes skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IConnectivity.DESCRIPTOR);
            }
            // Returns before the switch, so a descriptor query never reaches a service method.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IConnectivity.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_startAdvertising:
                    // The config marker and body come first, then the callback binder. A null
                    // binder gives a null callback, because the callback's asInterface returns
                    // null for it.
                    startAdvertising((AdvertisingConfig) ConnectivityParcelHelper.readNullableParcelable(data, AdvertisingConfig.CREATOR), IAdvertisingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_stopAdvertising:
                    // The callback arrives as a fresh binder reference. When it comes from another
                    // process, asInterface wraps it in a new proxy object each time. An
                    // implementation matching a stop call against an earlier start should
                    // therefore compare asBinder() results, not the wrapper objects.
                    stopAdvertising(IAdvertisingCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startDiscovery:
                    startDiscovery((DiscoveryConfig) ConnectivityParcelHelper.readNullableParcelable(data, DiscoveryConfig.CREATOR), IDiscoveryCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_stopDiscovery:
                    stopDiscovery(IDiscoveryCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_connect:
                    // For example, connect("d1", null, cb) arrives as the token, the string "d1",
                    // the int 0 (so the config is null), then cb's binder. The reads here follow
                    // exactly that order.
                    connect(data.readString(), (ConnectionConfig) ConnectivityParcelHelper.readNullableParcelable(data, ConnectionConfig.CREATOR), IConnectionCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_acceptConnection:
                    // Only a string and a callback follow the token. The callback may be null if
                    // the caller passed null.
                    acceptConnection(data.readString(), IConnectionCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_disconnect:
                    disconnect(data.readString());
                    break;
                case TRANSACTION_authorize:
                    authorize(data.readString());
                    break;
                case TRANSACTION_sendFile:
                    // The callback binder is read before the config marker because the proxy's
                    // sendFile writes them in that order. It follows the method's parameter order,
                    // not the config-before-callback order that connect and the
                    // advertising/discovery calls use.
                    sendFile(data.readString(), data.readString(), IFileTransferCallback.Stub.asInterface(data.readStrongBinder()), (FileTransferConfig) ConnectivityParcelHelper.readNullableParcelable(data, FileTransferConfig.CREATOR));
                    break;
                case TRANSACTION_getThumbnail:
                    getThumbnail(data.readString(), IThumbnailCallback2.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_receiveFile:
                    // The order is two strings, the int flags, then the callback binder. This must
                    // stay the same as the proxy's receiveFile.
                    receiveFile(data.readString(), data.readString(), data.readInt(), IFileTransferCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_cancel:
                    // The device string is read first and the task string second.
                    cancel(data.readString(), data.readString());
                    break;
                case TRANSACTION_cleanUp:
                    cleanUp();
                    break;
                // Codes 14 and above in the user range, and unknown system codes, go to Binder's
                // own handler.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // No branch writes to reply. The proxy sends every call one-way with a null reply, so
            // it expects nothing back.
            return true;
        }

        /**
         * Holds the remote binder and turns each interface call into one transaction. Each method
         * takes a Parcel from the pool and writes the token first, because the stub's
         * enforceInterface expects it at the start. The Parcel is recycled in finally whether or
         * not transact throws.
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
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    ConnectivityParcelHelper.writeNullableParcelable(data, advertisingConfig, 0);
                    // A null callback is written as a null binder. The stub then reads it back and
                    // passes null to startAdvertising.
                    data.writeStrongInterface(iAdvertisingCallback);
                    // FLAG_ONEWAY: the reply parcel is null and the call returns
                    // without waiting for the service.
                    this.remote.transact(TRANSACTION_startAdvertising, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void stopAdvertising(IAdvertisingCallback iAdvertisingCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // The callback binder is the only argument, so the service has just this
                    // binder to tell which advertising request to stop.
                    data.writeStrongInterface(iAdvertisingCallback);
                    this.remote.transact(TRANSACTION_stopAdvertising, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void startDiscovery(DiscoveryConfig discoveryConfig, IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // A null discoveryConfig is written as the single int 0. A non-null one is
                    // written as 1 followed by its own fields.
                    ConnectivityParcelHelper.writeNullableParcelable(data, discoveryConfig, 0);
                    data.writeStrongInterface(iDiscoveryCallback);
                    this.remote.transact(TRANSACTION_startDiscovery, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void stopDiscovery(IDiscoveryCallback iDiscoveryCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // As with stopAdvertising, the only argument is the callback binder.
                    data.writeStrongInterface(iDiscoveryCallback);
                    this.remote.transact(TRANSACTION_stopDiscovery, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void connect(String deviceId, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    // Config goes between the device string and the callback. For example, a null
                    // config makes the parcel token, deviceId, 0, binder.
                    ConnectivityParcelHelper.writeNullableParcelable(data, connectionConfig, 0);
                    data.writeStrongInterface(iConnectionCallback);
                    this.remote.transact(TRANSACTION_connect, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void acceptConnection(String deviceId, IConnectionCallback iConnectionCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    // Device id and callback only, with no config object, unlike connect.
                    data.writeStrongInterface(iConnectionCallback);
                    this.remote.transact(TRANSACTION_acceptConnection, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void disconnect(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // Only the device id is sent.
                    data.writeString(deviceId);
                    this.remote.transact(TRANSACTION_disconnect, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void authorize(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // Only the device id is sent.
                    data.writeString(deviceId);
                    this.remote.transact(TRANSACTION_authorize, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void sendFile(String deviceId, String taskId, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(taskId);
                    // The callback is written before the config to match the stub's read order.
                    data.writeStrongInterface(iFileTransferCallback);
                    ConnectivityParcelHelper.writeNullableParcelable(data, fileTransferConfig, 0);
                    this.remote.transact(TRANSACTION_sendFile, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void getThumbnail(String deviceId, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    // The thumbnail callback's binder follows the device id. Any result can only
                    // arrive through that callback.
                    data.writeStrongInterface(iThumbnailCallback2);
                    this.remote.transact(TRANSACTION_getThumbnail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void receiveFile(String deviceId, String taskId, int flags, IFileTransferCallback iFileTransferCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(taskId);
                    // The flags int goes between the two strings and the callback. Its meaning is
                    // left to the service.
                    data.writeInt(flags);
                    data.writeStrongInterface(iFileTransferCallback);
                    this.remote.transact(TRANSACTION_receiveFile, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void cancel(String deviceId, String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    data.writeString(deviceId);
                    // Both identifiers are strings and may be null.
                    data.writeString(taskId);
                    this.remote.transact(TRANSACTION_cancel, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IConnectivity
            public void cleanUp() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConnectivity.DESCRIPTOR);
                    // Carries only the interface token, with no arguments.
                    this.remote.transact(TRANSACTION_cleanUp, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    abstract class ConnectivityParcelHelper {
        /**
         * Any nonzero marker means present and runs the creator. 0 gives null and leaves the
         * parcel positioned at the next field.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            // The marker 1 comes before the object's own fields and 0 stands in for null. The
            // reader above relies on exactly this layout.
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Every operation does nothing, and asBinder returns null. If one of these is written into a
     * parcel as an interface, the receiving side gets null.
     */
    class Default implements IConnectivity {
        @Override // com.miui.mishare.IConnectivity
        public void acceptConnection(String deviceId, IConnectionCallback iConnectionCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void authorize(String deviceId) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void cancel(String deviceId, String taskId) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void cleanUp() throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void connect(String deviceId, ConnectionConfig connectionConfig, IConnectionCallback iConnectionCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void disconnect(String deviceId) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void getThumbnail(String deviceId, IThumbnailCallback2 iThumbnailCallback2) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void receiveFile(String deviceId, String taskId, int flags, IFileTransferCallback iFileTransferCallback) throws RemoteException {
        }

        @Override // com.miui.mishare.IConnectivity
        public void sendFile(String deviceId, String taskId, IFileTransferCallback iFileTransferCallback, FileTransferConfig fileTransferConfig) throws RemoteException {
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
