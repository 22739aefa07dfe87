package com.miui.mishare;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Service contract. Each method is identified on the wire only by its transaction code, so Stub
 * and proxy must use the same numbers.
 */
public interface ISystemTapShareService extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.ISystemTapShareService";

    void cancelSendTapShareData() throws RemoteException;

    void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException;

    void sendSystemTapShareData(List<Uri> list) throws RemoteException;

    void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements ISystemTapShareService {
        /**
         * These values are shared with the remote peer, and renumbering breaks callers that use
         * the current codes.
         */
        static final int TRANSACTION_cancelSendTapShareData = 4;
        static final int TRANSACTION_registerSystemTapShareCallback = 1;
        static final int TRANSACTION_sendSystemTapShareData = 3;
        static final int TRANSACTION_unregisterSystemTapShareCallback = 2;

        /**
         * Same-process binders return the local service directly, others get a proxy. A null
         * binder gives null.
         */
        public static ISystemTapShareService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ISystemTapShareService)) {
                return new ProxyService(iBinder);
            }
            return (ISystemTapShareService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Application call codes must start with the interface token, or the call is rejected
            // before dispatch.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // A null binder in the parcel arrives here as a null callback, since
                        // asInterface maps null to null.
                        registerSystemTapShareCallback(ISystemTapShareSendCallback.Stub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case 2:
                        unregisterSystemTapShareCallback(ISystemTapShareSendCallback.Stub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case 3:
                        // createTypedArrayList returns null when the sender wrote a null list, so
                        // implementations must accept null as well as empty.
                        sendSystemTapShareData(parcel.createTypedArrayList(Uri.CREATOR));
                        return true;
                    case 4:
                        cancelSendTapShareData();
                        return true;
                    default:
                        // Unknown codes fall through to Binder's default handling.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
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
             * All four proxy calls are one-way (flag 1, null reply). They return before the
             * service runs, and exceptions thrown inside the service are not reported back.
             */
            public void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    obtain.writeStrongInterface(iSystemTapShareSendCallback);
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    obtain.writeStrongInterface(iSystemTapShareSendCallback);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void sendSystemTapShareData(List<Uri> list) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    // Order of the URIs is kept. A null list is written as null and read back as
                    // null.
                    obtain.writeTypedList(list);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void cancelSendTapShareData() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ISystemTapShareService.DESCRIPTOR);
                    this.remote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation. asBinder is null, so it has no Binder identity.
     */
    public static class Default implements ISystemTapShareService {
        public void cancelSendTapShareData() throws RemoteException {
        }

        public void registerSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
        }

        public void sendSystemTapShareData(List<Uri> list) throws RemoteException {
        }

        public void unregisterSystemTapShareCallback(ISystemTapShareSendCallback iSystemTapShareSendCallback) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
