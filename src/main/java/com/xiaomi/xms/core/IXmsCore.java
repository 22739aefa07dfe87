/*
 * Client side of the core service's binder interface. asInterface wraps the core's binder in a
 * Proxy, and each Proxy method writes its arguments after the DESCRIPTOR token and sends its own
 * transaction code. getXmsService and releaseXmsService wait for a reply and rethrow any exception
 * the service wrote into it, while trackEvent is sent one-way. The binder returned by
 * getXmsService is wrapped by IXmsService.Stub.asInterface, so the caller gets an IXmsService, or
 * null when the service sent no binder.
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
 * The core service of the service framework: it grants service handles (getXmsService, whose
 * arguments name the service, the calling package and the expected interface), takes them back
 * and records usage events.
 */
public interface IXmsCore extends IInterface {
    /**
     * Token at the head of every call parcel; the service checks it against its own copy.
     */
    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsCore";

    IXmsService getXmsService(Bundle arguments, IXmsServiceCallback callback) throws RemoteException;

    void releaseXmsService(IXmsService service) throws RemoteException;

    void trackEvent(String serviceName, String packageName, Map params) throws RemoteException;

    public static abstract class Stub extends Binder implements IXmsCore {
        /**
         * Codes follow the method order: getXmsService, then releaseXmsService, then trackEvent.
         * If client and service disagree on this order, the wrong method runs.
         */
        static final int TRANSACTION_getXmsService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_releaseXmsService = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_trackEvent = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXmsCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the Stub object itself is returned and calls skip parceling;
            // otherwise a Proxy forwards them.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IXmsCore) {
                return (IXmsCore) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IXmsCore {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IXmsService getXmsService(Bundle arguments, IXmsServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 1 followed by the bundle, or 0 for null, is the layout the receiving
                    // side reads back.
                    if (arguments != null) {
                        data.writeInt(1);
                        arguments.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The callback travels as its binder so the core can push state updates back
                    // into this process; a null callback writes a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_getXmsService, data, reply, 0);
                    // Rethrows an exception the service reported before the returned binder is
                    // read.
                    reply.readException();
                    return IXmsService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void releaseXmsService(IXmsService service) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the handle's own binder rather than any data, so the core receives the
                    // same binder object it handed out.
                    data.writeStrongBinder(service != null ? service.asBinder() : null);
                    this.remote.transact(TRANSACTION_releaseXmsService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void trackEvent(String serviceName, String packageName, Map params) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceName);
                    data.writeString(packageName);
                    // writeMap writes each key and value with Parcel's generic value writer, so
                    // each must be a type Parcel can write, or the call throws here.
                    data.writeMap(params);
                    // One-way with no reply parcel, so nothing the service throws comes back; only
                    // a failure to deliver can throw.
                    this.remote.transact(TRANSACTION_trackEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
