/*
 * Carries connection results from the service back to the client that asked for the connection. A
 * sender holds a Proxy, whose methods write the interface token, then the arguments in a fixed
 * order, and send them under a numbered code. The receiving Stub checks the token, reads the
 * arguments back in the same order and calls its own implementation of the same method.
 * asInterface chooses between the two: the Stub itself in-process, otherwise a Proxy around the
 * remote binder.
 */
package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the connection a client asked for with INetBusService.requestConnection or
 * requestConnectionbyAddress. The client-side counterpart of IServerConnectionListener, without
 * the server status call. Every proxy call is one-way (FLAG_ONEWAY): it returns without waiting
 * for the receiver, and no reply or remote exception comes back.
 */
public interface IClientConnectionListener extends IInterface {
    /**
     * Every proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface. A sender and receiver built with different strings fail that check with a
     * SecurityException.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.netbus.IClientConnectionListener";

    void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo connectionInfo)
            throws RemoteException;

    void onConnected(String deviceId, String serviceId, ConnectionInfo connectionInfo)
            throws RemoteException;

    /**
     * Unlike the other three calls, a failure carries a bare connectionId and errorCode instead of
     * a ConnectionInfo, plus an optional user info.
     */
    void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode,
                         ConnectionUserInfo userInfo) throws RemoteException;

    void onDisconnected(String deviceId, String serviceId, DisconnectionInfo disconnectionInfo)
            throws RemoteException;

    abstract class Stub extends Binder implements IClientConnectionListener {
        /**
         * Wire codes, numbered like IServerConnectionListener's shared calls.
         */
        static final int TRANSACTION_onConfirmRequired = 1;
        /**
         * Proxy and Stub must agree on each code. The first is 1, equal to FIRST_CALL_TRANSACTION,
         * so all four fall in the range whose token onTransact checks.
         */
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onConnectFailed = 3;
        static final int TRANSACTION_onDisconnected = 4;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return the Stub directly for an in-process binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IClientConnectionListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IClientConnectionListener) {
                return (IClientConnectionListener) iIn;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only application call codes carry a token. System codes such as
            // INTERFACE_TRANSACTION are answered without the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Java evaluates arguments left to right, so these reads follow the proxy's write
            // order.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConfirmRequired:
                    onConfirmRequired(data.readString(), data.readString(),
                            data.readTypedObject(ConnectionInfo.CREATOR));
                    return true;
                case TRANSACTION_onConnected:
                    onConnected(data.readString(), data.readString(),
                            data.readTypedObject(ConnectionInfo.CREATOR));
                    return true;
                case TRANSACTION_onConnectFailed:
                    onConnectFailed(data.readString(), data.readString(), data.readString(),
                            data.readInt(), data.readTypedObject(ConnectionUserInfo.CREATOR));
                    return true;
                case TRANSACTION_onDisconnected:
                    onDisconnected(data.readString(), data.readString(),
                            data.readTypedObject(DisconnectionInfo.CREATOR));
                    return true;
                default:
                    // Any code other than the four listed, including unknown ones, is left to
                    // Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IClientConnectionListener {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConfirmRequired(String deviceId, String serviceId,
                                          ConnectionInfo connectionInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first because enforceInterface reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(serviceId);
                    // writeTypedObject writes a presence marker before the object. A null
                    // ConnectionInfo therefore arrives as null through readTypedObject on the Stub
                    // side.
                    data.writeTypedObject(connectionInfo, 0);
                    // The reply parcel is null because a FLAG_ONEWAY transaction produces none. A
                    // RemoteException can still be thrown locally, for example a
                    // DeadObjectException when the receiving process is gone.
                    mRemote.transact(Stub.TRANSACTION_onConfirmRequired, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onConnected(String deviceId, String serviceId,
                                    ConnectionInfo connectionInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(serviceId);
                    data.writeTypedObject(connectionInfo, 0);
                    mRemote.transact(Stub.TRANSACTION_onConnected, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConnectFailed(String deviceId, String serviceId, String connectionId,
                                        int errorCode, ConnectionUserInfo userInfo)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(serviceId);
                    data.writeString(connectionId);
                    // The errorCode sits between connectionId and userInfo, exactly where the
                    // Stub's readInt expects it.
                    data.writeInt(errorCode);
                    data.writeTypedObject(userInfo, 0);
                    mRemote.transact(Stub.TRANSACTION_onConnectFailed, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected(String deviceId, String serviceId,
                                       DisconnectionInfo disconnectionInfo)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeString(serviceId);
                    // A null DisconnectionInfo is sent as a marker and read back as null.
                    data.writeTypedObject(disconnectionInfo, 0);
                    mRemote.transact(Stub.TRANSACTION_onDisconnected, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
