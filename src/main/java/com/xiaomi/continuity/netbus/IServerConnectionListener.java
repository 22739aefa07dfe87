package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for connection and server-status callbacks. Every proxy call passes FLAG_ONEWAY
 * (the 1 given to transact), so it returns without waiting for the receiver, and no reply or
 * remote exception comes back.
 */
public interface IServerConnectionListener extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.netbus.IServerConnectionListener";

    void onConfirmRequired(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException;

    void onConnectFailed(String str, String str2, String str3, int i, ConnectionUserInfo connectionUserInfo) throws RemoteException;

    void onConnected(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException;

    void onDisconnected(String str, String str2, DisconnectionInfo disconnectionInfo) throws RemoteException;

    void onServerStatusChanged(String str, int i, int i2) throws RemoteException;

    /**
     * Helpers for nullable parcelables. An int marker of 1 comes before the object's own fields; 0
     * stands for null and nothing follows it. Reader and writer must agree on this marker.
     */
    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }

        static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        static void writeTyped(Parcel parcel, Parcelable parcelable, int i) {
            writeTypedObject(parcel, parcelable, i);
        }
    }

    public static abstract class Stub extends Binder implements IServerConnectionListener {
        /**
         * These codes are the wire contract with the other process and don't follow declaration
         * order: onConnected is 2 and onConnectFailed is 3. Changing a code breaks peers built
         * against the old numbering.
         */
        static final int TRANSACTION_onConfirmRequired = 1;
        static final int TRANSACTION_onConnectFailed = 3;
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onDisconnected = 4;
        static final int TRANSACTION_onServerStatusChanged = 5;

        public static class Proxy implements IServerConnectionListener {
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
            public void onConfirmRequired(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException {
                // Write order must match the read order in onTransact for code 1: two strings,
                // then the marked ConnectionInfo.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(str);
                    parcel.writeString(str2);
                    _Parcel.writeTyped(parcel, connectionInfo, 0);
                    this.mRemote.transact(1, parcel, null, 1);
                } finally {
                    // Parcels from obtain() are pooled; recycling in finally returns this one even
                    // when transact throws.
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onConnectFailed(String str, String str2, String str3, int i, ConnectionUserInfo connectionUserInfo) throws RemoteException {
                // Written as three strings, an int, then the marked ConnectionUserInfo; onTransact
                // reads code 3 in the same order.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(str);
                    parcel.writeString(str2);
                    parcel.writeString(str3);
                    parcel.writeInt(i);
                    _Parcel.writeTyped(parcel, connectionUserInfo, 0);
                    this.mRemote.transact(3, parcel, null, 1);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onConnected(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(str);
                    parcel.writeString(str2);
                    _Parcel.writeTyped(parcel, connectionInfo, 0);
                    this.mRemote.transact(2, parcel, null, 1);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onDisconnected(String str, String str2, DisconnectionInfo disconnectionInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(str);
                    parcel.writeString(str2);
                    _Parcel.writeTyped(parcel, disconnectionInfo, 0);
                    this.mRemote.transact(4, parcel, null, 1);
                } finally {
                    parcel.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
            public void onServerStatusChanged(String str, int i, int i2) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(IServerConnectionListener.DESCRIPTOR);
                    parcel.writeString(str);
                    parcel.writeInt(i);
                    parcel.writeInt(i2);
                    // There is no typed object here, so onTransact reads the string and the two
                    // ints directly.
                    this.mRemote.transact(5, parcel, null, 1);
                } finally {
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, IServerConnectionListener.DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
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
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user codes, from FIRST_CALL_TRANSACTION up to LAST_CALL_TRANSACTION (0xFFFFFF),
            // carry the interface token. System codes such as the interface query are not checked.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IServerConnectionListener.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: replies with the descriptor so callers can check which
            // interface this binder implements.
            if (i == 1598968902) {
                parcel2.writeString(IServerConnectionListener.DESCRIPTOR);
                return true;
            }
            if (i == 1) {
                // Java evaluates arguments left to right, so these reads follow the proxy's write
                // order.
                onConfirmRequired(parcel.readString(), parcel.readString(), (ConnectionInfo) _Parcel.readTyped(parcel, ConnectionInfo.CREATOR));
                return true;
            }
            if (i == 2) {
                onConnected(parcel.readString(), parcel.readString(), (ConnectionInfo) _Parcel.readTyped(parcel, ConnectionInfo.CREATOR));
                return true;
            }
            if (i == 3) {
                onConnectFailed(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), (ConnectionUserInfo) _Parcel.readTyped(parcel, ConnectionUserInfo.CREATOR));
                return true;
            }
            if (i == 4) {
                onDisconnected(parcel.readString(), parcel.readString(), (DisconnectionInfo) _Parcel.readTyped(parcel, DisconnectionInfo.CREATOR));
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            if (i != 5) {
                return super.onTransact(i, parcel, parcel2, i2);
            }
            onServerStatusChanged(parcel.readString(), parcel.readInt(), parcel.readInt());
            return true;
        }
    }

    /**
     * No-op implementation. asBinder returns null, so it has no binder to send to another process.
     */
    public static class Default implements IServerConnectionListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConfirmRequired(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConnectFailed(String str, String str2, String str3, int i, ConnectionUserInfo connectionUserInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onConnected(String str, String str2, ConnectionInfo connectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onDisconnected(String str, String str2, DisconnectionInfo disconnectionInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.IServerConnectionListener
        public void onServerStatusChanged(String str, int i, int i2) throws RemoteException {
        }
    }
}
