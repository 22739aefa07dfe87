/*
 * Defines a one-way binder callback channel through which connection events and server status
 * changes reach a listener, possibly in another process. A sender gets an implementation from
 * Stub.asInterface. A Proxy writes the interface token, the arguments in a fixed order and a
 * transaction code into a Parcel. Stub.onTransact in the receiving process reads them back in the
 * same order and calls the matching abstract method. The _Parcel helpers put a presence int before
 * each nullable Parcelable so that null can cross the boundary, and Default gives empty
 * implementations.
 */
package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for connection and server-status callbacks. Every proxy call passes FLAG_ONEWAY,
 * so it returns without waiting for the receiver, and no reply or remote exception comes back.
 */
public interface IServerConnectionListener extends IInterface {
    /**
     * Every Proxy call writes this as the interface token, and onTransact checks it with
     * enforceInterface, so both ends must use the identical string or each call is rejected.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.netbus.IServerConnectionListener";

    void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException;

    void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode, ConnectionUserInfo connectionUserInfo) throws RemoteException;

    void onConnected(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException;

    void onDisconnected(String deviceId, String serviceId, DisconnectionInfo disconnectionInfo) throws RemoteException;

    void onServerStatusChanged(String serviceId, int mediumType, int status) throws RemoteException;

    /**
     * Encodes a nullable Parcelable as a presence int followed by its fields; reader and writer
     * must be used as a pair, because the int shifts every later read.
     */
    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // A zero flag means null was written, and nothing more is consumed for this value.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int flags) {
            if (t != null) {
                // Writes 1 and then the object's fields; a null argument, such as a missing
                // connectionInfo, produces a single 0 and no fields.
                parcel.writeInt(1);
                t.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }

        /**
         * Raw-typed wrappers: callers cast the result to the Parcelable class whose CREATOR they
         * passed.
         */
        static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        static void writeTyped(Parcel parcel, Parcelable parcelable, int flags) {
            writeTypedObject(parcel, parcelable, flags);
        }
    }

    public static abstract class Stub extends Binder implements IServerConnectionListener {
        /**
         * Transaction codes are the wire contract between the two ends. onConnected is 2 and
         * onConnectFailed is 3, so they do not follow declaration order, and renumbering breaks
         * any peer built with the old values. All five lie between FIRST_CALL_TRANSACTION (1) and
         * LAST_CALL_TRANSACTION, so onTransact checks the token for each.
         */
        static final int TRANSACTION_onConfirmRequired = 1;
        static final int TRANSACTION_onConnectFailed = 3;
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onDisconnected = 4;
        static final int TRANSACTION_onServerStatusChanged = 5;

        public static class Proxy implements IServerConnectionListener {
            /**
             * Binder of the receiving side; asBinder hands it back so the same remote object can
             * be passed on or compared.
             */
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IServerConnectionListener.DESCRIPTOR;
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException {
                // The parcel comes from the pool and is recycled in finally, so it goes back even
                // when transact throws.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(deviceId);
                    parcel.writeString(serviceId);
                    _Parcel.writeTyped(parcel, connectionInfo, 0);
                    // No reply parcel is passed, because a one-way call returns before the
                    // receiver runs and carries nothing back.
                    this.mRemote.transact(TRANSACTION_onConfirmRequired, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode, ConnectionUserInfo connectionUserInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(deviceId);
                    parcel.writeString(serviceId);
                    // Field order here is deviceId, serviceId, connectionId, errorCode, then the
                    // user info. The Stub reads in exactly this order, so reordering either side
                    // corrupts every argument after the change.
                    parcel.writeString(connectionId);
                    parcel.writeInt(errorCode);
                    _Parcel.writeTyped(parcel, connectionUserInfo, 0);
                    this.mRemote.transact(TRANSACTION_onConnectFailed, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onConnected(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(deviceId);
                    parcel.writeString(serviceId);
                    _Parcel.writeTyped(parcel, connectionInfo, 0);
                    this.mRemote.transact(TRANSACTION_onConnected, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onDisconnected(String deviceId, String serviceId, DisconnectionInfo disconnectionInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(deviceId);
                    parcel.writeString(serviceId);
                    _Parcel.writeTyped(parcel, disconnectionInfo, 0);
                    this.mRemote.transact(TRANSACTION_onDisconnected, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onServerStatusChanged(String serviceId, int mediumType, int status) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    // Only plain strings and ints are written here, so no presence flag is
                    // involved.
                    parcel.writeString(serviceId);
                    parcel.writeInt(mediumType);
                    parcel.writeInt(status);
                    this.mRemote.transact(TRANSACTION_onServerStatusChanged, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it when
            // the binder is used inside the same process.
            attachInterface(this, IServerConnectionListener.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the object lives in this process and implements the
         * interface, it is returned itself and calls skip parceling; otherwise the result is a
         * Proxy that sends transactions to the binder.
         */
        public static IServerConnectionListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IServerConnectionListener.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IServerConnectionListener)) {
                return new Proxy(iBinder);
            }
            return (IServerConnectionListener) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check runs before dispatch for application codes; INTERFACE_TRANSACTION
            // lies outside this range and skips it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IServerConnectionListener.DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                // Answers a descriptor query by writing the descriptor into reply.
                reply.writeString(IServerConnectionListener.DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onConfirmRequired) {
                // Java evaluates arguments left to right, so the reads run in the order the Proxy
                // wrote deviceId, serviceId and the connection info.
                onConfirmRequired(data.readString(), data.readString(), (ConnectionInfo) _Parcel.readTyped(data, ConnectionInfo.CREATOR));
                return true;
            }
            if (code == TRANSACTION_onConnected) {
                onConnected(data.readString(), data.readString(), (ConnectionInfo) _Parcel.readTyped(data, ConnectionInfo.CREATOR));
                return true;
            }
            if (code == TRANSACTION_onConnectFailed) {
                onConnectFailed(data.readString(), data.readString(), data.readString(), data.readInt(), (ConnectionUserInfo) _Parcel.readTyped(data, ConnectionUserInfo.CREATOR));
                return true;
            }
            if (code == TRANSACTION_onDisconnected) {
                onDisconnected(data.readString(), data.readString(), (DisconnectionInfo) _Parcel.readTyped(data, DisconnectionInfo.CREATOR));
                return true;
            }
            // Codes other than the five fall through to Binder.onTransact, which handles system
            // codes and returns false for the rest.
            if (code != TRANSACTION_onServerStatusChanged) {
                return super.onTransact(code, data, reply, flags);
            }
            onServerStatusChanged(data.readString(), data.readInt(), data.readInt());
            return true;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to hand to another
     * process.
     */
    public static class Default implements IServerConnectionListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode, ConnectionUserInfo connectionUserInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConnected(String deviceId, String serviceId, ConnectionInfo connectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onDisconnected(String deviceId, String serviceId, DisconnectionInfo disconnectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onServerStatusChanged(String serviceId, int mediumType, int status) throws RemoteException {
        }
    }
}
