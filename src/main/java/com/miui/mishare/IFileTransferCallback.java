/*
 * Defines a callback contract for the life of a file transfer task, with each event keyed by a
 * task id, plus the Binder code that carries it between processes. A receiving side subclasses
 * Stub. Its onTransact checks the interface token, reads the arguments in the order the matching
 * proxy method wrote them, and calls onConfirmed, onStart, onProgress, onFinish, onError,
 * onCompleted or onCancelled. A sending side gets an instance from Stub.asInterface, which returns
 * the local object when it lives in the same process and otherwise wraps the binder in
 * FileTransferCallbackProxy. Every proxy call is one-way, so the sender does not block on the
 * receiver and gets no result.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.mishare.file.FileInfo;

public interface IFileTransferCallback extends IInterface {
    public static final String DESCRIPTOR = "com.miui.mishare.IFileTransferCallback";

    @Override // android.os.IInterface
    IBinder asBinder();

    void onCancelled(String taskId, boolean senderCancel, int reason) throws RemoteException;

    void onCompleted(String taskId, FileInfo[] fileInfo) throws RemoteException;

    void onConfirmed(String taskId, long totalSize) throws RemoteException;

    void onError(String taskId, int stage, int errorCode) throws RemoteException;

    void onFinish(String taskId, int fileCnt, long totalSize) throws RemoteException;

    void onProgress(String taskId, int finishCnt, long currentSize, long totalSize) throws RemoteException;

    void onStart(String taskId, int totalCnt, long totalSize) throws RemoteException;

    /**
     * Do-nothing implementation of every event; asBinder returns null, so an instance cannot be
     * passed to another process as a binder.
     */
    public static class Default implements IFileTransferCallback {
        @Override // com.miui.mishare.IFileTransferCallback
        public void onConfirmed(String taskId, long totalSize) throws RemoteException {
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
         * The codes are listed out of numeric order. Both the cases in onTransact and the proxy's
         * transact calls use these constants.
         */
        static final int TRANSACTION_onCancelled = 7;
        static final int TRANSACTION_onCompleted = 6;
        /**
         * The values run from 1 for onConfirmed to 7 for onCancelled with no gaps, all inside the
         * range where onTransact checks the interface token.
         */
        static final int TRANSACTION_onConfirmed = 1;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onFinish = 4;
        static final int TRANSACTION_onProgress = 3;
        static final int TRANSACTION_onStart = 2;

        public Stub() {
            // Attaching the descriptor makes queryLocalInterface return this object, which lets
            // asInterface skip the proxy within one process.
            attachInterface(this, IFileTransferCallback.DESCRIPTOR);
        }

        public static IFileTransferCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IFileTransferCallback.DESCRIPTOR);
            // A null result from queryLocalInterface means the binder is remote. The instanceof
            // check also sends to the proxy any object registered under this descriptor that does
            // not implement the interface.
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every code in this interface lies in this range, so each call first checks and
            // consumes the interface token written by the proxy, and the argument reads begin
            // after it. A mismatched token makes enforceInterface throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IFileTransferCallback.DESCRIPTOR);
            }
            // The descriptor query falls outside the call range, so it carries no token and is
            // answered before the switch.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IFileTransferCallback.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onConfirmed:
                    // Each case reads in the exact order the proxy wrote; for example, onProgress
                    // reads string, int, long, long. Reordering either side shifts every later
                    // value.
                    onConfirmed(data.readString(), data.readLong());
                    return true;
                case TRANSACTION_onStart:
                    onStart(data.readString(), data.readInt(), data.readLong());
                    return true;
                case TRANSACTION_onProgress:
                    onProgress(data.readString(), data.readInt(), data.readLong(), data.readLong());
                    return true;
                case TRANSACTION_onFinish:
                    onFinish(data.readString(), data.readInt(), data.readLong());
                    return true;
                case TRANSACTION_onError:
                    onError(data.readString(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onCompleted:
                    // createTypedArray rebuilds the FileInfo array from the length and per-element
                    // data written by writeTypedArray; a null array sent by the proxy arrives as
                    // null.
                    onCompleted(data.readString(), data.createTypedArray(FileInfo.CREATOR));
                    return true;
                case TRANSACTION_onCancelled:
                    // The boolean travels as an int, so any nonzero value reads back as true.
                    onCancelled(data.readString(), data.readInt() != 0, data.readInt());
                    return true;
                default:
                    // Unknown codes go to Binder's own handling instead of a callback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class FileTransferCallbackProxy implements IFileTransferCallback {
            /**
             * Binder of the receiving Stub. asBinder returns it, so passing this proxy back
             * through Binder passes the original binder.
             */
            private IBinder remote;

            FileTransferCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.IFileTransferCallback
            public void onConfirmed(String taskId, long totalSize) throws RemoteException {
                // Parcel.obtain takes a parcel from a pool; the finally block returns it even when
                // writing or transact throws.
                Parcel data = Parcel.obtain();
                try {
                    // Stub.DESCRIPTOR is the interface's DESCRIPTOR inherited by Stub, so the
                    // token matches what onTransact enforces.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeLong(totalSize);
                    // FLAG_ONEWAY with no reply parcel, so this returns once the call is queued.
                    this.remote.transact(TRANSACTION_onConfirmed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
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
                    // onStart and onFinish write the same layout of string, int and long, and they
                    // differ only in their transaction code.
                    this.remote.transact(TRANSACTION_onStart, data, null, IBinder.FLAG_ONEWAY);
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
                    // Progress is sent as the finished-file count, the current size and the total
                    // size, and any percentage is left to the receiver; for example, currentSize
                    // 512 with totalSize 2048 would be 25%.
                    this.remote.transact(TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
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
                    this.remote.transact(TRANSACTION_onFinish, data, null, IBinder.FLAG_ONEWAY);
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
                    // stage and errorCode are written as two ints in that order, matching the two
                    // readInt calls in onTransact.
                    this.remote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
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
                    // writeTypedArray writes the length, or -1 for null, and then each element
                    // behind a presence marker, using flags 0.
                    data.writeTypedArray(fileInfo, 0);
                    this.remote.transact(TRANSACTION_onCompleted, data, null, IBinder.FLAG_ONEWAY);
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
                    // senderCancel is encoded as 1 or 0, and onTransact turns it back into a
                    // boolean with != 0.
                    data.writeInt(senderCancel ? 1 : 0);
                    data.writeInt(reason);
                    // As with every call here the flag is one-way, so exceptions thrown by the
                    // receiver's onCancelled do not reach this caller.
                    this.remote.transact(TRANSACTION_onCancelled, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
