/*
 * Stub is the service-side base that ties a Binder to DESCRIPTOR. asInterface turns a binder
 * handed out by the service into either that local object or a Proxy. Each Proxy method follows
 * one pattern: take request and reply parcels from the pool, then write the interface token and
 * the arguments in the order the service reads them. It then transacts under the method's code,
 * lets readException rethrow a service failure, reads the result and recycles both parcels in
 * finally. Adding or reordering an argument means changing the writes here and the reads in the
 * service together.
 */
package com.xiaomi.continuity;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.continuity.channel.ChannelConfirmOptions;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.IChannelInnerListener;
import com.xiaomi.continuity.channel.ISendResultCallback;
import com.xiaomi.continuity.channel.ReturnValueWrapper;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.LinkAddress;

/**
 * Binder contract of the connection service ("continuity_connection" in the continuity service
 * manager). The app calls it through channel.ContinuityConnectionManager; every call that acts for
 * the app passes the app's package name first. Older services know only the first-generation calls
 * (createChannel, registerChannelListener, confirmChannel); the V2/V3 and byAddress calls are used
 * only when the service reports the matching feature in getApiFeature.
 *
 * <p>Calls are two-way: they wait for the service and rethrow its exceptions. Channel events come
 * back through the IChannelInnerListener passed at creation or registration, send results through
 * the ISendResultCallback passed with each send.
 */
public interface IContinuityConnectionManager extends IInterface {
    /**
     * Must match on both ends; enforceInterface rejects a call whose token differs.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.IContinuityConnectionManager";

    /**
     * The service's feature string, parsed with VersionFeatureHelper.
     */
    String getApiFeature() throws RemoteException;

    /**
     * @return the new channel id, or a negative code when no channel will be created
     */
    int createChannel(String packageName, String deviceId, ServiceName serviceName,
                      ClientChannelOptions options, IChannelInnerListener listener)
            throws RemoteException;

    /**
     * Like createChannel but with the second-generation client options; the proxy writes the same
     * five fields in the same order under code 3.
     */
    int createChannelV2(String packageName, String deviceId, ServiceName serviceName,
                        ClientChannelOptionsV2 options, IChannelInnerListener listener)
            throws RemoteException;

    /**
     * Addresses the peer by LinkAddress in place of a device id; on the wire the address sits
     * where deviceId sits in createChannel.
     */
    int createChannelbyAddress(String packageName, LinkAddress address, ServiceName serviceName,
                               ClientChannelOptions options, IChannelInnerListener listener)
            throws RemoteException;

    /**
     * Combines the address form with the second-generation options, under code 5.
     */
    int createChannelbyAddressV2(String packageName, LinkAddress address,
                                 ServiceName serviceName, ClientChannelOptionsV2 options,
                                 IChannelInnerListener listener) throws RemoteException;

    /**
     * @return 0 when registered, an error code otherwise
     */
    int registerChannelListener(String packageName, ServiceName serviceName,
                                ServerChannelOptions options, IChannelInnerListener listener)
            throws RemoteException;

    /**
     * Same layout as registerChannelListener but with ServerChannelOptionsV2, under code 7.
     */
    int registerChannelListenerV2(String packageName, ServiceName serviceName,
                                  ServerChannelOptionsV2 options, IChannelInnerListener listener)
            throws RemoteException;

    /**
     * Takes no package name; on the wire the registration is named by serviceName alone.
     */
    int unregisterChannelListener(ServiceName serviceName) throws RemoteException;

    /**
     * Returns nothing, yet the call still waits for the reply, so a failure in the service
     * surfaces here as an exception.
     */
    void confirmChannel(int channelId, int result) throws RemoteException;

    /**
     * Adds a string to the confirmation; a null string travels as null.
     */
    void confirmChannelV2(int channelId, int result, String userData) throws RemoteException;

    void confirmChannelV3(int channelId, int result, ChannelConfirmOptions options)
            throws RemoteException;

    void destroyChannel(int channelId) throws RemoteException;

    /**
     * @return 0 when the data was queued; the outcome arrives through callback
     */
    int send(int channelId, byte[] data, Bundle options, ISendResultCallback callback)
            throws RemoteException;

    /**
     * Hands the data over as a file descriptor instead of a byte array, so the payload itself does
     * not have to fit in the transaction buffer.
     */
    int sendSharedMemory(int channelId, ParcelFileDescriptor data, Bundle options,
                         ISendResultCallback callback) throws RemoteException;

    /**
     * Answers onRequestSocketPort: the local port the app listens on, 0 when it failed.
     */
    void notifyChannelServerCreated(int channelId, int port) throws RemoteException;

    /**
     * Arguments go serviceName first, then channelId, the reverse of most channel calls.
     */
    void notifyChannelServerConnected(ServiceName serviceName, int channelId)
            throws RemoteException;

    Bundle getChannelInfoExt(int channelId, int infoType) throws RemoteException;

    /**
     * The error code and, on success, the chosen medium under "key_medium_type".
     */
    ReturnValueWrapper chooseBizBestMedium(String deviceId, Bundle params) throws RemoteException;

    /**
     * The capitalised name is part of the interface, so implementations must use it as written.
     */
    int SetChannelOptions(int channelId, Bundle options) throws RemoteException;

    /**
     * Reads the options named in options; the values are written into result.
     */
    int GetChannelOptions(int channelId, Bundle options, Bundle result) throws RemoteException;

    /**
     * An implementation supplies the interface methods, and the constructor registers it under
     * DESCRIPTOR.
     */
    abstract class Stub extends Binder implements IContinuityConnectionManager {

        /**
         * Wire codes. The Proxy and the service must agree on them; renumbering breaks calls
         * across processes.
         */
        static final int TRANSACTION_getApiFeature = 1;
        /**
         * Codes run from 1 to 20 in declaration order with no gaps, starting at
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_createChannel = 2;
        static final int TRANSACTION_createChannelV2 = 3;
        static final int TRANSACTION_createChannelbyAddress = 4;
        static final int TRANSACTION_createChannelbyAddressV2 = 5;
        static final int TRANSACTION_registerChannelListener = 6;
        static final int TRANSACTION_registerChannelListenerV2 = 7;
        static final int TRANSACTION_unregisterChannelListener = 8;
        static final int TRANSACTION_confirmChannel = 9;
        static final int TRANSACTION_confirmChannelV2 = 10;
        static final int TRANSACTION_confirmChannelV3 = 11;
        static final int TRANSACTION_destroyChannel = 12;
        static final int TRANSACTION_send = 13;
        static final int TRANSACTION_sendSharedMemory = 14;
        static final int TRANSACTION_notifyChannelServerCreated = 15;
        static final int TRANSACTION_notifyChannelServerConnected = 16;
        static final int TRANSACTION_getChannelInfoExt = 17;
        static final int TRANSACTION_chooseBizBestMedium = 18;
        static final int TRANSACTION_SetChannelOptions = 19;
        static final int TRANSACTION_GetChannelOptions = 20;

        /**
         * attachInterface lets queryLocalInterface on this binder return the object itself, which
         * asInterface relies on for in-process callers.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IContinuityConnectionManager asInterface(IBinder binder) {
            // A null binder yields null, so callers must check the result.
            if (binder == null) {
                return null;
            }
            // Callers in the same process get the local object and skip parceling.
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IContinuityConnectionManager) {
                return (IContinuityConnectionManager) iIn;
            }
            // A binder from another process, or one whose local object is not this interface, is
            // wrapped in a new Proxy on each call.
            return new Proxy(binder);
        }

        /**
         * The stub is its own binder, so asBinder hands out this object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side: holds only the remote binder, and every method blocks the calling thread
         * until the service replies.
         */
        public static class Proxy implements IContinuityConnectionManager {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token the proxy writes first into every request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getApiFeature() throws RemoteException {
                // Parcels come from a shared pool. Both are returned in finally, even when
                // transact or readException throws, and must not be used afterwards.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call two-way. transact throws RemoteException, such as
                    // DeadObjectException when the service process has died.
                    mRemote.transact(Stub.TRANSACTION_getApiFeature, _data, _reply, 0);
                    // Rethrows an exception written by the service before the result is read.
                    _reply.readException();
                    // Null when the service wrote a null string.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createChannel(String packageName, String deviceId, ServiceName serviceName, ClientChannelOptions options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(deviceId);
                    // writeTypedObject first writes a marker int: 1 followed by the object, or
                    // just 0 for null. A null serviceName or options therefore arrives as null,
                    // and flags 0 asks for no return-value handling.
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(options, 0);
                    // Passes the listener's binder, or null, so the service can call back into
                    // this process through it.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_createChannel, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createChannelV2(String packageName, String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(deviceId);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(listener);
                    // The writes match createChannel's; only the options class and the transaction
                    // code differ, so the service tells the two versions apart by code.
                    mRemote.transact(Stub.TRANSACTION_createChannelV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createChannelbyAddress(String packageName, LinkAddress address, ServiceName serviceName, ClientChannelOptions options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // The address takes the position deviceId has in createChannel; the service
                    // reads it as a typed LinkAddress.
                    _data.writeTypedObject(address, 0);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_createChannelbyAddress, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createChannelbyAddressV2(String packageName, LinkAddress address, ServiceName serviceName, ClientChannelOptionsV2 options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(address, 0);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(listener);
                    // The layout matches createChannelbyAddress; only the options type and code 5
                    // set it apart.
                    mRemote.transact(Stub.TRANSACTION_createChannelbyAddressV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerChannelListener(String packageName, ServiceName serviceName, ServerChannelOptions options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // No device id here: the listener is described by service name and options,
                    // with the listener written last as in the create calls.
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_registerChannelListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerChannelListenerV2(String packageName, ServiceName serviceName, ServerChannelOptionsV2 options, IChannelInnerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    // Typed as ServerChannelOptionsV2 and sent under code 7, so the service reads
                    // the newer class.
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_registerChannelListenerV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unregisterChannelListener(ServiceName serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(serviceName, 0);
                    mRemote.transact(Stub.TRANSACTION_unregisterChannelListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void confirmChannel(int channelId, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeInt(result);
                    mRemote.transact(Stub.TRANSACTION_confirmChannel, _data, _reply, 0);
                    // Nothing follows in the reply, but readException is still needed to surface a
                    // failure.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void confirmChannelV2(int channelId, int result, String userData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeInt(result);
                    // writeString sends null as a length of -1, which the service reads back as
                    // null.
                    _data.writeString(userData);
                    mRemote.transact(Stub.TRANSACTION_confirmChannelV2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void confirmChannelV3(int channelId, int result, ChannelConfirmOptions options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeInt(result);
                    // The third value here is a typed object, where confirmChannelV2 sends a
                    // string in that position; the code tells the service which one to read.
                    _data.writeTypedObject(options, 0);
                    mRemote.transact(Stub.TRANSACTION_confirmChannelV3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroyChannel(int channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the channel id is sent; the reply carries nothing but the exception
                    // status.
                    _data.writeInt(channelId);
                    mRemote.transact(Stub.TRANSACTION_destroyChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int send(int channelId, byte[] data, Bundle options, ISendResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    // Writes the length and then every byte into the transaction, with null as
                    // length -1. An array too large for the binder buffer makes transact throw
                    // TransactionTooLargeException.
                    _data.writeByteArray(data);
                    _data.writeTypedObject(options, 0);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendSharedMemory(int channelId, ParcelFileDescriptor data, Bundle options, ISendResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    // With flags 0 the descriptor is duplicated into the service while the caller
                    // keeps its own copy open, so closing it stays the caller's job.
                    _data.writeTypedObject(data, 0);
                    _data.writeTypedObject(options, 0);
                    // The callback travels as a binder, as in send, and gets the outcome later.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_sendSharedMemory, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyChannelServerCreated(int channelId, int port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeInt(port);
                    mRemote.transact(Stub.TRANSACTION_notifyChannelServerCreated, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyChannelServerConnected(ServiceName serviceName, int channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The service reads serviceName before channelId, so these two writes must
                    // stay in this order.
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(channelId);
                    mRemote.transact(Stub.TRANSACTION_notifyChannelServerConnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getChannelInfoExt(int channelId, int infoType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeInt(infoType);
                    mRemote.transact(Stub.TRANSACTION_getChannelInfoExt, _data, _reply, 0);
                    _reply.readException();
                    // readTypedObject returns null when the service wrote the 0 marker, so the
                    // Bundle may be null.
                    Bundle _result = _reply.readTypedObject(Bundle.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ReturnValueWrapper chooseBizBestMedium(String deviceId, Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // deviceId goes without a package name, unlike the create and register calls.
                    _data.writeString(deviceId);
                    // params may be null; it travels behind a presence marker like the other typed
                    // objects.
                    _data.writeTypedObject(params, 0);
                    mRemote.transact(Stub.TRANSACTION_chooseBizBestMedium, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service wrote no wrapper.
                    ReturnValueWrapper _result = _reply.readTypedObject(ReturnValueWrapper.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SetChannelOptions(int channelId, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeTypedObject(options, 0);
                    // options goes out as a typed object; the reply holds only the int status.
                    mRemote.transact(Stub.TRANSACTION_SetChannelOptions, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int GetChannelOptions(int channelId, Bundle options, Bundle result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    // result is not written into the request; only options goes out, and result is
                    // filled from the reply.
                    _data.writeTypedObject(options, 0);
                    mRemote.transact(Stub.TRANSACTION_GetChannelOptions, _data, _reply, 0);
                    _reply.readException();
                    // The return code comes first in the reply and the out Bundle's marker after
                    // it; reading them in another order would misread both.
                    int _result = _reply.readInt();
                    // result is an out parameter: the service's values are read into the
                    // caller's Bundle.
                    if (_reply.readInt() != 0) {
                        // result must not be null when the service returns values, since they are
                        // read into it in place; with a 0 marker it keeps whatever it held.
                        result.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
