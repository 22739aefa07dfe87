/*
 * Binder interface for an auth service with two calls. auth is one-way: it sends a request Bundle
 * and a callback binder, then returns at once. syncAuth blocks until the service returns a Bundle.
 * Stub is the service side, which checks the interface token and dispatches transaction codes to
 * the implementation; Proxy is the client side and writes the matching parcel layout. _Parcel
 * encodes a nullable Bundle as an int marker followed by its data, and Default is a do-nothing
 * implementation.
 */
package com.xiaomi.xms.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAuthService extends IInterface {

    /**
     * Proxy writes this string as the interface token and Stub checks it, so both ends must use
     * the same value.
     */
    static final String DESCRIPTOR = "com.xiaomi.xms.auth.IAuthService";

    public static final String SERVICE_NAME = "auth";

    void auth(Bundle request, IAuthServiceCallback cb) throws RemoteException;

    Bundle syncAuth(Bundle request) throws RemoteException;

    static class _Parcel
    {
        /**
         * Reads the marker that writeNullable wrote: nonzero means a value follows and is parsed
         * by the creator, 0 means null.
         */
        private static Object readNullable(Parcel p, Parcelable.Creator creator)
        {
            if (p.readInt() != 0) {
                return creator.createFromParcel(p);
            }
            else {
                return null;
            }
        }

        /**
         * A null value writes just the int 0; a Bundle writes 1 followed by its own contents.
         */
        private static void writeNullable(Parcel p, Parcelable val, int flags)
        {
            if (val != null) {
                p.writeInt(1);
                val.writeToParcel(p, flags);
            }
            else {
                p.writeInt(0);
            }
        }

    }

    /**
     * auth ignores its arguments, while syncAuth and asBinder return null.
     */
    static class Default implements IAuthService {

        public void auth(Bundle request, IAuthServiceCallback cb) throws RemoteException
        {
        }

        public Bundle syncAuth(Bundle request) throws RemoteException
        {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IAuthService {

        /**
         * These codes equal FIRST_CALL_TRANSACTION and the next value; Stub and Proxy must use the
         * same numbers.
         */
        static final int TRANSACTION_auth = 1;
        static final int TRANSACTION_syncAuth = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can find it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process binder returns the local object, so calls skip
         * parcelling; any other binder is wrapped in a Proxy.
         */
        public static IAuthService asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IAuthService))
                return (IAuthService) iin;

            return new IAuthService.Stub.Proxy(obj);

        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is enforced only for app codes in the FIRST to LAST call range; system
            // codes such as INTERFACE_TRANSACTION skip the check. enforceInterface throws
            // SecurityException on a mismatch.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                // Reads the nullable Bundle and then the callback binder, the order Proxy.auth
                // writes them in. Nothing goes into reply, because the call is one-way and Proxy
                // passes no reply parcel.
                case TRANSACTION_auth:
                {
                    Bundle request = (Bundle) IAuthService._Parcel.readNullable(data, Bundle.CREATOR);
                    com.xiaomi.xms.auth.IAuthServiceCallback callback;
                    callback = com.xiaomi.xms.auth.IAuthServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.auth(request, callback);
                    return true;
                }

                case TRANSACTION_syncAuth:
                {
                    Bundle request = (Bundle) IAuthService._Parcel.readNullable(data, Bundle.CREATOR);
                    Bundle result = this.syncAuth(request);
                    // The no-exception header must come before the result, because Proxy.syncAuth
                    // calls readException before reading the Bundle.
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value when it is
                    // written.
                    IAuthService._Parcel.writeNullable(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default: {
                    // Binder.onTransact handles every remaining code, including other system
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IAuthService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * FLAG_ONEWAY with a null reply makes transact return without waiting for the service,
             * so exceptions thrown on the service side are not reported back here.
             */
            public void auth(Bundle request, IAuthServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IAuthService._Parcel.writeNullable(_data, request, 0);
                    // writeStrongInterface writes cb's binder, or a null binder when cb is null.
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_auth, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Blocks in transact until the reply arrives; readException rethrows any exception the
             * service reported before the result is read.
             */
            public Bundle syncAuth(Bundle request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IAuthService._Parcel.writeNullable(_data, request, 0);
                    mRemote.transact(Stub.TRANSACTION_syncAuth, _data, _reply, 0);
                    _reply.readException();
                    return (Bundle) IAuthService._Parcel.readNullable(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
