/*
 * Carries two task events across a binder. A caller with a remote listener gets a proxy from
 * Stub.asInterface. Each proxy method writes the interface token and then its arguments into a
 * pooled parcel, and sends a one-way transaction with no reply. On the receiving side
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * abstract method a subclass implements. Proxy and stub share no state beyond the binder, so the
 * transaction numbers and the argument order are the whole contract between them.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Task events from the share service to a client: a task that got a new id (a retried PC send),
 * and a task's state by id. Both calls are one-way.
 */
public interface IMiShareTaskStateListener extends IInterface {
    /**
     * The proxy writes this token first into every call parcel and the stub checks it, so both
     * sides must use the same string.
     */
    String DESCRIPTOR = "com.miui.mishare.IMiShareTaskStateListener";

    void onTaskIdChanged(MiShareTask task) throws RemoteException;

    void onTaskStateChanged(String taskId, int state) throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareTaskStateListener {
        /**
         * Proxy and stub must agree on these numbers; a peer using different numbers would run the
         * wrong method.
         */
        static final int TRANSACTION_onTaskIdChanged = 1;
        static final int TRANSACTION_onTaskStateChanged = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it through queryLocalInterface and calls it directly, without a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiShareTaskStateListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IMiShareTaskStateListener)) {
                return new ProxyTaskStateListener(iBinder);
            }
            return (IMiShareTaskStateListener) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface consumes the token the proxy wrote first, so it must run before
                // any argument is read; a mismatched token throws SecurityException.
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the call range above, so it is answered with the
            // descriptor and no token check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onTaskIdChanged:
                    // An int marker precedes the task: 0 means null and no body follows.
                    onTaskIdChanged(data.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onTaskStateChanged:
                    // Reads taskId and then state, the order in which the proxy writes them.
                    onTaskStateChanged(data.readString(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyTaskStateListener implements IMiShareTaskStateListener {
            private IBinder remote;

            ProxyTaskStateListener(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onTaskIdChanged(MiShareTask task) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareTaskStateListener.DESCRIPTOR);
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onTaskIdChanged, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onTaskStateChanged(String taskId, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IMiShareTaskStateListener.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(state);
                    this.remote.transact(TRANSACTION_onTaskStateChanged, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
