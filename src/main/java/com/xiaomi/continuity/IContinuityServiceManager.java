/*
 * Binder interface with two calls, getService and isDeclared, written out by hand in AIDL style.
 * Stub is the server side: onTransact checks the interface token, reads the string argument, calls
 * the implementation and writes the status and result. Proxy is the client side and uses the same
 * layout: it writes the token and the string, then reads the status and the result. asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps it in a
 * Proxy. Default answers null or false.
 */
package com.xiaomi.continuity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IContinuityServiceManager extends android.os.IInterface {
    IBinder getService(String serviceName) throws RemoteException;

    boolean isDeclared(String serviceType) throws RemoteException;

    abstract class Stub extends Binder implements IContinuityServiceManager {

        /**
         * These codes must match the ones Proxy passes to transact. Code 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getService = 1;
        static final int TRANSACTION_isDeclared = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IContinuityServiceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // In the service's own process, this returns the object attached by the Stub
            // constructor, so calls skip marshalling.
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof IContinuityServiceManager)) {
                return (IContinuityServiceManager) iIn;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1 to 0xFFFFFF is the range from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION.
            // System codes such as INTERFACE_TRANSACTION fall outside it and carry no interface
            // token.
            if ((code >= 0x01 && code <= 0xFFFFFF)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getService: {
                    String serviceType = data.readString();
                    IBinder result = this.getService(serviceType);
                    reply.writeNoException();
                    // A null binder from the implementation is written as null, and the Proxy then
                    // reads null.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_isDeclared: {
                    String serviceType = data.readString();
                    boolean result = this.isDeclared(serviceType);
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false. Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IContinuityServiceManager {
            private IBinder mRemote;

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
            public IBinder getService(String serviceType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    // The token must come first because Stub.onTransact enforces it before reading
                    // the argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceType);
                    mRemote.transact(Stub.TRANSACTION_getService, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side reported in place of
                    // writeNoException.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isDeclared(String serviceType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceType);
                    mRemote.transact(Stub.TRANSACTION_isDeclared, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Both sides must use the same descriptor: the stub attaches it, and the token check compares
     * against it.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.IContinuityServiceManager";

    class Default implements IContinuityServiceManager {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public IBinder getService(String serviceType) throws RemoteException {
            return null;
        }

        @Override
        public boolean isDeclared(String serviceType) throws RemoteException {
            return false;
        }
    }
}
