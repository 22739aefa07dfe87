/*
 * Client side of a granted service handle. asInterface turns the binder returned by
 * IXmsCore.getXmsService into a Proxy, and each Proxy call sends one transaction code after the
 * DESCRIPTOR token. bind and unbind share a helper that sends no arguments and waits for the
 * reply. trackEvent is sent without waiting, and handleMethodException sends an optional bundle
 * and reads back a boolean. The Stub only registers itself under DESCRIPTOR, so asInterface in the
 * same process returns the local object.
 */
package com.xiaomi.xms.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Handle of one service granted by the service framework. bind starts the connection (its state
 * then arrives on the IXmsServiceCallback given when the handle was requested), unbind ends it.
 * Calls on the connected interface are reported back through trackEvent, and a failed call is
 * offered to handleMethodException, which says whether the service took care of it.
 */
public interface IXmsService extends IInterface {
    /**
     * Token at the head of every call parcel, matched by the service against its own copy.
     */
    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsService";

    void bind() throws RemoteException;

    void unbind() throws RemoteException;

    void trackEvent(Map params) throws RemoteException;

    boolean handleMethodException(Bundle exception) throws RemoteException;

    public static abstract class Stub extends Binder implements IXmsService {
        /**
         * Codes follow the declaration order. bind is FIRST_CALL_TRANSACTION itself and
         * handleMethodException is FIRST_CALL_TRANSACTION + 3; the service must number its methods
         * the same way.
         */
        static final int TRANSACTION_bind = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unbind = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_trackEvent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_handleMethodException = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXmsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process handle is returned as itself, so its calls run directly without
            // parcels.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IXmsService) {
                return (IXmsService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IXmsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Shared by bind and unbind: a two-way call carrying only the token, so the caller
             * blocks until the service returns and sees any exception the service wrote into the
             * reply.
             */
            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(code, data, reply, 0);
                    // Without readException, a failure the service reported for bind or unbind
                    // would look like success.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bind() throws RemoteException {
                call(TRANSACTION_bind);
            }

            @Override
            public void unbind() throws RemoteException {
                call(TRANSACTION_unbind);
            }

            /**
             * One-way: tracking never waits for the service.
             */
            @Override
            public void trackEvent(Map params) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Keys and values go through Parcel's generic value writer, so unsupported
                    // types throw here, on the caller's thread.
                    data.writeMap(params);
                    this.remote.transact(TRANSACTION_trackEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean handleMethodException(Bundle exception) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 1 then the bundle, or 0 for null, matching the layout the service reads
                    // back.
                    if (exception != null) {
                        data.writeInt(1);
                        exception.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_handleMethodException, data, reply, 0);
                    reply.readException();
                    // The service answers with an int; any nonzero value is read as true, meaning
                    // it handled the exception.
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
