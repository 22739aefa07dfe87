/*
 * Defines the binder contract that clients use to register or unregister a send callback, send a
 * list of Uris, and cancel a send. Stub.asInterface gives callers either the in-process service or
 * a ProxyService around a remote binder. Each proxy method writes the descriptor token and its
 * arguments and sends its transaction code. On the service side, Stub.onTransact checks the token,
 * rebuilds the arguments and calls the matching abstract method. Callbacks travel as binders and
 * are turned back into ISystemTapShareSendCallback objects with that interface's own
 * Stub.asInterface. Default supplies empty bodies for every method.
 */
package com.miui.mishare;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISystemTapShareService extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.ISystemTapShareService";

    void cancelSendTapShareData() throws RemoteException;

    void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException;

    void sendSystemTapShareData(List<Uri> uris) throws RemoteException;

    void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements ISystemTapShareService {
        /**
         * Codes do not follow declaration order: register is 1, unregister 2, send 3 and cancel 4.
         * Each proxy method must send the same code that onTransact maps to its method.
         */
        static final int TRANSACTION_cancelSendTapShareData = 4;
        static final int TRANSACTION_registerSystemTapShareCallback = 1;
        static final int TRANSACTION_sendSystemTapShareData = 3;
        static final int TRANSACTION_unregisterSystemTapShareCallback = 2;

        public static ISystemTapShareService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // For a remote binder a new ProxyService is built on every call, so two results for
            // the same binder are different objects.
            if (localInterface == null || !(localInterface instanceof ISystemTapShareService)) {
                return new ProxyService(iBinder);
            }
            return (ISystemTapShareService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface rejects a parcel whose leading token is not this descriptor, so
                // a caller built against another interface fails here before any method runs.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_registerSystemTapShareCallback:
                        // A null binder in the parcel becomes a null callback, because asInterface
                        // returns null for it, and the implementation receives that null.
                        registerSystemTapShareCallback(ISystemTapShareSendCallback.Stub.asInterface(data.readStrongBinder()));
                        // No result is written to reply, which matches proxies that pass no reply
                        // parcel.
                        return true;
                    case TRANSACTION_unregisterSystemTapShareCallback:
                        // For a callback in another process this yields a fresh proxy object, so
                        // an implementation matching it against a registered callback has to
                        // compare by asBinder rather than by object identity.
                        unregisterSystemTapShareCallback(ISystemTapShareSendCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case TRANSACTION_sendSystemTapShareData:
                        // createTypedArrayList rebuilds the Uris in the order the proxy wrote
                        // them; a null list written by the proxy arrives as null rather than
                        // empty.
                        sendSystemTapShareData(data.createTypedArrayList(Uri.CREATOR));
                        return true;
                    case TRANSACTION_cancelSendTapShareData:
                        cancelSendTapShareData();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class ProxyService implements ISystemTapShareService {
            private IBinder remote;

            ProxyService(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * All four proxy calls are one-way (FLAG_ONEWAY, null reply). They return before the
             * service runs, and exceptions thrown inside the service are not reported back.
             */
            public void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    // Only the callback's binder is written; the service side turns it back into a
                    // callback with ISystemTapShareSendCallback.Stub.asInterface.
                    data.writeStrongInterface(iSystemTapShareSendCallback);
                    this.remote.transact(TRANSACTION_registerSystemTapShareCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    data.writeStrongInterface(iSystemTapShareSendCallback);
                    this.remote.transact(TRANSACTION_unregisterSystemTapShareCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void sendSystemTapShareData(List<Uri> uris) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    // writeTypedList writes the count and then each Uri; for a null list it writes
                    // a marker that createTypedArrayList turns back into null.
                    data.writeTypedList(uris);
                    this.remote.transact(TRANSACTION_sendSystemTapShareData, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void cancelSendTapShareData() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    // Only the token is sent, so a cancel names no particular send; it is left to
                    // the service which send this applies to.
                    this.remote.transact(TRANSACTION_cancelSendTapShareData, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * A placeholder whose methods do nothing and whose asBinder returns null, for code that needs
     * a non-null service object without a binder behind it.
     */
    public static class Default implements ISystemTapShareService {
        public void cancelSendTapShareData() throws RemoteException {
        }

        public void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
        }

        public void sendSystemTapShareData(List<Uri> uris) throws RemoteException {
        }

        public void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
