package com.miui.mishare;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Main interface of the share service (MiShareService): switch on/off and state, discovery with a
 * callback, the task calls (send, receive, cancel, refuse, thumbnail), state and task listeners,
 * the one-hop send callback and screen casting. Clients get it with Stub.asInterface on the binder
 * of an explicit bind. Every call is two-way, so a SecurityException from the service's permission
 * check reaches the caller; the callbacks it is given are one-way interfaces.
 */
public interface IMiShareService extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IMiShareService";

    void enable() throws RemoteException;

    void disable() throws RemoteException;

    int getState() throws RemoteException;

    void discover(IMiShareDiscoverCallback callback) throws RemoteException;

    void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException;

    void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException;

    void send(MiShareTask task) throws RemoteException;

    void receive(MiShareTask task) throws RemoteException;

    void cancel(MiShareTask task) throws RemoteException;

    void refuse(MiShareTask task) throws RemoteException;

    void getThumbnail(MiShareTask task, IThumbnailCallback callback) throws RemoteException;

    void registerStateListener(IMiShareStateListener listener) throws RemoteException;

    void unregisterStateListener(IMiShareStateListener listener) throws RemoteException;

    void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException;

    void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException;

    void registerOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException;

    void unregisterOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException;

    void openScreenThrow() throws RemoteException;

    void closeScreenThrow() throws RemoteException;

    void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException;

    void unregisterScreenThrowListener() throws RemoteException;

    void sendPreviewFiles(List<Uri> uris) throws RemoteException;

    void notifyCancelSend() throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareService {
        /**
         * Transaction codes are the wire contract: the proxy and onTransact must agree.
         */
        static final int TRANSACTION_enable = 1;
        static final int TRANSACTION_disable = 2;
        static final int TRANSACTION_getState = 3;
        static final int TRANSACTION_discover = 4;
        static final int TRANSACTION_discoverWithIntent = 5;
        static final int TRANSACTION_stopDiscover = 6;
        static final int TRANSACTION_send = 7;
        static final int TRANSACTION_receive = 8;
        static final int TRANSACTION_cancel = 9;
        static final int TRANSACTION_refuse = 10;
        static final int TRANSACTION_getThumbnail = 11;
        static final int TRANSACTION_registerStateListener = 12;
        static final int TRANSACTION_unregisterStateListener = 13;
        static final int TRANSACTION_registerTaskStateListener = 14;
        static final int TRANSACTION_unregisterTaskStateListener = 15;
        static final int TRANSACTION_registerOneHopSendCallback = 16;
        static final int TRANSACTION_unregisterOneHopSendCallback = 17;
        static final int TRANSACTION_openScreenThrow = 18;
        static final int TRANSACTION_closeScreenThrow = 19;
        static final int TRANSACTION_registerScreenThrowListener = 20;
        static final int TRANSACTION_unregisterScreenThrowListener = 21;
        static final int TRANSACTION_sendPreviewFiles = 22;
        static final int TRANSACTION_notifyCancelSend = 23;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiShareService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMiShareService)) {
                return new ProxyMiShareService(iBinder);
            }
            return (IMiShareService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments are read in the order the proxy writes them. Parcelables (task, intent) are
         * preceded by an int marker, 0 for null; callbacks travel as binders, and a null binder
         * gives a null callback. Exceptions thrown by an implementation are written to the reply
         * by Binder itself.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (i) {
                case TRANSACTION_enable:
                    enable();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_disable:
                    disable();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_getState:
                    int result = getState();
                    parcel2.writeNoException();
                    parcel2.writeInt(result);
                    return true;
                case TRANSACTION_discover:
                    discover(IMiShareDiscoverCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_discoverWithIntent:
                    discoverWithIntent(IMiShareDiscoverCallback.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt() != 0 ? Intent.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_stopDiscover:
                    stopDiscover(IMiShareDiscoverCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_send:
                    send(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_receive:
                    receive(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    cancel(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_refuse:
                    refuse(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_getThumbnail:
                    getThumbnail(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null, IThumbnailCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_registerStateListener:
                    registerStateListener(IMiShareStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unregisterStateListener:
                    unregisterStateListener(IMiShareStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_registerTaskStateListener:
                    registerTaskStateListener(IMiShareTaskStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unregisterTaskStateListener:
                    unregisterTaskStateListener(IMiShareTaskStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_registerOneHopSendCallback:
                    registerOneHopSendCallback(IOneHopSendCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unregisterOneHopSendCallback:
                    unregisterOneHopSendCallback(IOneHopSendCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_openScreenThrow:
                    openScreenThrow();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_closeScreenThrow:
                    closeScreenThrow();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_registerScreenThrowListener:
                    registerScreenThrowListener(IScreenThrowListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unregisterScreenThrowListener:
                    unregisterScreenThrowListener();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_sendPreviewFiles:
                    sendPreviewFiles(parcel.createTypedArrayList(Uri.CREATOR));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_notifyCancelSend:
                    notifyCancelSend();
                    parcel2.writeNoException();
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class ProxyMiShareService implements IMiShareService {
            private IBinder remote;

            ProxyMiShareService(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void enable() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_enable, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void disable() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_disable, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public int getState() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getState, obtain, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_discover, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (intent != null) {
                        obtain.writeInt(1);
                        intent.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_discoverWithIntent, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_stopDiscover, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void send(MiShareTask task) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_send, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void receive(MiShareTask task) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_receive, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void cancel(MiShareTask task) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_cancel, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void refuse(MiShareTask task) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_refuse, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void getThumbnail(MiShareTask task, IThumbnailCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_getThumbnail, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerStateListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterStateListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerTaskStateListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterTaskStateListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void registerOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerOneHopSendCallback, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void unregisterOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterOneHopSendCallback, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void openScreenThrow() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_openScreenThrow, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void closeScreenThrow() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_closeScreenThrow, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerScreenThrowListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void unregisterScreenThrowListener() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_unregisterScreenThrowListener, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void sendPreviewFiles(List<Uri> uris) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    obtain.writeTypedList(uris);
                    this.remote.transact(TRANSACTION_sendPreviewFiles, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public void notifyCancelSend() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_notifyCancelSend, obtain, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
