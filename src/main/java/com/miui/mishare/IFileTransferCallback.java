package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.mishare.file.FileInfo;

/**
 * Binder callback for one transfer task, identified by the task id string that leads every call.
 * All proxy calls are one-way: the sender does not wait, and errors in the callee never come back
 * to it.
 */
public interface IFileTransferCallback extends IInterface {
    public static final String DESCRIPTOR = "com.miui.mishare.IFileTransferCallback";

    @Override // android.os.IInterface
    IBinder asBinder();

    void onCancelled(String str, boolean z, int i) throws RemoteException;

    void onCompleted(String str, FileInfo[] fileInfoArr) throws RemoteException;

    void onConfirmed(String str, long j) throws RemoteException;

    void onError(String str, int i, int i2) throws RemoteException;

    void onFinish(String str, int i, long j) throws RemoteException;

    void onProgress(String str, int i, long j, long j2) throws RemoteException;

    void onStart(String str, int i, long j) throws RemoteException;

    /**
     * No-op base class, so a subclass overrides only the events it needs. asBinder returns null,
     * which limits it to in-process use.
     */
    public static class Default implements IFileTransferCallback {
        @Override // com.miui.mishare.IFileTransferCallback
        public void onConfirmed(String taskId, long timeForConfirm) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onStart(String taskId, int totalCnt, long totalSize) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onProgress(String taskId, int finishCnt, long currentSize, long totalSize) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onFinish(String taskId, int fileCnt, long totalSize) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onError(String taskId, int stage, int errorCode) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onCompleted(String taskId, FileInfo[] fileInfo) throws RemoteException {
        }

        @Override // com.miui.mishare.IFileTransferCallback
        public void onCancelled(String taskId, boolean senderCancel, int reason) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IFileTransferCallback {
        /**
         * The codes are listed out of numeric order. Each must match both its case in onTransact
         * and the literal the proxy passes to transact. Changing only one place misroutes the
         * call.
         */
        static final int TRANSACTION_onCancelled = 7;
        static final int TRANSACTION_onCompleted = 6;
        static final int TRANSACTION_onConfirmed = 1;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onFinish = 4;
        static final int TRANSACTION_onProgress = 3;
        static final int TRANSACTION_onStart = 2;

        public Stub() {
            attachInterface(this, IFileTransferCallback.DESCRIPTOR);
        }

        public static IFileTransferCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IFileTransferCallback.DESCRIPTOR);
            // A caller in the same process gets the Stub itself, with no marshalling. Any other
            // caller gets a proxy.
            if (iin == null || !(iin instanceof IFileTransferCallback)) {
                return new FileTransferCallbackProxy(obj);
            }
            return (IFileTransferCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int index, Parcel parcel, Parcel parcel2, int i) throws RemoteException {
            // Only codes in the user call range carry a token. A wrong descriptor throws
            // SecurityException before any field is read.
            if (index >= 1 && index <= 16777215) {
                parcel.enforceInterface(IFileTransferCallback.DESCRIPTOR);
            }
            // This is INTERFACE_TRANSACTION, answered with the descriptor so a peer can check the
            // interface.
            if (index == 1598968902) {
                parcel2.writeString(IFileTransferCallback.DESCRIPTOR);
                return true;
            }
            switch (index) {
                // Each case reads fields in exactly the order the proxy wrote them. Java evaluates
                // arguments left to right, so the argument order is the read order. For example,
                // onProgress reads string, int, long, long. Swapping the two longs on only one
                // side would silently exchange currentSize and totalSize.
                case 1:
                    onConfirmed(parcel.readString(), parcel.readLong());
                    return true;
                case 2:
                    onStart(parcel.readString(), parcel.readInt(), parcel.readLong());
                    return true;
                case 3:
                    onProgress(parcel.readString(), parcel.readInt(), parcel.readLong(), parcel.readLong());
                    return true;
                case 4:
                    onFinish(parcel.readString(), parcel.readInt(), parcel.readLong());
                    return true;
                case 5:
                    onError(parcel.readString(), parcel.readInt(), parcel.readInt());
                    return true;
                case 6:
                    // createTypedArray pairs with writeTypedArray. Both use a length followed by a
                    // presence marker for each element, so a null array or null elements come back
                    // as null.
                    onCompleted(parcel.readString(), parcel.createTypedArray(FileInfo.CREATOR));
                    return true;
                case 7:
                    // The boolean is sent as an int. The proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    onCancelled(parcel.readString(), parcel.readInt() != 0, parcel.readInt());
                    return true;
                default:
                    // Binder handles its system codes here and returns false for any other code.
                    return super.onTransact(index, parcel, parcel2, i);
            }
        }

        private static class FileTransferCallbackProxy implements IFileTransferCallback {
            private IBinder remote;

            FileTransferCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onConfirmed(String taskId, long timeForConfirm) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // Stub.DESCRIPTOR is the same inherited constant that enforceInterface checks,
                    // so the token always matches.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeLong(timeForConfirm);
                    // Flag 1 is FLAG_ONEWAY and there is no reply parcel, so this returns once the
                    // call is queued.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    // recycle runs even if transact throws, so the pooled parcel is never leaked.
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onStart(String taskId, int totalCnt, long totalSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(totalCnt);
                    data.writeLong(totalSize);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onProgress(String taskId, int finishCnt, long currentSize, long totalSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(finishCnt);
                    data.writeLong(currentSize);
                    data.writeLong(totalSize);
                    // The two longs go in the order currentSize, totalSize, matching the reads in
                    // case 3.
                    this.remote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onFinish(String taskId, int fileCnt, long totalSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(fileCnt);
                    data.writeLong(totalSize);
                    this.remote.transact(4, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onError(String taskId, int stage, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeInt(stage);
                    data.writeInt(errorCode);
                    this.remote.transact(5, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onCompleted(String taskId, FileInfo[] fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    // Flag 0 is a plain write. The array's length and per-element markers precede
                    // the data, which is the layout case 6 expects.
                    data.writeTypedArray(fileInfo, 0);
                    this.remote.transact(6, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onCancelled(String taskId, boolean senderCancel, int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    // true is encoded as 1 and false as 0. The reader treats any nonzero value as
                    // true.
                    data.writeInt(senderCancel ? 1 : 0);
                    data.writeInt(reason);
                    this.remote.transact(7, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
