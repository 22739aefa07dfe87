/*
 * Carries channel events across a Binder between two processes. The calling side wraps the remote
 * binder in a Proxy, whose methods write the interface token and their arguments into a Parcel and
 * transact it under a fixed code. The receiving side subclasses Stub, whose onTransact checks the
 * token, reads the arguments back in the same order and calls the matching abstract method.
 * asInterface chooses between the two: the local Stub when the binder was created in this process,
 * otherwise a new Proxy around it. Twelve methods go out one-way through sendOneway; getFeatures
 * alone waits for a reply.
 */
package com.xiaomi.continuity.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.PayloadInfo;

/**
 * Binder callback the connection service calls for the channels of one listener. Every event is
 * one-way (FLAG_ONEWAY), so the service never waits for the app; only getFeatures is a two-way
 * call because it returns a value. V1 and V2 variants exist side by side: an older service calls
 * the V1 ones.
 */
public interface IChannelInnerListener extends IInterface {
    /**
     * Must match on both ends; enforceInterface rejects a call whose token differs.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.channel.IChannelInnerListener";

    /**
     * The only method whose caller blocks until the listener answers; a null result travels as a
     * null string, because writeString and readString both carry null.
     */
    String getFeatures() throws RemoteException;

    void onChannelConfirm(String packageName, ServiceName serviceName, int channelId,
                          ConfirmInfo info) throws RemoteException;

    void onChannelConfirmV2(String packageName, ServiceName serviceName, int channelId,
                            ConfirmInfoV2 info) throws RemoteException;

    /**
     * The reason comes before the channel id here and in ChannelInnerListener, while
     * ChannelListener.onChannelCreateFailed takes the channel id first, so code forwarding between
     * them must swap the two ints.
     */
    void onChannelCreateFailed(String packageName, ServiceName serviceName, int reason,
                               int channelId) throws RemoteException;

    void onChannelCreated(String packageName, ServiceName serviceName, ChannelInfo channel)
            throws RemoteException;

    void onChannelCreatedV2(String packageName, ServiceName serviceName, ChannelInfoV2 channel)
            throws RemoteException;

    void onChannelFeatureChanged(String packageName, int channelId, ChannelFeatureInfo info)
            throws RemoteException;

    void onChannelRelease(int channelId, int reason) throws RemoteException;

    /**
     * The V1 receive carries no PayloadInfo; onReceivedV2 sends the same bytes with the payload
     * info added between data and message type.
     */
    void onReceived(int channelId, byte[] data, int messageType) throws RemoteException;

    /**
     * On the receiving side the unparcelled ParcelFileDescriptor is a descriptor of its own in
     * this process, so whoever ends up holding it has to close it.
     */
    void onReceivedSharedMemory(int channelId, ParcelFileDescriptor pfd, PayloadInfo info,
                                int messageType) throws RemoteException;

    void onReceivedV2(int channelId, byte[] data, PayloadInfo info, int messageType)
            throws RemoteException;

    void onRequestSocketPort(String packageName, ServiceName serviceName, int channelId)
            throws RemoteException;

    void onServerRegisterStatus(ServiceName serviceName, int status) throws RemoteException;

    /**
     * The receiving side extends this and implements all thirteen methods; the Stub keeps no
     * fields, only the static codes.
     */
    abstract class Stub extends Binder implements IChannelInnerListener {

        /**
         * Wire codes. Stub, Proxy and the service must agree on them; renumbering breaks calls
         * across processes.
         */
        static final int TRANSACTION_getFeatures = 1;
        static final int TRANSACTION_onChannelConfirm = 2;
        static final int TRANSACTION_onChannelConfirmV2 = 3;
        static final int TRANSACTION_onChannelCreateFailed = 4;
        static final int TRANSACTION_onChannelCreated = 5;
        static final int TRANSACTION_onChannelCreatedV2 = 6;
        static final int TRANSACTION_onChannelFeatureChanged = 7;
        static final int TRANSACTION_onChannelRelease = 8;
        static final int TRANSACTION_onReceived = 9;
        static final int TRANSACTION_onReceivedSharedMemory = 10;
        static final int TRANSACTION_onReceivedV2 = 11;
        static final int TRANSACTION_onRequestSocketPort = 12;
        /**
         * The codes run from 1 to 13, and FIRST_CALL_TRANSACTION is 1, so every code here falls in
         * the range where onTransact enforces the token.
         */
        static final int TRANSACTION_onServerRegisterStatus = 13;

        public Stub() {
            // Registers this object under DESCRIPTOR; without it queryLocalInterface would return
            // null and even callers in the same process would be handed a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out, so a caller that received no binder gets no listener rather than
         * a Proxy around nothing.
         */
        public static IChannelInnerListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Callers in the same process get the local object and skip parceling.
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IChannelInnerListener) {
                return (IChannelInnerListener) iIn;
            }
            // Any other binder is wrapped without a check; a binder that does not speak this
            // interface is only found out when a call reaches a Stub whose enforceInterface
            // rejects the token.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so passing the listener to the other process means
            // passing this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes carry the interface token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface throws a SecurityException on a token mismatch; after it
                // succeeds the parcel position sits at the first argument, which every Proxy
                // method writes right after the token.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query from the other side; its code lies outside the user
                // range, so no token is read for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The only case that writes to reply: writeNoException goes first so that the
                // Proxy's readException finds a success header before it reads the string.
                case TRANSACTION_getFeatures: {
                    String result = this.getFeatures();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_onChannelConfirm: {
                    // Reads follow the Proxy's write order; Java evaluates arguments left to
                    // right.
                    this.onChannelConfirm(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR), data.readInt(),
                            data.readTypedObject(ConfirmInfo.CREATOR));
                    // One-way cases leave reply untouched; returning true tells Binder the code
                    // was handled.
                    return true;
                }
                case TRANSACTION_onChannelConfirmV2: {
                    this.onChannelConfirmV2(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR), data.readInt(),
                            data.readTypedObject(ConfirmInfoV2.CREATOR));
                    return true;
                }
                case TRANSACTION_onChannelCreateFailed: {
                    this.onChannelCreateFailed(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR), data.readInt(),
                            data.readInt());
                    return true;
                }
                case TRANSACTION_onChannelCreated: {
                    // The V1 and V2 create cases differ only in which parcelable creator reads the
                    // channel info.
                    this.onChannelCreated(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR),
                            data.readTypedObject(ChannelInfo.CREATOR));
                    return true;
                }
                case TRANSACTION_onChannelCreatedV2: {
                    this.onChannelCreatedV2(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR),
                            data.readTypedObject(ChannelInfoV2.CREATOR));
                    return true;
                }
                case TRANSACTION_onChannelFeatureChanged: {
                    this.onChannelFeatureChanged(data.readString(), data.readInt(),
                            data.readTypedObject(ChannelFeatureInfo.CREATOR));
                    return true;
                }
                case TRANSACTION_onChannelRelease: {
                    this.onChannelRelease(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_onReceived: {
                    // createByteArray reads the length that writeByteArray put first, then the
                    // bytes; a null array sent by the Proxy arrives here as null.
                    this.onReceived(data.readInt(), data.createByteArray(), data.readInt());
                    return true;
                }
                case TRANSACTION_onReceivedSharedMemory: {
                    this.onReceivedSharedMemory(data.readInt(),
                            data.readTypedObject(ParcelFileDescriptor.CREATOR),
                            data.readTypedObject(PayloadInfo.CREATOR), data.readInt());
                    return true;
                }
                // V2 order is id, bytes, payload info, type, matching the Proxy's onReceivedV2
                // write by write.
                case TRANSACTION_onReceivedV2: {
                    this.onReceivedV2(data.readInt(), data.createByteArray(),
                            data.readTypedObject(PayloadInfo.CREATOR), data.readInt());
                    return true;
                }
                case TRANSACTION_onRequestSocketPort: {
                    this.onRequestSocketPort(data.readString(),
                            data.readTypedObject(ServiceName.CREATOR), data.readInt());
                    return true;
                }
                case TRANSACTION_onServerRegisterStatus: {
                    this.onServerRegisterStatus(data.readTypedObject(ServiceName.CREATOR),
                            data.readInt());
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which handles the system codes such
                    // as ping and dump and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used by the calling side; it holds only the remote binder, and each call obtains fresh
         * parcels, so one Proxy can be shared across calls.
         */
        public static class Proxy implements IChannelInnerListener {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so handing a Proxy on passes
                // along the original listener binder.
                return mRemote;
            }

            /**
             * Answered locally from the constant; no transaction is made.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getFeatures() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Both parcels come from the pool and go back in finally, even when transact
                // throws, for example a DeadObjectException after the listener's process has died.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: the thread waits here until the listener's
                    // getFeatures returns.
                    mRemote.transact(Stub.TRANSACTION_getFeatures, _data, _reply, 0);
                    // Rethrows any exception written by the remote side before the result is
                    // read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onChannelConfirm(String packageName, ServiceName serviceName,
                                         int channelId, ConfirmInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token is written first and the arguments then follow in exactly the
                    // order Stub reads them; moving one write on either side shifts every later
                    // field.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // writeTypedObject writes a presence marker before the object, so a null
                    // service name or info arrives as null through readTypedObject instead of
                    // failing to parcel.
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(channelId);
                    _data.writeTypedObject(info, 0);
                    sendOneway(Stub.TRANSACTION_onChannelConfirm, _data);
                } finally {
                    // The parcel is recycled in finally, so it is returned to the pool even when
                    // sendOneway throws.
                    _data.recycle();
                }
            }

            @Override
            public void onChannelConfirmV2(String packageName, ServiceName serviceName,
                                           int channelId, ConfirmInfoV2 info)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(channelId);
                    _data.writeTypedObject(info, 0);
                    sendOneway(Stub.TRANSACTION_onChannelConfirmV2, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChannelCreateFailed(String packageName, ServiceName serviceName,
                                              int reason, int channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(reason);
                    _data.writeInt(channelId);
                    sendOneway(Stub.TRANSACTION_onChannelCreateFailed, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChannelCreated(String packageName, ServiceName serviceName,
                                         ChannelInfo channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    // The channel info travels as one typed object; the V2 method differs only in
                    // its parcelable type and transaction code.
                    _data.writeTypedObject(channel, 0);
                    sendOneway(Stub.TRANSACTION_onChannelCreated, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChannelCreatedV2(String packageName, ServiceName serviceName,
                                           ChannelInfoV2 channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeTypedObject(channel, 0);
                    sendOneway(Stub.TRANSACTION_onChannelCreatedV2, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChannelFeatureChanged(String packageName, int channelId,
                                                ChannelFeatureInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(channelId);
                    _data.writeTypedObject(info, 0);
                    sendOneway(Stub.TRANSACTION_onChannelFeatureChanged, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChannelRelease(int channelId, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Release carries only the channel id and reason, with no package or service
                    // name, so the receiver has to find the channel by id alone.
                    _data.writeInt(channelId);
                    _data.writeInt(reason);
                    sendOneway(Stub.TRANSACTION_onChannelRelease, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReceived(int channelId, byte[] data, int messageType)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    // The whole array is copied into the parcel, length first; the shared-memory
                    // variant sends a file descriptor in place of the bytes.
                    _data.writeByteArray(data);
                    _data.writeInt(messageType);
                    sendOneway(Stub.TRANSACTION_onReceived, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReceivedSharedMemory(int channelId, ParcelFileDescriptor pfd,
                                               PayloadInfo info, int messageType)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    // Flags 0 leave the sender's own descriptor open after writing; the receiver
                    // gets a separate descriptor for the same file.
                    _data.writeTypedObject(pfd, 0);
                    _data.writeTypedObject(info, 0);
                    _data.writeInt(messageType);
                    sendOneway(Stub.TRANSACTION_onReceivedSharedMemory, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReceivedV2(int channelId, byte[] data, PayloadInfo info,
                                     int messageType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelId);
                    _data.writeByteArray(data);
                    _data.writeTypedObject(info, 0);
                    _data.writeInt(messageType);
                    sendOneway(Stub.TRANSACTION_onReceivedV2, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRequestSocketPort(String packageName, ServiceName serviceName,
                                            int channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(channelId);
                    sendOneway(Stub.TRANSACTION_onRequestSocketPort, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onServerRegisterStatus(ServiceName serviceName, int status)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The service name may be null; the presence marker written with it lets the
                    // Stub read it back as null.
                    _data.writeTypedObject(serviceName, 0);
                    _data.writeInt(status);
                    sendOneway(Stub.TRANSACTION_onServerRegisterStatus, _data);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * FLAG_ONEWAY with no reply parcel: the call returns once the transaction is queued,
             * and an exception thrown by the listener never reaches the caller.
             */
            private void sendOneway(int code, Parcel data) throws RemoteException {
                // A RemoteException such as DeadObjectException can still be thrown here when the
                // binder is gone; it reaches the Proxy method's caller after the finally block has
                // recycled the parcel.
                mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
            }
        }
    }
}
