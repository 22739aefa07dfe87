/*
 * Lets a remote side ask for the photo before or after a given one across a Binder boundary. Proxy
 * writes the photo string and a flag into a Parcel under code 1 (previous) or 2 (next), and
 * Stub.onTransact reads them in the same order, calls the local implementation and writes the
 * resulting string back. Proxy and Stub must keep the same codes and field order. A static
 * fallback shared by all proxies answers calls the remote side does not take, and Default returns
 * null for both lookups.
 */
package com.drariro.sdk.photo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPhotoCastDataSource extends IInterface {

    String getNextPhoto(String photo, boolean flag) throws RemoteException;

    String getPrevPhoto(String photo, boolean flag) throws RemoteException;

    public static abstract class Stub extends Binder implements  IPhotoCastDataSource {
        private static final String DESCRIPTOR = "com.drariro.sdk.photo.IPhotoCastDataSource";
        static final int TRANSACTION_getNextPhoto = 2;
        static final int TRANSACTION_getPrevPhoto = 1;

        private static class Proxy implements  IPhotoCastDataSource {
            public static  IPhotoCastDataSource sDefaultImpl;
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

            public String getNextPhoto(String photo, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(photo);
                    // The flag travels as an int, 1 for true and 0 for false; onTransact turns any
                    // nonzero int back into true.
                    data.writeInt(flag ? 1 : 0);
                    // Flag 0 waits for the reply. The reply holds an exception header and then the
                    // string, so readException must come before readString, and it rethrows a
                    // remote failure. Only a false transact with a fallback set asks the fallback
                    // instead.
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getNextPhoto(photo, flag);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getPrevPhoto(String photo, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(photo);
                    data.writeInt(flag ? 1 : 0);
                    // Same exchange as getNextPhoto, sent under code 1.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getPrevPhoto(photo, flag);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static  IPhotoCastDataSource asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IPhotoCastDataSource)) {
                return new Proxy(iBinder);
            }
            return (IPhotoCastDataSource) queryLocalInterface;
        }

        public static  IPhotoCastDataSource getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl( IPhotoCastDataSource iPhotoCastDataSource) {
            // The first non-null fallback wins; any later or null argument returns false and
            // leaves it unchanged.
            if (Proxy.sDefaultImpl != null || iPhotoCastDataSource == null) {
                return false;
            }
            Proxy.sDefaultImpl = iPhotoCastDataSource;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // prevPhoto is assigned only on the code 1 path, which falls through to the shared
            // reply writing at the end; every other path returns earlier.
            String prevPhoto;
            if (code != 1) {
                String nextPhoto;
                boolean flag = false;
                if (code != 2) {
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                } else {
                    data.enforceInterface(DESCRIPTOR);
                    String photo = data.readString();
                    // Example: flag true was sent as 1, so readInt gives 1, which is not 0, and
                    // flag becomes true.
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    nextPhoto = getNextPhoto(photo, flag);
                    // The no-exception header goes before the string so the Proxy's readException
                    // and then readString consume them in order.
                    reply.writeNoException();
                    reply.writeString(nextPhoto);
                    return true;
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                String photo = data.readString();
                prevPhoto = getPrevPhoto(photo, data.readInt() != 0);
            }
            reply.writeNoException();
            reply.writeString(prevPhoto);
            return true;
        }
    }

    public static class Default implements  IPhotoCastDataSource {
        public IBinder asBinder() {
            return null;
        }

        public String getNextPhoto(String photo, boolean flag) throws RemoteException {
            return null;
        }

        public String getPrevPhoto(String photo, boolean flag) throws RemoteException {
            return null;
        }
    }
}
