/*
 * Carries photo-cast progress callbacks across a Binder boundary. A caller holding a remote
 * IBinder gets a Proxy that packs each call into a Parcel under a numbered transaction code, and
 * the receiving side's Stub.onTransact reads that code and runs the matching method. Both sides
 * must agree on the descriptor and on codes 1 to 4 (onInit, onEnd, onError, onDisplayNum);
 * changing one side alone would misroute calls. A static fallback implementation, shared by every
 * Proxy, handles calls the remote side does not take, and Default gives do-nothing handlers.
 */
package com.drariro.sdk.photo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPhotoCastCallback extends IInterface {

    void onDisplayNum(int num) throws RemoteException;

    void onEnd() throws RemoteException;

    void onError(int error) throws RemoteException;

    void onInit() throws RemoteException;

    /**
     * Receiving side: subclasses implement the four callbacks, and Binder delivers incoming
     * transactions to onTransact.
     */
    public static abstract class Stub extends Binder implements  IPhotoCastCallback {
        private static final String DESCRIPTOR = "com.drariro.sdk.photo.IPhotoCastCallback";
        /**
         * These constants mirror the literal codes passed to transact and tested in onTransact, so
         * the same numbers must stay in all three places.
         */
        static final int TRANSACTION_onDisplayNum = 4;
        static final int TRANSACTION_onEnd = 2;
        static final int TRANSACTION_onError = 3;
        static final int TRANSACTION_onInit = 1;

        private static class Proxy implements  IPhotoCastCallback {
            /**
             * Static, so one fallback is shared by every Proxy of this interface in the process;
             * it is set at most once through Stub.setDefaultImpl.
             */
            public static  IPhotoCastCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onDisplayNum(int num) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(num);
                    // Flag 0 makes the call wait for the reply. When transact returns true, or no
                    // fallback is set, readException rethrows any exception the remote method
                    // reported; only a false return with a fallback set runs the call on the
                    // fallback instead.
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onDisplayNum(num);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onEnd() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onEnd();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onError(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(error);
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onError(error);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onInit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onInit();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under the descriptor lets asInterface find it with
            // queryLocalInterface and skip the Parcel round trip inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process and
         * implements the interface, and otherwise a new Proxy that forwards calls through the
         * binder.
         */
        public static  IPhotoCastCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IPhotoCastCallback)) {
                return new Proxy(iBinder);
            }
            return (IPhotoCastCallback) queryLocalInterface;
        }

        public static  IPhotoCastCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl( IPhotoCastCallback iPhotoCastCallback) {
            // Only the first non-null fallback is kept; later calls, and calls with null, return
            // false without replacing it.
            if (Proxy.sDefaultImpl != null || iPhotoCastCallback == null) {
                return false;
            }
            Proxy.sDefaultImpl = iPhotoCastCallback;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 4 call onInit, onEnd, onError and onDisplayNum; code 1598968902 writes back
         * the descriptor, and any other code goes to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 1598968902) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        // enforceInterface checks the token the Proxy wrote first, so a parcel
                        // meant for another interface is rejected before the int argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        onDisplayNum(data.readInt());
                        // This no-exception header is what the Proxy's readException consumes;
                        // without it the caller would misread the reply.
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                onEnd();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onInit();
            reply.writeNoException();
            return true;
        }
    }

    public static class Default implements  IPhotoCastCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onDisplayNum(int num) throws RemoteException {
        }

        public void onEnd() throws RemoteException {
        }

        public void onError(int error) throws RemoteException {
        }

        public void onInit() throws RemoteException {
        }
    }
}
