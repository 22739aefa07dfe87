/*
 * Defines the client interface of the share service and the Binder code that carries it across
 * processes. A client in another process calls the private proxy. The proxy writes the interface
 * token and the arguments into a pooled parcel, sends a numbered transaction, waits, and rethrows
 * any exception found in the reply. On the service side, the Stub's onTransact checks the token,
 * reads the arguments in the same order, calls the implementation, and writes an exception header
 * plus an int for getState. Inside one process, asInterface returns the implementation itself, so
 * calls skip parceling altogether.
 */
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

    /**
     * This is the only call with a result: the int travels back in the reply after the exception
     * header.
     */
    int getState() throws RemoteException;

    /**
     * The callback is sent as a binder object, which is what lets the other side call into it; a
     * null callback arrives as null.
     */
    void discover(IMiShareDiscoverCallback callback) throws RemoteException;

    /**
     * The intent may be null; it is written after the callback, behind a 0 or 1 marker.
     */
    void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException;

    /**
     * For a Stub callback, asBinder is the Stub itself, so the same binder object is sent each
     * time the callback is passed.
     */
    void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException;

    /**
     * Across processes the task is copied through MiShareTask's parcel code, so changes the
     * service makes to its copy do not reach the caller's object.
     */
    void send(MiShareTask task) throws RemoteException;

    void receive(MiShareTask task) throws RemoteException;

    void cancel(MiShareTask task) throws RemoteException;

    void refuse(MiShareTask task) throws RemoteException;

    /**
     * The reply carries no data, only the exception header; the task is written before the
     * callback.
     */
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

    /**
     * Unlike the other unregister calls, this one takes no listener, so only the token crosses.
     */
    void unregisterScreenThrowListener() throws RemoteException;

    /**
     * The list goes through writeTypedList: a null list arrives as null and an empty one as empty.
     */
    void sendPreviewFiles(List<Uri> uris) throws RemoteException;

    void notifyCancelSend() throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareService {
        /**
         * Transaction codes are the wire contract: the proxy and onTransact must agree.
         */
        static final int TRANSACTION_enable = 1;
        /**
         * Codes run from 1 to 23 in declaration order; inserting a method in the middle would
         * shift every later code and break a peer built with the old numbering.
         */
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
        /**
         * 23 is the highest code; a new method needs the next free number so existing peers keep
         * matching.
         */
        static final int TRANSACTION_notifyCancelSend = 23;

        public Stub() {
            // Registering under the descriptor is what lets asInterface hand back this object
            // itself for callers in the same process.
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
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A missing local object, or one of another type under this descriptor, leads to a
            // proxy around the binder.
            if (localInterface == null || !(localInterface instanceof IMiShareService)) {
                return new ProxyMiShareService(iBinder);
            }
            return (IMiShareService) localInterface;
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // All 23 codes fall in this range, so each call has its token checked before any
            // argument is read; on a mismatch SecurityException is thrown and the method is not
            // called.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                // Answering this query with the descriptor lets a remote peer learn which
                // interface the binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_enable:
                    enable();
                    // writeNoException writes the header that the proxy's readException consumes;
                    // it runs only after the method returns, so a thrown exception skips it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disable:
                    disable();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getState:
                    // The header must come before the int, because the proxy calls readException
                    // first and readInt second; swapping the writes would make the proxy read the
                    // state as the header.
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_discover:
                    discover(IMiShareDiscoverCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_discoverWithIntent:
                    // The binder is read before the marker, matching the proxy's order; a marker
                    // of 0 skips the Intent and passes null.
                    discoverWithIntent(IMiShareDiscoverCallback.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopDiscover:
                    stopDiscover(IMiShareDiscoverCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_send:
                    // Same marker rule for the task: send(null) on the proxy writes 0 and arrives
                    // here as null, so a null task can reach the implementation.
                    send(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_receive:
                    receive(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    // Cancel gets its own copy of the task from the parcel, not the caller's
                    // object, when the call crosses processes.
                    cancel(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_refuse:
                    refuse(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getThumbnail:
                    // The task marker and body are read first, then the callback binder, exactly
                    // as the proxy's getThumbnail writes them; reading the binder first would
                    // misparse the parcel.
                    getThumbnail(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null, IThumbnailCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerStateListener:
                    // A remote listener is wrapped in a new proxy on each call.
                    registerStateListener(IMiShareStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterStateListener:
                    // The proxy built here is a different object from the one the register call
                    // received, although both wrap a binder from the listener's side.
                    unregisterStateListener(IMiShareStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerTaskStateListener:
                    registerTaskStateListener(IMiShareTaskStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterTaskStateListener:
                    unregisterTaskStateListener(IMiShareTaskStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerOneHopSendCallback:
                    // The callback binder is read the same way as the listeners; a null binder
                    // yields a null callback.
                    registerOneHopSendCallback(IOneHopSendCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterOneHopSendCallback:
                    unregisterOneHopSendCallback(IOneHopSendCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_openScreenThrow:
                    openScreenThrow();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeScreenThrow:
                    closeScreenThrow();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerScreenThrowListener:
                    // Like the other listeners, this one arrives as a binder and is wrapped by its
                    // own interface's asInterface.
                    registerScreenThrowListener(IScreenThrowListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterScreenThrowListener:
                    // No argument is read, matching the proxy, which writes only the token.
                    unregisterScreenThrowListener();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendPreviewFiles:
                    // createTypedArrayList reads the count and then each element's marker and
                    // body, as writeTypedList wrote them; a count of -1 gives null.
                    sendPreviewFiles(data.createTypedArrayList(Uri.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyCancelSend:
                    notifyCancelSend();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 23 and the interface query go to Binder, which returns
                    // false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyMiShareService implements IMiShareService {
            /**
             * The binder from the service connection; every call goes through it, and asBinder
             * hands it back.
             */
            private IBinder remote;

            ProxyMiShareService(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                // Returning the remote binder means that passing this proxy on to another call
                // sends the service's binder, not a wrapper.
                return this.remote;
            }

            public void enable() throws RemoteException {
                Parcel data = Parcel.obtain();
                // Two pooled parcels are used per call: data for the arguments, reply for the
                // exception header and any result.
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first write, because onTransact's enforceInterface
                    // reads it before any argument.
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // With flags 0 the call waits: transact returns once the service's onTransact
                    // has finished and filled the reply.
                    this.remote.transact(TRANSACTION_enable, data, reply, 0);
                    // readException rethrows any exception the service wrote, such as
                    // SecurityException; without it, service errors would go unnoticed.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void disable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_disable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // The int is read only after readException, matching the header-then-int order
                    // that the Stub writes.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_discover, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // With an intent the data holds the token, the callback binder, 1 and the
                    // intent body; with null it holds the token, the callback binder and 0.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_discoverWithIntent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The binder written here comes from callback.asBinder, the same source
                    // discover used.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_stopDiscover, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void send(MiShareTask task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // send(null) writes only the 0 marker; otherwise the task's own writeToParcel
                    // decides what follows the 1.
                    if (task != null) {
                        data.writeInt(1);
                        // Flags 0 to writeToParcel mean the task is written as an argument, not as
                        // a return value.
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void receive(MiShareTask task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The marker layout is the same as in send; only the transaction code, 8,
                    // differs.
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_receive, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancel(MiShareTask task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // Code 9; the task's fields are copied into the parcel as they are at this
                    // moment.
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void refuse(MiShareTask task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // Code 10, with the same task layout as the other task calls.
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_refuse, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getThumbnail(MiShareTask task, IThumbnailCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // A non-null task gives token, 1, task body, callback binder; a null task
                    // gives token, 0, callback binder, with no body between.
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_getThumbnail, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The listener's binder crosses, not the listener object; a null listener goes
                    // as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The binder sent here comes from the listener's asBinder, as in
                    // registerStateListener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The same binder-or-null rule holds for task state listeners.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerTaskStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterTaskStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The one-hop callback also crosses as its binder, or as null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerOneHopSendCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterOneHopSendCallback(IOneHopSendCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterOneHopSendCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void openScreenThrow() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // No argument follows the token; the reply holds only the exception header.
                    this.remote.transact(TRANSACTION_openScreenThrow, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void closeScreenThrow() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_closeScreenThrow, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // The screen-throw listener crosses as its binder, like the other listeners.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerScreenThrowListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterScreenThrowListener() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // Only the token is written, and the Stub reads nothing more for this code.
                    this.remote.transact(TRANSACTION_unregisterScreenThrowListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendPreviewFiles(List<Uri> uris) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // A list of two Uris is written as count 2, then marker 1 and body for each; a
                    // null list is written as -1.
                    data.writeTypedList(uris);
                    this.remote.transact(TRANSACTION_sendPreviewFiles, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void notifyCancelSend() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareService.DESCRIPTOR);
                    // Code 23 carries nothing but the token.
                    this.remote.transact(TRANSACTION_notifyCancelSend, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
