/*
 * Defines a binder interface through which a recognition service reports back to its client with
 * four calls, each keyed by a request id. The calls carry partial text, the end of a sentence with
 * an int flag, final text, and an error message. The Stub reads each transaction's arguments in
 * the order the RemoteProxy writes them and invokes the matching method on the implementing
 * object. The proxy calls are blocking two-way transactions whose replies carry only the exception
 * status. The transaction codes follow declaration order from FIRST_CALL_TRANSACTION, so
 * reordering or inserting a method changes numbers that both sides must share.
 */
package com.lorlarix.apptoolsdk.aidl;

import android.os.IBinder;

/**
 * 语音识别结果回调 AIDL 接口。
 */
public interface IAsrCallback extends android.os.IInterface {
    String DESCRIPTOR = "com.lorlarix.apptoolsdk.aidl.IAsrCallback";

    /** 部分识别结果 */
    void onPartialResult(String requestId, String text) throws android.os.RemoteException;
    /** 一句话结束 */
    void onSentenceEnd(String requestId, String text, int isFinal) throws android.os.RemoteException;
    /** 最终结果 */
    void onFinalResult(String requestId, String text) throws android.os.RemoteException;
    /** 识别错误 */
    void onError(String requestId, String errorMsg) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IAsrCallback {

        /**
         * Example: onFinalResult is FIRST_CALL_TRANSACTION + 2, so a proxy sending that code
         * reaches the third case in onTransact.
         */
        static final int TRANSACTION_onPartialResult = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onSentenceEnd = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFinalResult = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAsrCallback asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            // Returns the local Stub when the binder belongs to this process, so callbacks run as
            // direct calls without parceling; a null binder yields null.
            android.os.IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IAsrCallback) {
                return (IAsrCallback) iface;
            }
            return new RemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // The literals span the same range as FIRST_CALL_TRANSACTION through
            // LAST_CALL_TRANSACTION, so every callback transaction must start with this
            // interface's token.
            if (code >= 1 && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside that range, so the descriptor query is answered
            // without reading a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPartialResult: {
                    String reqId = data.readString();
                    String text = data.readString();
                    onPartialResult(reqId, text);
                    // writeNoException is reached only when the callback returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSentenceEnd: {
                    String reqId = data.readString();
                    String text = data.readString();
                    // The flag arrives as a plain int and is passed through unchanged. The proxy
                    // writes it after the two strings, so the read order here must stay requestId,
                    // text, isFinal.
                    int isFinal = data.readInt();
                    onSentenceEnd(reqId, text, isFinal);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinalResult: {
                    String reqId = data.readString();
                    String text = data.readString();
                    onFinalResult(reqId, text);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    String reqId = data.readString();
                    String errorMsg = data.readString();
                    onError(reqId, errorMsg);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class RemoteProxy implements IAsrCallback {
            private android.os.IBinder remote;

            RemoteProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPartialResult(String requestId, String text) throws android.os.RemoteException {
                // Parcels come from a pool, so both are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeString(text);
                    // Flags 0 makes the call wait until the receiving side has run the callback.
                    remote.transact(TRANSACTION_onPartialResult, data, reply, 0);
                    // readException rethrows an exception recorded in the reply; there is no
                    // return value to read after it.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSentenceEnd(String requestId, String text, int isFinal) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeString(text);
                    // isFinal is written after the strings to match the read order in onTransact.
                    data.writeInt(isFinal);
                    remote.transact(TRANSACTION_onSentenceEnd, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinalResult(String requestId, String text) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeString(text);
                    remote.transact(TRANSACTION_onFinalResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(String requestId, String errorMsg) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeString(errorMsg);
                    remote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default discards all four callbacks and returns no binder, so it cannot be sent to another
     * process.
     */
    class Default implements IAsrCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onPartialResult(String requestId, String text) throws android.os.RemoteException {

        }

        @Override
        public void onSentenceEnd(String requestId, String text, int isFinal) throws android.os.RemoteException {

        }

        @Override
        public void onFinalResult(String requestId, String text) throws android.os.RemoteException {

        }

        @Override
        public void onError(String requestId, String errorMsg) throws android.os.RemoteException {

        }
    }
}
