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
    String DESCRIPTOR = "com.miui.mishare.IMiShareTaskStateListener";

    void onTaskIdChanged(MiShareTask task) throws RemoteException;

    void onTaskStateChanged(String taskId, int state) throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareTaskStateListener {
        static final int TRANSACTION_onTaskIdChanged = 1;
        static final int TRANSACTION_onTaskStateChanged = 2;

        public Stub() {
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
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMiShareTaskStateListener)) {
                return new ProxyTaskStateListener(iBinder);
            }
            return (IMiShareTaskStateListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (i) {
                case TRANSACTION_onTaskIdChanged:
                    // An int marker precedes the task: 0 means null and no body follows.
                    onTaskIdChanged(parcel.readInt() != 0 ? MiShareTask.CREATOR.createFromParcel(parcel) : null);
                    return true;
                case TRANSACTION_onTaskStateChanged:
                    onTaskStateChanged(parcel.readString(), parcel.readInt());
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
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
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareTaskStateListener.DESCRIPTOR);
                    if (task != null) {
                        obtain.writeInt(1);
                        task.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onTaskIdChanged, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void onTaskStateChanged(String taskId, int state) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareTaskStateListener.DESCRIPTOR);
                    obtain.writeString(taskId);
                    obtain.writeInt(state);
                    this.remote.transact(TRANSACTION_onTaskStateChanged, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
