/*
 * Binds the cast service by intent action within one fixed package, then sends each operation as
 * one parcel: the interface token, a header a subclass may write, and the arguments in order. The
 * call is sent by transaction code, and one int, long or float is read back from the reply. The
 * binder, the binding and bindFailed flags and the pending cast callback sit behind one lock, and
 * are changed by bind, the connection callbacks and release. init stores its callback first; if no
 * service is bound yet, onServiceConnected later passes it to onServiceReady. Events from the
 * service arrive on small Binder subclasses that check their descriptor and forward each event to
 * the caller's listener.
 */
package com.drariro.sdk.cast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.drariro.sdk.Constants;
import com.drariro.sdk.client.DrariRoCastCallback;
import com.drariro.sdk.client.DrariRoDeviceListener;
import com.drariro.sdk.client.DrariRoMediaCallback;
import com.drariro.sdk.client.DrariRoPhotoSource;
import com.drariro.sdk.client.IDrariRoCastClient;
import com.drariro.sdk.photo.IPhotoCastDataSource;

/**
 * Cast client that talks to the cast service app over its binder. Each operation is one
 * transaction on the service binder whose reply carries the result (an error code, or the value
 * asked for). Without a bound service, operations return Constants.ERROR_NULL_SERVICE and start a
 * bind; if the service cannot be bound at all they return Constants.ERROR_BIND_SERVICE. The
 * callbacks given to the client are handed to the service as binders of their own.
 */
public abstract class BaseCastClient implements IDrariRoCastClient {
    private static final String TAG = "ML::BaseCastClient";
    /**
     * Used with setPackage in bind, so only the service inside Constants.DRARIRO_PACKAGE is
     * matched.
     */
    public static final String ACTION_CAST_SERVICE = "com.drariro.service.action.CAST_SERVICE";

    /**
     * Codes count up from FIRST_CALL_TRANSACTION in this order, so the receiving side only gets
     * the right method while its numbering follows the same order; inserting or moving an entry
     * shifts every later code.
     */
    protected static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
    protected static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
    protected static final int TRANSACTION_startDiscovery = IBinder.FIRST_CALL_TRANSACTION + 2;
    protected static final int TRANSACTION_stopDiscovery = IBinder.FIRST_CALL_TRANSACTION + 3;
    protected static final int TRANSACTION_startConnect = IBinder.FIRST_CALL_TRANSACTION + 4;
    protected static final int TRANSACTION_stopConnect = IBinder.FIRST_CALL_TRANSACTION + 5;
    protected static final int TRANSACTION_startWithUI = IBinder.FIRST_CALL_TRANSACTION + 6;
    protected static final int TRANSACTION_startPlayVideo = IBinder.FIRST_CALL_TRANSACTION + 7;
    protected static final int TRANSACTION_startPlayAudio = IBinder.FIRST_CALL_TRANSACTION + 8;
    protected static final int TRANSACTION_stopPlay = IBinder.FIRST_CALL_TRANSACTION + 9;
    protected static final int TRANSACTION_setProgress = IBinder.FIRST_CALL_TRANSACTION + 10;
    protected static final int TRANSACTION_getProgress = IBinder.FIRST_CALL_TRANSACTION + 11;
    protected static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 12;
    protected static final int TRANSACTION_setRate = IBinder.FIRST_CALL_TRANSACTION + 13;
    protected static final int TRANSACTION_getRate = IBinder.FIRST_CALL_TRANSACTION + 14;
    protected static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 15;
    protected static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 16;
    protected static final int TRANSACTION_setMediaCallback = IBinder.FIRST_CALL_TRANSACTION + 17;
    protected static final int TRANSACTION_setPhotoSource = IBinder.FIRST_CALL_TRANSACTION + 18;
    protected static final int TRANSACTION_startPhotoShow = IBinder.FIRST_CALL_TRANSACTION + 19;
    protected static final int TRANSACTION_stopPhotoShow = IBinder.FIRST_CALL_TRANSACTION + 20;
    protected static final int TRANSACTION_showPhoto = IBinder.FIRST_CALL_TRANSACTION + 21;
    protected static final int TRANSACTION_showSlide = IBinder.FIRST_CALL_TRANSACTION + 22;
    protected static final int TRANSACTION_operatePhoto = IBinder.FIRST_CALL_TRANSACTION + 23;

    /**
     * Held for the client's whole life and used for both bindService and unbindService, which is
     * why the constructor prefers the application context.
     */
    protected final Context context;
    /**
     * Written as the interface token of every request; the v1 and v2 clients pass different
     * descriptors.
     */
    private final String descriptor;
    private final Object lock = new Object();
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or release; read through
     * currentService.
     */
    private IBinder service;
    /**
     * True while a bindService call is outstanding, and again after a disconnect, so bind does not
     * start a second connection.
     */
    private boolean binding;
    /**
     * Result of the last bindService attempt; unavailableCode reads it to choose between the two
     * error codes.
     */
    private boolean bindFailed;
    /**
     * Kept so a callback given before the service connects can be registered once it does.
     */
    private IDrariRoCastCallback castCallback;

    /**
     * The same connection object is the key for bindService and unbindService, so it must not be
     * replaced.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected " + name);
            IDrariRoCastCallback pending;
            // Fields are swapped under the lock, but onServiceReady runs after the lock is
            // released, so no binder call is made while the lock is held.
            synchronized (BaseCastClient.this.lock) {
                BaseCastClient.this.service = binder;
                BaseCastClient.this.binding = false;
                pending = BaseCastClient.this.castCallback;
            }
            // A callback given before the service was bound is registered now.
            if (pending != null) {
                onServiceReady(pending);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected " + name);
            synchronized (BaseCastClient.this.lock) {
                BaseCastClient.this.service = null;
                // The connection stays bound; the system reconnects when the service restarts.
                BaseCastClient.this.binding = true;
            }
        }
    };

    protected BaseCastClient(Context context, String descriptor) {
        // getApplicationContext can return null for some contexts; the given context is used then.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.descriptor = descriptor;
    }

    /**
     * Starts binding the cast service; false when the service app cannot be bound.
     */
    protected boolean bind() {
        synchronized (this.lock) {
            // Returns early while connected or a bind is pending, so repeated calls from
            // unavailableCode never stack connections.
            if (this.service != null || this.binding) {
                return true;
            }
            Intent intent = new Intent(ACTION_CAST_SERVICE);
            intent.setPackage(Constants.DRARIRO_PACKAGE);
            boolean bound;
            try {
                // BIND_AUTO_CREATE starts the service if it is not running; a SecurityException is
                // treated the same as a false return.
                bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w(TAG, "bind cast service denied", e);
                bound = false;
            }
            // Both flags are set from one result: a successful bind gives binding true and
            // bindFailed false.
            this.binding = bound;
            this.bindFailed = !bound;
            if (!bound) {
                // A failed bindService still has to be balanced by an unbind.
                try {
                    this.context.unbindService(this.connection);
                } catch (IllegalArgumentException ignore) {
                }
            }
            return bound;
        }
    }

    /**
     * Registers the cast callback with a freshly bound service.
     */
    protected void onServiceReady(IDrariRoCastCallback callback) {
        // Runs through callInt, so a missing binder or remote failure becomes an error code; it is
        // only logged, since init has already returned OK to its caller.
        int result = callInt(TRANSACTION_init, callback.asBinder());
        if (result != Constants.OK) {
            Log.w(TAG, "register callback failed: " + result);
        }
    }

    /**
     * Writes the arguments that lead every request; the base writes none.
     */
    protected void writeHeader(Parcel data) {
    }

    /**
     * The returned binder can die right after the lock is released; the transaction then throws a
     * RemoteException, which the call methods catch.
     */
    private IBinder currentService() {
        synchronized (this.lock) {
            return this.service;
        }
    }

    /**
     * Trace: nothing bound and bindService returns false, so bind returns false and the result is
     * ERROR_BIND_SERVICE; a bind already pending makes bind return true with bindFailed false,
     * giving ERROR_NULL_SERVICE.
     */
    private int unavailableCode() {
        if (!bind()) {
            return Constants.ERROR_BIND_SERVICE;
        }
        return this.bindFailed ? Constants.ERROR_BIND_SERVICE : Constants.ERROR_NULL_SERVICE;
    }

    /**
     * The caller owns the returned reply and must recycle it; if an exception is thrown, the reply
     * is recycled here, and data is recycled in every case by the finally block.
     */
    private Parcel transact(IBinder binder, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(this.descriptor);
            writeHeader(data);
            for (Object arg : args) {
                // Arguments are matched on their boxed type, so the primitive type at the call
                // site sets the wire layout: startPlayVideo writes three strings, an int and then
                // a double, while setProgress writes a long.
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else if (arg instanceof Long) {
                    data.writeLong((Long) arg);
                } else if (arg instanceof Float) {
                    data.writeFloat((Float) arg);
                } else if (arg instanceof Double) {
                    data.writeDouble((Double) arg);
                } else if (arg instanceof String) {
                    data.writeString((String) arg);
                } else if (arg instanceof IBinder) {
                    data.writeStrongBinder((IBinder) arg);
                } else if (arg instanceof DrariRoDevice) {
                    // A device is written as marker 1 followed by its fields, the same layout
                    // DeviceListenerBinder reads.
                    data.writeInt(1);
                    ((DrariRoDevice) arg).writeToParcel(data, 0);
                } else if (arg == null) {
                    // Any null argument, whether a string, a binder or a device, is written as a
                    // single int 0.
                    data.writeInt(0);
                } else {
                    // Only RemoteException is caught by the callers, so this exception reaches the
                    // code that called the operation.
                    throw new IllegalArgumentException("unsupported argument " + arg.getClass());
                }
            }
            // Flags 0 makes this a blocking call that waits for the service's reply.
            binder.transact(code, data, reply, 0);
            // An exception that the service wrote into the reply is rethrown here as a local
            // runtime exception.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Returns the first int of the reply, ERROR_REMOTE_EXCEPTION on a RemoteException, or
     * unavailableCode's result when unbound, which also starts a bind so a later call may succeed.
     */
    protected int callInt(int code, Object... args) {
        IBinder binder = currentService();
        if (binder == null) {
            return unavailableCode();
        }
        Parcel reply = null;
        try {
            reply = transact(binder, code, args);
            return reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "transaction " + code + " failed", e);
            return Constants.ERROR_REMOTE_EXCEPTION;
        } finally {
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * -1 when the value cannot be read.
     */
    protected long callLong(int code) {
        IBinder binder = currentService();
        if (binder == null) {
            unavailableCode();
            return -1L;
        }
        Parcel reply = null;
        try {
            reply = transact(binder, code);
            return reply.readLong();
        } catch (RemoteException e) {
            Log.w(TAG, "transaction " + code + " failed", e);
            return -1L;
        } finally {
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * The float version of callLong: -1f when unbound or when the call fails.
     */
    protected float callFloat(int code) {
        IBinder binder = currentService();
        if (binder == null) {
            unavailableCode();
            return -1f;
        }
        Parcel reply = null;
        try {
            reply = transact(binder, code);
            return reply.readFloat();
        } catch (RemoteException e) {
            Log.w(TAG, "transaction " + code + " failed", e);
            return -1f;
        } finally {
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    @Override
    public int init(final DrariRoCastCallback callback) {
        // Wraps the caller's callback in a Stub so the service can call back across processes; the
        // Stub's methods forward each event unchanged.
        IDrariRoCastCallback binderCallback = callback == null ? null : new IDrariRoCastCallback.Stub() {
            @Override
            public void onInit() {
                callback.onInit();
            }

            @Override
            public void onConnected(DrariRoDevice device, int source) {
                callback.onConnected(device, source);
            }

            @Override
            public void onDisconnected(DrariRoDevice device, int reason) {
                callback.onDisconnected(device, reason);
            }

            @Override
            public void onFailure(int errcode, int errKeyCode) {
                callback.onFailure(errcode, errKeyCode);
            }
        };
        synchronized (this.lock) {
            // Stored before checking the binder, so onServiceConnected finds it whether the bind
            // completes before or after this point.
            this.castCallback = binderCallback;
        }
        IBinder binder = currentService();
        if (binder == null) {
            // Registered in onServiceConnected once the bind completes.
            return bind() ? Constants.OK : Constants.ERROR_BIND_SERVICE;
        }
        // When already bound, the callback is registered at once; a null callback is sent as int
        // 0.
        return callInt(TRANSACTION_init, binderCallback == null ? null : binderCallback.asBinder());
    }

    @Override
    public void release() {
        IBinder binder = currentService();
        // Guarded because callInt would start a new bind when no binder is present, just to send
        // release.
        if (binder != null) {
            callInt(TRANSACTION_release);
        }
        synchronized (this.lock) {
            this.castCallback = null;
            // Unbinds only when a connection is outstanding; unbinding an unknown connection
            // throws IllegalArgumentException, which is logged.
            if (this.service != null || this.binding) {
                try {
                    this.context.unbindService(this.connection);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "release: not bound");
                }
            }
            // After this, the next operation finds no binder and binds again through
            // unavailableCode.
            this.service = null;
            this.binding = false;
        }
    }

    @Override
    public int startDiscovery(int castType, final DrariRoDeviceListener deviceListener) {
        // A new listener binder is made on every call, so each discovery sends its own binder
        // object.
        IBinder listenerBinder = deviceListener == null ? null : new DeviceListenerBinder(deviceListener);
        return callInt(TRANSACTION_startDiscovery, castType, listenerBinder);
    }

    @Override
    public int stopDiscovery(int castType) {
        return callInt(TRANSACTION_stopDiscovery, castType);
    }

    @Override
    public int startConnect(DrariRoDevice device, int castType) {
        // Device first, as marker and fields, then the cast type.
        return callInt(TRANSACTION_startConnect, device, castType);
    }

    @Override
    public int stopConnect(int castType) {
        return callInt(TRANSACTION_stopConnect, castType);
    }

    @Override
    public int startWithUI(int castType) {
        return callInt(TRANSACTION_startWithUI, castType);
    }

    @Override
    public int startPlayVideo(String url, String title, String artist, int id, double progress) {
        return callInt(TRANSACTION_startPlayVideo, url, title, artist, id, progress);
    }

    @Override
    public int startPlayAudio(String url, String title, String artist, int id, double progress) {
        return callInt(TRANSACTION_startPlayAudio, url, title, artist, id, progress);
    }

    @Override
    public int stopPlay() {
        return callInt(TRANSACTION_stopPlay);
    }

    @Override
    public int setProgress(long progress) {
        // Boxed as a Long, so eight bytes are written.
        return callInt(TRANSACTION_setProgress, progress);
    }

    @Override
    public long getProgress() {
        return callLong(TRANSACTION_getProgress);
    }

    @Override
    public long getDuration() {
        return callLong(TRANSACTION_getDuration);
    }

    @Override
    public int setRate(float rate) {
        return callInt(TRANSACTION_setRate, rate);
    }

    @Override
    public float getRate() {
        return callFloat(TRANSACTION_getRate);
    }

    @Override
    public int getVolume() {
        // The volume and the error codes both come back as the same int.
        return callInt(TRANSACTION_getVolume);
    }

    @Override
    public int setVolume(int volume) {
        return callInt(TRANSACTION_setVolume, volume);
    }

    @Override
    public int setMediaCallback(DrariRoMediaCallback callback) {
        IBinder callbackBinder = callback == null ? null : new MediaCallbackBinder(callback);
        return callInt(TRANSACTION_setMediaCallback, callbackBinder);
    }

    @Override
    public int setPhotoSource(final DrariRoPhotoSource source) {
        // The source's methods are called from the service on binder threads, not on the caller's
        // thread.
        IBinder sourceBinder = source == null ? null : new IPhotoCastDataSource.Stub() {
            @Override
            public String getNextPhoto(String photo, boolean flag) {
                return source.getNextPhoto(photo, flag);
            }

            @Override
            public String getPrevPhoto(String photo, boolean flag) {
                return source.getPrevPhoto(photo, flag);
            }
        }.asBinder();
        return callInt(TRANSACTION_setPhotoSource, sourceBinder);
    }

    @Override
    public int startPhotoShow() {
        return callInt(TRANSACTION_startPhotoShow);
    }

    @Override
    public int stopPhotoShow() {
        return callInt(TRANSACTION_stopPhotoShow);
    }

    @Override
    public int showPhoto(String photoUrl) {
        return callInt(TRANSACTION_showPhoto, photoUrl);
    }

    @Override
    public int showSlide(int intervalTime) {
        return callInt(TRANSACTION_showSlide, intervalTime);
    }

    @Override
    public int operatePhoto(String photoUrl, int operateType, int thumbnailX, int thumbnailY,
                            int thumbnailPivotX, int thumbnailPivotY, int thumbnailAngle, float thumbnailScale) {
        // This argument order fixes the parcel layout: one string, six ints, then a float.
        return callInt(TRANSACTION_operatePhoto, photoUrl, operateType, thumbnailX, thumbnailY,
                thumbnailPivotX, thumbnailPivotY, thumbnailAngle, thumbnailScale);
    }

    /**
     * Receives discovery events from the service: code 1 found, code 2 lost, each with a device.
     */
    private static final class DeviceListenerBinder extends Binder {
        /**
         * enforceInterface throws a SecurityException when the incoming token differs from this
         * string.
         */
        private static final String DESCRIPTOR = "com.drariro.sdk.client.DrariRoDeviceListener";
        private final DrariRoDeviceListener listener;

        DeviceListenerBinder(DrariRoDeviceListener listener) {
            this.listener = listener;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes, such as the interface query, go to Binder's default handling.
            if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the presence marker, so a null device written as int 0 arrives as null.
            DrariRoDevice device = data.readInt() != 0 ? DrariRoDevice.CREATOR.createFromParcel(data) : null;
            if (code == FIRST_CALL_TRANSACTION) {
                this.listener.onDeviceFound(device);
            } else {
                this.listener.onDeviceLost(device);
            }
            // The reply is null for oneway calls, so the no-exception header is written only when
            // a reply exists.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    /**
     * Receives playback events from the service: code 1 play state, code 2 error, each with an int.
     */
    private static final class MediaCallbackBinder extends Binder {
        private static final String DESCRIPTOR = "com.drariro.sdk.client.DrariRoMediaCallback";
        private final DrariRoMediaCallback callback;

        MediaCallbackBinder(DrariRoMediaCallback callback) {
            this.callback = callback;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
                // Other codes go to Binder's default handling, as in DeviceListenerBinder.
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Both codes carry a single int: the new play state for code 1 and the error for code
            // 2.
            int value = data.readInt();
            if (code == FIRST_CALL_TRANSACTION) {
                this.callback.onPlayStateChanged(value);
            } else {
                this.callback.onError(value);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
