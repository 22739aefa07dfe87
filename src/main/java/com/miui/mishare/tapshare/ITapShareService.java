/*
 * Defines a Binder IPC contract for a tap-share service, covering sending URIs, text or a link
 * with URIs, cancelling, showing or hiding tips, and registering callbacks. Stub decodes each
 * incoming transaction by its code and calls the local implementation, while Proxy packs each call
 * into a Parcel and sends it to a remote binder; Default implements every method as a no-op. Both
 * sides must agree on the transaction numbers and on the order in which arguments are written and
 * read. The four send and cancel calls are one-way and return without a reply, and the rest wait
 * for a reply and rethrow any exception it carries.
 */
package com.miui.mishare.tapshare;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface ITapShareService extends IInterface {
    /**
     * Interface token that Proxy writes first in every call and Stub checks with enforceInterface;
     * it is also the key used by attachInterface and queryLocalInterface, so a mismatch between
     * the two sides makes every call fail.
     */
    String DESCRIPTOR = "com.miui.mishare.tapshare.ITapShareService";

    void registerTapShareSendCallback(ITapShareSendCallback callback, String packageName) throws RemoteException;

    void unregisterTapShareSendCallback(ITapShareSendCallback callback) throws RemoteException;

    void sendByUris(List<Uri> uris, TapShareSendBean sendBean) throws RemoteException;

    void sendByString(String text, TapShareSendBean sendBean) throws RemoteException;

    void cancelSend(int errorCode, String errorMsg) throws RemoteException;

    void notifyShowTipsView() throws RemoteException;

    void notifyHiddenTipsView() throws RemoteException;

    void registerTapShareSendCallbackV2(ITapShareSendCallback callback, String packageName, TapShareRegisterBean registerBean) throws RemoteException;

    int getServiceVersion() throws RemoteException;

    void sendByLinkAndUris(String link, List<Uri> list, TapShareSendBean sendBean) throws RemoteException;

    /**
     * Frames optional Parcelable arguments with a leading presence int so that null can be sent;
     * both methods must be used as a pair on the two sides of one call.
     */
    public abstract static  class ParcelableHelper{
        /**
         * Reads the presence marker first: any nonzero value means the creator reads the object
         * from the following bytes, and 0 means null with nothing more consumed.
         */
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 followed by the object's own fields, or a single 0 for null, which is exactly
         * what readNullableParcelable expects.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ITapShareService {
        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, finds it through queryLocalInterface and skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miui.mishare.tapshare.ITapShareService interface,
         * generating a proxy if needed.
         */
        public static ITapShareService asInterface(IBinder binder) {
            // A null binder yields a null service rather than a Proxy around nothing.
            if ((binder == null)) {
                return null;
            }
            // In the same process the binder returns the local Stub, so calls become plain Java
            // calls with no parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITapShareService))) {
                return ((ITapShareService) iin);
            }
            // Otherwise the binder belongs to another process and every call is marshalled through
            // a Proxy.
            return new Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // The token is checked only for user call codes, because system codes such as
            // INTERFACE_TRANSACTION arrive without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers a descriptor query by writing back this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_registerTapShareSendCallback: {
                    // Arguments are read in the same order Proxy wrote them: the callback binder
                    // first, then the package name; Java evaluates call arguments left to right,
                    // so that order is kept.
                    registerTapShareSendCallback(ITapShareSendCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterTapShareSendCallback: {
                    unregisterTapShareSendCallback(ITapShareSendCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendByUris: {
                    // No reply is written here, because Proxy sends this code with FLAG_ONEWAY and
                    // passes no reply parcel; the same holds for sendByString, cancelSend and
                    // sendByLinkAndUris.
                    sendByUris(data.createTypedArrayList(Uri.CREATOR), (TapShareSendBean) ParcelableHelper.readNullableParcelable(data, TapShareSendBean.CREATOR));
                    return true;
                }
                case TRANSACTION_sendByString: {
                    sendByString(data.readString(), (TapShareSendBean) ParcelableHelper.readNullableParcelable(data, TapShareSendBean.CREATOR));
                    return true;
                }
                case TRANSACTION_cancelSend: {
                    cancelSend(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_notifyShowTipsView: {
                    notifyShowTipsView();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyHiddenTipsView: {
                    notifyHiddenTipsView();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerTapShareSendCallbackV2: {
                    registerTapShareSendCallbackV2(ITapShareSendCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), (TapShareRegisterBean) ParcelableHelper.readNullableParcelable(data, TapShareRegisterBean.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServiceVersion: {
                    // The no-exception marker must be written before the result, since Proxy calls
                    // readException before readInt.
                    int _result = getServiceVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendByLinkAndUris: {
                    sendByLinkAndUris(data.readString(), data.createTypedArrayList(Uri.CREATOR), (TapShareSendBean) ParcelableHelper.readNullableParcelable(data, TapShareSendBean.CREATOR));
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION, so sendByUris, for example, is
         * FIRST_CALL_TRANSACTION + 2; these numbers form the wire contract, and renumbering one
         * side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_registerTapShareSendCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterTapShareSendCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendByUris = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendByString = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_cancelSend = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_notifyShowTipsView = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_notifyHiddenTipsView = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_registerTapShareSendCallbackV2 = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getServiceVersion = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_sendByLinkAndUris = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Proxy implementation of ITapShareService for the Binder.
         */
        private static class Proxy implements ITapShareService {
            /**
             * Binder of the remote service; every Proxy method transacts on it, and asBinder
             * returns it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerTapShareSendCallback(ITapShareSendCallback callback, String packageName) throws RemoteException {
                // Parcels come from a pool and are recycled in the finally block, so they are
                // released even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeString(packageName);
                    remote.transact(Stub.TRANSACTION_registerTapShareSendCallback, data, reply, 0);
                    // Throws if the reply carries an exception in place of the no-exception marker
                    // that Stub writes on success.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterTapShareSendCallback(ITapShareSendCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    remote.transact(Stub.TRANSACTION_unregisterTapShareSendCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendByUris(List<Uri> filePaths, TapShareSendBean tapShareSendBean) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(filePaths);
                    ParcelableHelper.writeNullableParcelable(data, tapShareSendBean, 0);
                    // FLAG_ONEWAY with a null reply returns once the call is dispatched, so
                    // nothing the service does with it is reported back to the caller.
                    remote.transact(Stub.TRANSACTION_sendByUris, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendByString(String content, TapShareSendBean tapShareSendBean) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(content);
                    ParcelableHelper.writeNullableParcelable(data, tapShareSendBean, 0);
                    remote.transact(Stub.TRANSACTION_sendByString, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancelSend(int errorCode, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMsg);
                    remote.transact(Stub.TRANSACTION_cancelSend, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void notifyShowTipsView() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_notifyShowTipsView, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyHiddenTipsView() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_notifyHiddenTipsView, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerTapShareSendCallbackV2(ITapShareSendCallback callback, String packageName, TapShareRegisterBean registerBean) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeString(packageName);
                    ParcelableHelper.writeNullableParcelable(data, registerBean, 0);
                    remote.transact(Stub.TRANSACTION_registerTapShareSendCallbackV2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getServiceVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getServiceVersion, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException has confirmed success, matching
                    // the order in which Stub writes its reply.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void sendByLinkAndUris(String content, List<Uri> filePaths, TapShareSendBean tapShareSendBean) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(content);
                    data.writeTypedList(filePaths);
                    ParcelableHelper.writeNullableParcelable(data, tapShareSendBean, 0);
                    remote.transact(Stub.TRANSACTION_sendByLinkAndUris, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /** Default no-op implementation of ITapShareService. */
    public static class Default implements ITapShareService {
        @Override
        public IBinder asBinder() {
            // Returns null because this object is not backed by any binder.
            return null;
        }

        @Override
        public void registerTapShareSendCallback(ITapShareSendCallback callback, String packageName) throws RemoteException {
        }

        @Override
        public void unregisterTapShareSendCallback(ITapShareSendCallback callback) throws RemoteException {
        }

        @Override
        public void sendByUris(List<Uri> uris, TapShareSendBean sendBean) throws RemoteException {
        }

        @Override
        public void sendByString(String text, TapShareSendBean sendBean) throws RemoteException {
        }

        @Override
        public void cancelSend(int errorCode, String errorMsg) throws RemoteException {
        }

        @Override
        public void notifyShowTipsView() throws RemoteException {
        }

        @Override
        public void notifyHiddenTipsView() throws RemoteException {
        }

        @Override
        public void registerTapShareSendCallbackV2(ITapShareSendCallback callback, String packageName, TapShareRegisterBean registerBean) throws RemoteException {
        }

        @Override
        public int getServiceVersion() throws RemoteException {
            // Reports version 0 because no service stands behind this object.
            return 0;
        }

        @Override
        public void sendByLinkAndUris(String link, List<Uri> list, TapShareSendBean sendBean) throws RemoteException {
        }
    }
}
