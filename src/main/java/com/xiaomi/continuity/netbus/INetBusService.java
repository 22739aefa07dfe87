/*
 * Defines the binder contract for a net-bus service along with both ends of its transport. Callers
 * get an INetBusService from Stub.asInterface, which returns the in-process implementation
 * directly or wraps a remote binder in Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel in a fixed order, then sends it with a numbered code and the one-way
 * flag, so no reply is ever read and results can only come back through the ResultReceiver
 * argument. On the service side Stub.onTransact checks the token, reads the arguments back in that
 * same order and calls the matching abstract method. _Parcel encodes nullable Parcelables behind a
 * presence int, and Default gives no-op bodies for every method.
 */
package com.xiaomi.continuity.netbus;

import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface INetBusService extends IInterface {
    /**
     * Every Proxy call writes this string as its interface token, onTransact checks it with
     * enforceInterface, and the Stub constructor registers it for queryLocalInterface. Changing it
     * on only one side makes enforceInterface reject every call in the checked range and stops
     * asInterface from finding the local object.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.netbus.INetBusService";

    /**
     * Every method returns void, because Proxy sends each call one-way and never reads a reply.
     * For every method except track, the ResultReceiver is the only channel the signature gives
     * back to the caller.
     */
    void RegisterService(IBinder binder, String service_name, String package_name, ResultReceiver resultReceiver) throws RemoteException;

    void confirmConnection(String address, int replyType, byte[] message, ResultReceiver resultReceiver) throws RemoteException;

    void disconnect(String address, ResultReceiver resultReceiver) throws RemoteException;

    void getErrMsgMaps(ResultReceiver resultReceiver) throws RemoteException;

    void getVersion(ResultReceiver resultReceiver) throws RemoteException;

    void refreshHeartbeat(String address, ResultReceiver resultReceiver) throws RemoteException;

    void registerConnectionListener(IBinder binder, String packageName, String serverName, ServerConnectionOptions options, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException;

    void registerDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException;

    void registerDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException;

    void registerEventListener(IBinder binder, IntentFilter intentFilter, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException;

    void registerPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException;

    void requestConnection(String packageName, String serverName, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException;

    void requestConnectionbyAddress(LinkAddress address, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException;

    void sendPayload(String address, byte[] payloadBytes, PayloadOptions options, ResultReceiver resultReceiver) throws RemoteException;

    void setAdvertisingConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException;

    void setDiscoveryConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException;

    void setHeartbeatMode(String address, int mode, ResultReceiver resultReceiver) throws RemoteException;

    void startAdvertising(IBinder binder, String packageName, String serviceName, StartAdvertisingOptions advertisingOptions, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException;

    void startAdvertisingV2(IBinder binder, String packageName, String serviceName, StartAdvertisingOptionsV2 options, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException;

    void startConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException;

    void startDiscovery(IBinder binder, String packageName, String serviceName, StartDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException;

    void startDiscoveryV2(IBinder binder, String packageName, String serviceName, StartDiscoveryOptionsV2 options, ResultReceiver resultReceiver) throws RemoteException;

    void stopAdvertising(IBinder binder, String packageName, String serverName, StopAdvertisingOptions advertisingOptions, ResultReceiver resultReceiver) throws RemoteException;

    void stopConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException;

    void stopDiscovery(IBinder binder, String packageName, StopDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException;

    /**
     * The only method with no ResultReceiver, so the caller gets no outcome at all. A null bundle
     * is sent as presence int 0 and arrives at the service as null.
     */
    void track(String event, Bundle bundle) throws RemoteException;

    void unregisterConnectionListener(IBinder binder, String packageName, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException;

    void unregisterDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException;

    void unregisterDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException;

    void unregisterEventListener(IBinder binder, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException;

    void unregisterPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException;

    /**
     * Service-side base class that turns incoming transactions into calls on the abstract methods
     * below. Its constructor registers the object under DESCRIPTOR, so in-process callers reach it
     * through asInterface without any parceling.
     */
    abstract class Stub extends Binder implements INetBusService {
        /**
         * These are the transaction codes, one distinct value for each of the 31 methods, covering
         * 1 through 31. Proxy sends the same numbers as literals and onTransact switches on them,
         * so renumbering a method means changing the constant, the Proxy literal and the case
         * label together.
         */
        static final int TRANSACTION_RegisterService = 3;
        static final int TRANSACTION_confirmConnection = 16;
        static final int TRANSACTION_disconnect = 19;
        static final int TRANSACTION_getErrMsgMaps = 2;
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_refreshHeartbeat = 18;
        static final int TRANSACTION_registerConnectionListener = 20;
        static final int TRANSACTION_registerDiscoveryListener = 10;
        static final int TRANSACTION_registerDiscoveryListenerV2 = 28;
        static final int TRANSACTION_registerEventListener = 30;
        static final int TRANSACTION_registerPayloadListener = 23;
        static final int TRANSACTION_requestConnection = 14;
        static final int TRANSACTION_requestConnectionbyAddress = 15;
        static final int TRANSACTION_sendPayload = 22;
        static final int TRANSACTION_setAdvertisingConfig = 6;
        static final int TRANSACTION_setDiscoveryConfig = 9;
        static final int TRANSACTION_setHeartbeatMode = 17;
        static final int TRANSACTION_startAdvertising = 4;
        static final int TRANSACTION_startAdvertisingV2 = 26;
        static final int TRANSACTION_startConnectionServer = 12;
        static final int TRANSACTION_startDiscovery = 7;
        static final int TRANSACTION_startDiscoveryV2 = 25;
        static final int TRANSACTION_stopAdvertising = 5;
        static final int TRANSACTION_stopConnectionServer = 13;
        static final int TRANSACTION_stopDiscovery = 8;
        static final int TRANSACTION_track = 27;
        static final int TRANSACTION_unregisterConnectionListener = 21;
        static final int TRANSACTION_unregisterDiscoveryListener = 11;
        static final int TRANSACTION_unregisterDiscoveryListenerV2 = 29;
        static final int TRANSACTION_unregisterEventListener = 31;
        static final int TRANSACTION_unregisterPayloadListener = 24;

        /**
         * Client side used when the binder belongs to another process. It holds no state except
         * the remote binder, and each method builds a fresh Parcel for every call.
         */
        public static class Proxy implements INetBusService {
            /**
             * Set once by the constructor. Every transact goes through it, and asBinder hands it
             * back unchanged.
             */
            private IBinder mRemote;

            /**
             * Stores the binder without checking it. asInterface only builds a Proxy after
             * confirming the binder is non-null and has no local INetBusService.
             */
            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token that every call writes first. It is not used inside this
             * class itself.
             */
            public String getInterfaceDescriptor() {
                return INetBusService.DESCRIPTOR;
            }

            /**
             * Simplest call shape: the token, then the receiver as presence int 1 plus its
             * contents, or just int 0 when the receiver is null. Case 1 of onTransact reads
             * exactly this layout.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void getVersion(ResultReceiver resultReceiver) throws RemoteException {
                // Parcels come from a pool; the finally block returns this one even when transact
                // throws RemoteException, so a failed call does not leak it.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    // Code 1 matches TRANSACTION_getVersion. Flags 1 is the one-way flag, so
                    // transact returns without waiting for the service and the reply parcel is
                    // null; any version reaches the caller later through the receiver.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void getErrMsgMaps(ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Wire layout is token, binder, service_name, package_name, then the typed receiver,
             * and case 3 reads it back in that order. Null strings survive the trip, because
             * writeString(null) is read back as null by readString.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void RegisterService(IBinder binder, String service_name, String package_name, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    // The caller's binder travels as a strong reference, and the service side
                    // reads it back as a plain IBinder without wrapping it in any interface.
                    data.writeStrongBinder(binder);
                    data.writeString(service_name);
                    data.writeString(package_name);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is token, binder, packageName, serviceName, options with presence int,
             * advertisingData, scanResponse, then the receiver. Each byte array carries its own
             * length prefix, and a null array is read back as null by createByteArray.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void startAdvertising(IBinder binder, String packageName, String serviceName, StartAdvertisingOptions advertisingOptions, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serviceName);
                    // The options go before the two arrays because case 4 reads them in that
                    // position. Moving any write here without moving the matching read shifts
                    // every later field.
                    INetBusService._Parcel.writeTypedToParcel(data, advertisingOptions, 0);
                    data.writeByteArray(advertisingData);
                    data.writeByteArray(scanResponse);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(4, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same prefix as startAdvertising (binder and two strings), but the options type is
             * StopAdvertisingOptions and no byte arrays follow. Case 5 reads two strings, so
             * serverName cannot be dropped here alone.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void stopAdvertising(IBinder binder, String packageName, String serverName, StopAdvertisingOptions advertisingOptions, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serverName);
                    INetBusService._Parcel.writeTypedToParcel(data, advertisingOptions, 0);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(5, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is binder, an int, a long, then the receiver. The long takes eight bytes, so
             * case 6 must read it with readLong; for example, configType 2 with value 5000L comes
             * back as exactly 2 and 5000L.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void setAdvertisingConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeInt(configType);
                    data.writeLong(value);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(6, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is binder, packageName, serviceName, typed StartDiscoveryOptions, then
             * receiver, all read back by case 7.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void startDiscovery(IBinder binder, String packageName, String serviceName, StartDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serviceName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(7, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Unlike startDiscovery, this writes only one string before the options, and case 8
             * reads only one. Adding a serviceName here would need the matching read added there.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void stopDiscovery(IBinder binder, String packageName, StopDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(8, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Byte-for-byte the same layout as setAdvertisingConfig. Only the code (9 instead of
             * 6) tells the service which method to call, so the two literals must not be swapped.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void setDiscoveryConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeInt(configType);
                    data.writeLong(value);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(9, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * The listener is sent with writeStrongInterface as its binder. Case 10 reads that
             * binder and wraps it with IDiscoveryListener.Stub.asInterface, so the service calls
             * back into the client through it.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void registerDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iDiscoveryListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(10, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same layout as registerDiscoveryListener under code 11. What the service receives is
             * a wrapper around the listener's binder, not the client's Java object.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void unregisterDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iDiscoveryListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(11, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is binder, packageName, an int option, then the receiver.
             * stopConnectionServer writes the same layout, and only codes 12 and 13 tell the two
             * apart.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void startConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeInt(connectionOption);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(12, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Mirror of startConnectionServer under code 13, read back by case 13 in the same
             * order.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void stopConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeInt(connectionOption);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(13, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Unlike most calls this one sends no caller binder. It starts with three strings,
             * then typed options, the listener's binder and the receiver, which is the order case
             * 14 reads.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void requestConnection(String packageName, String serverName, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(serverName);
                    data.writeString(deviceName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    data.writeStrongInterface(connectionListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(14, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * The address goes first as a typed LinkAddress, so a null address is sent as presence
             * int 0 and arrives as null in case 15. The remaining fields follow requestConnection
             * minus packageName and serverName.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void requestConnectionbyAddress(LinkAddress address, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    INetBusService._Parcel.writeTypedToParcel(data, address, 0);
                    data.writeString(deviceName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    data.writeStrongInterface(connectionListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(15, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is address string, replyType int, message byte array, then receiver. A null
             * message round-trips as null through writeByteArray and createByteArray.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void confirmConnection(String address, int replyType, byte[] message, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(address);
                    data.writeInt(replyType);
                    data.writeByteArray(message);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(16, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is address string, mode int, then receiver, read back by case 17 in that
             * order.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void setHeartbeatMode(String address, int mode, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(address);
                    data.writeInt(mode);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(17, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Address plus receiver only. disconnect uses the identical layout, and code 18 versus
             * 19 alone decides which method the service runs.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void refreshHeartbeat(String address, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(address);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(18, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same two-field layout as refreshHeartbeat, sent under code 19.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void disconnect(String address, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(address);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(19, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Layout is binder, packageName, serverName, typed ServerConnectionOptions, listener
             * binder, then receiver. Case 20 wraps the listener binder with
             * IServerConnectionListener.Stub.asInterface.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void registerConnectionListener(IBinder binder, String packageName, String serverName, ServerConnectionOptions options, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serverName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    data.writeStrongInterface(iServerConnectionListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(20, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Omits serverName and the options that registerConnectionListener sends. Case 21
             * reads only binder, package name, listener and receiver.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void unregisterConnectionListener(IBinder binder, String packageName, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iServerConnectionListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(21, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * The whole payload array is copied into this one parcel, with no splitting here.
             * Layout is address, payloadBytes, typed PayloadOptions, then receiver, as case 22
             * expects.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void sendPayload(String address, byte[] payloadBytes, PayloadOptions options, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(address);
                    data.writeByteArray(payloadBytes);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(22, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same shape as the discovery listener calls, but the listener is an IPayloadListener
             * sent under code 23.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void registerPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iPayloadListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(23, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Mirror of registerPayloadListener under code 24.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void unregisterPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iPayloadListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(24, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same field order as startDiscovery; only the options type (StartDiscoveryOptionsV2)
             * and the code (25) differ. Case 25 must use the V2 CREATOR, or the options bytes are
             * misread.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void startDiscoveryV2(IBinder binder, String packageName, String serviceName, StartDiscoveryOptionsV2 options, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serviceName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(25, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same field order as startAdvertising with StartAdvertisingOptionsV2 under code 26.
             * Case 26 reads the two byte arrays after the options, exactly as they are written
             * here.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void startAdvertisingV2(IBinder binder, String packageName, String serviceName, StartAdvertisingOptionsV2 options, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeString(serviceName);
                    INetBusService._Parcel.writeTypedToParcel(data, options, 0);
                    data.writeByteArray(advertisingData);
                    data.writeByteArray(scanResponse);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(26, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Event name then a typed Bundle; no receiver is written. Case 27 reads just these two
             * fields.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void track(String event, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeString(event);
                    INetBusService._Parcel.writeTypedToParcel(data, bundle, 0);
                    this.mRemote.transact(27, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Identical layout to registerDiscoveryListener under code 28. The service tells the
             * two apart only by the code.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void registerDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iDiscoveryListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(28, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Identical layout to unregisterDiscoveryListener under code 29.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void unregisterDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(packageName);
                    data.writeStrongInterface(iDiscoveryListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(29, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * The IntentFilter sits between the caller binder and the listener binder as a typed
             * parcelable. Case 30 reads it with IntentFilter.CREATOR at that position.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void registerEventListener(IBinder binder, IntentFilter intentFilter, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    INetBusService._Parcel.writeTypedToParcel(data, intentFilter, 0);
                    data.writeStrongInterface(iEventListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(30, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Sends no filter, only the caller binder, the listener binder and the receiver,
             * matching the three reads in case 31.
             */
            @Override // com.xiaomi.continuity.netbus.INetBusService
            public void unregisterEventListener(IBinder binder, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INetBusService.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeStrongInterface(iEventListener);
                    INetBusService._Parcel.writeTypedToParcel(data, resultReceiver, 0);
                    this.mRemote.transact(31, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface makes queryLocalInterface on this binder return this object, which lets
         * asInterface skip the Proxy for in-process callers.
         */
        public Stub() {
            attachInterface(this, INetBusService.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder whose local interface is an INetBusService is
         * returned as is, so its calls run directly on the implementation. Anything else gets a
         * new Proxy on every call, so callers that need one shared instance must cache it
         * themselves.
         */
        public static INetBusService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(INetBusService.DESCRIPTOR);
            // The instanceof test also covers a local interface registered under this descriptor
            // that is some other type; in that case the binder is treated as remote and wrapped.
            if (localInterface == null || !(localInterface instanceof INetBusService)) {
                return new Proxy(binder);
            }
            return (INetBusService) localInterface;
        }

        /**
         * The stub is its own binder, which is what gets passed when this service is handed to
         * another process.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction by code. Each case reads the arguments in the order
         * the matching Proxy method wrote them, calls the abstract method and returns true.
         * Nothing is written to reply for these codes, since every call arrives one-way.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the call range 1 to 16777215 have their token checked. The
            // interface-query code lies outside that range, so it is answered below without a
            // token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(INetBusService.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: reply with the descriptor
            if (code == 1598968902) {
                reply.writeString(INetBusService.DESCRIPTOR);
                return true;
            }
            // Java evaluates method arguments from left to right, so the nested reads in each call
            // consume the parcel in written order. Reordering the arguments in any case changes
            // which bytes each read receives.
            switch (code) {
                case 1:
                    // If the caller passed a null receiver, the presence int is 0 and getVersion
                    // is called with null.
                    getVersion(_Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 2:
                    getErrMsgMaps(_Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 3:
                    // Reads the binder, then service_name, then package_name, matching the three
                    // writes in Proxy.RegisterService.
                    RegisterService(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 4:
                    // Both byte arrays are read with createByteArray, which allocates a new array
                    // sized by the length prefix, or returns null for an array sent as null.
                    startAdvertising(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, StartAdvertisingOptions.CREATOR), data.createByteArray(), data.createByteArray(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 5:
                    stopAdvertising(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, StopAdvertisingOptions.CREATOR), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 6:
                    // readInt and then readLong, matching the Proxy's int-then-long writes;
                    // setDiscoveryConfig in case 9 reads the same shape.
                    setAdvertisingConfig(data.readStrongBinder(), data.readInt(), data.readLong(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 7:
                    startDiscovery(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, StartDiscoveryOptions.CREATOR), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 8:
                    stopDiscovery(data.readStrongBinder(), data.readString(), _Parcel.readTypedFromParcel(data, StopDiscoveryOptions.CREATOR), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 9:
                    setDiscoveryConfig(data.readStrongBinder(), data.readInt(), data.readLong(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 10:
                    // The listener arrives as a raw binder and is wrapped with the discovery
                    // listener stub's asInterface before the call.
                    registerDiscoveryListener(data.readStrongBinder(), data.readString(), IDiscoveryListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 11:
                    unregisterDiscoveryListener(data.readStrongBinder(), data.readString(), IDiscoveryListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 12:
                    startConnectionServer(data.readStrongBinder(), data.readString(), data.readInt(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 13:
                    stopConnectionServer(data.readStrongBinder(), data.readString(), data.readInt(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 14:
                    // No caller binder is read here; the three strings come first, then the
                    // options, the listener and the receiver.
                    requestConnection(data.readString(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, ClientConnectionOptions.CREATOR), IClientConnectionListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 15:
                    // LinkAddress is read first through its CREATOR after its presence int,
                    // matching Proxy.requestConnectionbyAddress.
                    requestConnectionbyAddress(_Parcel.readTypedFromParcel(data, LinkAddress.CREATOR), data.readString(), _Parcel.readTypedFromParcel(data, ClientConnectionOptions.CREATOR), IClientConnectionListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 16:
                    confirmConnection(data.readString(), data.readInt(), data.createByteArray(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 17:
                    setHeartbeatMode(data.readString(), data.readInt(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 18:
                    refreshHeartbeat(data.readString(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 19:
                    disconnect(data.readString(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 20:
                    registerConnectionListener(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, ServerConnectionOptions.CREATOR), IServerConnectionListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 21:
                    unregisterConnectionListener(data.readStrongBinder(), data.readString(), IServerConnectionListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 22:
                    // The payload is copied out of the parcel into a new array before sendPayload
                    // runs.
                    sendPayload(data.readString(), data.createByteArray(), _Parcel.readTypedFromParcel(data, PayloadOptions.CREATOR), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 23:
                    registerPayloadListener(data.readStrongBinder(), data.readString(), IPayloadListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 24:
                    unregisterPayloadListener(data.readStrongBinder(), data.readString(), IPayloadListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 25:
                    startDiscoveryV2(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, StartDiscoveryOptionsV2.CREATOR), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 26:
                    startAdvertisingV2(data.readStrongBinder(), data.readString(), data.readString(), _Parcel.readTypedFromParcel(data, StartAdvertisingOptionsV2.CREATOR), data.createByteArray(), data.createByteArray(), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case 27:
                    // The Bundle is rebuilt with Bundle.CREATOR, and there is no receiver to read.
                    track(data.readString(), _Parcel.readTypedFromParcel(data, Bundle.CREATOR));
                    return true;
                case 28:
                    registerDiscoveryListenerV2(data.readStrongBinder(), data.readString(), IDiscoveryListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case TRANSACTION_unregisterDiscoveryListenerV2 /* 29 */:
                    unregisterDiscoveryListenerV2(data.readStrongBinder(), data.readString(), IDiscoveryListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case TRANSACTION_registerEventListener /* 30 */:
                    // The IntentFilter is read between the two binders, matching the Proxy's write
                    // order.
                    registerEventListener(data.readStrongBinder(), _Parcel.readTypedFromParcel(data, IntentFilter.CREATOR), IEventListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                case TRANSACTION_unregisterEventListener /* 31 */:
                    unregisterEventListener(data.readStrongBinder(), IEventListener.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedFromParcel(data, ResultReceiver.CREATOR));
                    return true;
                default:
                    // Codes without a case go to Binder.onTransact, which handles the framework's
                    // own codes and reports any other as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implements every method as an empty body that does nothing and raises nothing.
     */
    public static class Default implements INetBusService {
        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void getVersion(ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void getErrMsgMaps(ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void RegisterService(IBinder binder, String service_name, String package_name, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void startAdvertising(IBinder binder, String packageName, String serviceName, StartAdvertisingOptions advertisingOptions, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void stopAdvertising(IBinder binder, String packageName, String serviceName, StopAdvertisingOptions stopAdvertisingOptions, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void setAdvertisingConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void startDiscovery(IBinder binder, String packageName, String serviceName, StartDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void stopDiscovery(IBinder binder, String packageName, StopDiscoveryOptions options, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void setDiscoveryConfig(IBinder binder, int configType, long value, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void registerDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void unregisterDiscoveryListener(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void startConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void stopConnectionServer(IBinder binder, String packageName, int connectionOption, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void requestConnection(String packageName, String serverName, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void requestConnectionbyAddress(LinkAddress address, String deviceName, ClientConnectionOptions options, IClientConnectionListener connectionListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void confirmConnection(String address, int replyType, byte[] message, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void setHeartbeatMode(String address, int mode, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void refreshHeartbeat(String address, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void disconnect(String address, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void registerConnectionListener(IBinder binder, String packageName, String serverName, ServerConnectionOptions options, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void unregisterConnectionListener(IBinder binder, String packageName, IServerConnectionListener iServerConnectionListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void sendPayload(String address, byte[] payloadBytes, PayloadOptions options, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void registerPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void unregisterPayloadListener(IBinder binder, String packageName, IPayloadListener iPayloadListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void startDiscoveryV2(IBinder binder, String packageName, String serviceName, StartDiscoveryOptionsV2 options, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void startAdvertisingV2(IBinder binder, String packageName, String serviceName, StartAdvertisingOptionsV2 options, byte[] advertisingData, byte[] scanResponse, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void track(String event, Bundle bundle) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void registerDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void unregisterDiscoveryListenerV2(IBinder binder, String packageName, IDiscoveryListener iDiscoveryListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void registerEventListener(IBinder binder, IntentFilter intentFilter, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.netbus.INetBusService
        public void unregisterEventListener(IBinder binder, IEventListener iEventListener, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Returns null, so a Default instance has no binder to pass to another process.
            return null;
        }
    }

    /**
     * Helpers for Parcelables that may be null. Proxy uses them to write and onTransact uses them
     * to read, so both sides share one encoding.
     */
    static class _Parcel {
        /**
         * Every typed argument in the Proxy goes through here with flags 0, which are passed on to
         * writeToParcel.
         */
        static void writeTypedToParcel(Parcel parcel, Parcelable parcelable, int flags) {
            _Parcel.writeTypedObject(parcel, parcelable, flags);
        }

        // A leading int flags whether a non-null object follows
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T object, int flags) {
            // For a non-null object the marker 1 is written first, then the object's own fields.
            if (object != null) {
                parcel.writeInt(1);
                object.writeToParcel(parcel, flags);
                return;
            }
            // A null object takes up only this single int 0, and the reader returns null without
            // calling the creator.
            parcel.writeInt(0);
        }

        /**
         * Reads a value written by writeTypedToParcel, so the CREATOR passed in must match the
         * type that was written at that position.
         */
        static <T> T readTypedFromParcel(Parcel parcel, Parcelable.Creator<T> creator) {
            return _Parcel.readTypedObject(parcel, creator);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero marker counts as present, not just 1. The creator must consume exactly
            // the bytes writeToParcel produced, or every later read in the same transaction is
            // misaligned.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
