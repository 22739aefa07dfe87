/*
 * Defines a one-method binder interface that sends a JSON-RPC request string and returns the
 * response string. Its Stub unpacks incoming transactions and calls handleRequest on the
 * implementing object, and its RemoteProxy packs calls for a binder in another process. Both sides
 * must agree on the DESCRIPTOR token and the transaction code, or the call is rejected by
 * enforceInterface or falls through to Binder's default handling.
 */
package com.lorlarix.apptoolsdk.aidl;

import android.os.IBinder;

/**
 * 通用工具提供者 AIDL 接口。
 * App 通过此接口处理工具调用请求。
 */
public interface IAppToolProvider extends android.os.IInterface {
    String DESCRIPTOR = "com.lorlarix.apptoolsdk.aidl.IAppToolProvider";

    /**
     * 处理工具请求。
     *
     * @param requestJson JSON-RPC 2.0 请求字符串
     * @return JSON-RPC 2.0 响应字符串
     */
    String handleRequest(String requestJson) throws android.os.RemoteException;

    /**
     * Binder 端实现。
     */
    abstract class Stub extends android.os.Binder implements IAppToolProvider {

        static final int TRANSACTION_handleRequest = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将 IBinder 转换为 IAppToolProvider 接口。
         * 跨进程时自动封装为 RemoteProxy。
         */
        public static IAppToolProvider asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            // queryLocalInterface yields the Stub itself when the binder lives in this process, so
            // same-process callers skip parceling; otherwise calls go through a RemoteProxy.
            android.os.IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IAppToolProvider) {
                return (IAppToolProvider) iface;
            }
            return new RemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Every call-range code must carry the token written by writeInterfaceToken;
            // enforceInterface throws if it does not match.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_handleRequest: {
                    String request = data.readString();
                    String response = handleRequest(request);
                    // writeNoException must come before the string, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(response);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class RemoteProxy implements IAppToolProvider {
            private android.os.IBinder remote;

            RemoteProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public String handleRequest(String requestJson) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestJson);
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    remote.transact(TRANSACTION_handleRequest, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default answers every request with null and has no binder, so it cannot be passed to another
     * process.
     */
    class Default implements IAppToolProvider {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String handleRequest(String requestJson) throws android.os.RemoteException {
            return null;
        }
    }
}
