/*
 * Relays change notifications from the synergy content provider to a client MirrorDesktopCallback,
 * and sends the client's click actions the other way through CallMethod.doCall.
 * registerMirrorDesktopCallback installs five ContentObservers on the caller's Handler. Those
 * observers, the delayed startup runnable, binderDied and a failed death link all go through
 * sendMessageToCallback. That method either delivers at once, reading fresh values through
 * MiuiSynergySdk, or parks the message code in a timestamped queue while no live callback is held.
 * The queue, the soft references and the registration flag are changed under the mMessageQueue
 * monitor. unRegisterMirrorDesktopCallback removes the observers, cancels the pending runnable and
 * drops the death link.
 */
package com.xiaomi.mirror.synergy;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mirror.MirrorDesktopInfo;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.SystemSettingsUtils;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MirrorDesktopHelper implements IBinder.DeathRecipient {

    /**
     * These codes are both the switch cases in handleMessage and the keys in mMessageQueue, where
     * enqueueMessage keeps at most one entry per code.
     */
    public static final int MSG_MIRROR_DEVICE_LIST_UPDATE = 901;
    public static final int MSG_MIRROR_DEVICE_LIST_CLEAR = 902;
    public static final int MSG_MIRROR_DESKTOP_SHOW_OR_HIDE = 903;
    public static final int MSG_MIRROR_SEAT_CHANGED = 904;
    public static final int MSG_MIRROR_DESKTOP_CONFIG_CHANGED = 905;
    public static final int MSG_MIRROR_DESKTOP_OPEN_OR_CLOSE = 906;

    private static final Uri URI_MIRROR_DESKTOP_VISIBILITY =
        MiuiSynergySdk.getUriFor("mirror_desktop_device_visibility");

    private static final Uri URI_MIRROR_OPEN_OR_CLOSE =
        MiuiSynergySdk.getUriFor("mirror_open_or_close");

    private static final Uri URI_MIRROR_DEVICE_UPDATE =
        MiuiSynergySdk.getUriFor("mirror_device_update");

    private static final Uri URI_MIRROR_CONFIGURATION
        = MiuiSynergySdk.getUriFor("mirror_configuration");

    private static final Uri URI_MIRROR_SETTINGS_SEAT
        = Settings.Secure.getUriFor("pref_key_mirror_seat");

    /**
     * Queued messages older than TIMEOUT_MILLIS are discarded on both enqueue and drain.
     * HANDLER_TIMEOUT_MILLIS is the delay before mRunnable pushes an initial refresh after
     * registration.
     */
    public static final long TIMEOUT_MILLIS = 5000;
    public static final long HANDLER_TIMEOUT_MILLIS = 1000;

    private static final String TAG = "MirrorDesktopHelper";

    /**
     * Holds pairs of (message code, wall-clock enqueue time). It also serves as the lock for the
     * callback, context and registration state.
     */
    private final LinkedList<Pair<Integer, Long>> mMessageQueue = new LinkedList<>();

    private volatile boolean mIsRegister = false;
    /**
     * Soft references keep the context and callback from being held strongly. If either is cleared
     * by the collector, delivery stops and messages are queued or ignored instead.
     */
    private SoftReference<Context> mContextRef;
    private ContentObserver mDeviceUpdateObserver;
    private ContentObserver mDesktopVisibilityObserver;
    private ContentObserver mConfigurationObserver;
    private ContentObserver mSeatObserver;
    private ContentObserver mDesktopOpenObserver;
    private Handler mHandler;
    /**
     * Non-null only while a death link to the remote process is held, so checkRemoteProcess links
     * at most once until unlinkToDeath resets it.
     */
    private IBinder mAliveBinder;

    /**
     * Sends four state messages so a newly registered callback receives the current device list,
     * visibility, seat and configuration. Open/close state is not part of this refresh.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            sendMessageToCallback(MSG_MIRROR_DEVICE_LIST_UPDATE);
            sendMessageToCallback(MSG_MIRROR_DESKTOP_SHOW_OR_HIDE);
            sendMessageToCallback(MSG_MIRROR_SEAT_CHANGED);
            sendMessageToCallback(MSG_MIRROR_DESKTOP_CONFIG_CHANGED);
        }
    };

    private SoftReference<MirrorDesktopCallback> mMirrorDesktopCallback;

    /**
     * Fire-and-forget: exceptions are printed and swallowed, and the caller gets no result.
     */
    public void performExitMirrorClick(Context context) {
        Bundle bundle = new Bundle();
        try {
            CallMethod.doCall(context.getContentResolver(), "performExitMirrorClick", null, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void performMirrorDeviceIconClick(Context context, String id) {
        Bundle bundle = new Bundle();
        // The device id travels to the provider under the "extra" key.
        bundle.putString("extra", id);
        try {
            CallMethod.doCall(context.getContentResolver(), "performMirrorDeviceIconClick", null, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerMirrorDesktopCallback(Context context, MirrorDesktopCallback callback,
                                              Handler handler) {
        Log.i(TAG, "registerMirrorDesktopCallback() ");
        // The old runnable is cancelled on the old handler before the field is replaced; otherwise
        // it could no longer be removed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = handler;
        // This is scheduled even when callback is null. In that case the runnable's messages are
        // queued, because no valid callback exists.
        handler.postDelayed(mRunnable, HANDLER_TIMEOUT_MILLIS);

        // A null callback clears the references and returns without replacing the observers, so
        // later changes go to the queue until the next registration.
        if (callback == null) {
            mMirrorDesktopCallback = null;
            mContextRef = null;
            return;
        }
        synchronized (mMessageQueue) {
            mContextRef = new SoftReference<>(context);
            mMirrorDesktopCallback = new SoftReference<>(callback);
            mIsRegister = true;
            // The previous observers are removed first so a repeated registration does not deliver
            // each change twice. Removal uses the resolver of the newly passed context.
            unregisterObserver(context, mDeviceUpdateObserver);
            unregisterObserver(context, mDesktopVisibilityObserver);
            unregisterObserver(context, mDesktopOpenObserver);
            unregisterObserver(context, mConfigurationObserver);
            unregisterObserver(context, mSeatObserver);
            // Each observer's onChange runs on the supplied handler's thread, because the handler
            // is passed to the ContentObserver constructor.
            mDeviceUpdateObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    sendMessageToCallback(MSG_MIRROR_DEVICE_LIST_UPDATE);
                    // Device-list changes double as a chance to retry linking to the remote binder
                    // if an earlier attempt found none.
                    checkRemoteProcess();
                }
            };
            // With notifyForDescendants set to false, only changes to this exact URI trigger the
            // observer.
            context.getContentResolver().registerContentObserver(URI_MIRROR_DEVICE_UPDATE, false,
                mDeviceUpdateObserver);

            mDesktopVisibilityObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    Log.i(TAG, "registerMirrorDesktopCallback() mDesktopVisibilityObserver onChange ");
                    sendMessageToCallback(MSG_MIRROR_DESKTOP_SHOW_OR_HIDE);
                }
            };
            context.getContentResolver().registerContentObserver(URI_MIRROR_DESKTOP_VISIBILITY, false,
                mDesktopVisibilityObserver);
            mDesktopOpenObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    sendMessageToCallback(MSG_MIRROR_DESKTOP_OPEN_OR_CLOSE);
                }
            };
            context.getContentResolver().registerContentObserver(URI_MIRROR_OPEN_OR_CLOSE, false,
                mDesktopOpenObserver);

            mConfigurationObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    sendMessageToCallback(MSG_MIRROR_DESKTOP_CONFIG_CHANGED);
                }
            };
            context.getContentResolver().registerContentObserver(URI_MIRROR_CONFIGURATION, false,
                mConfigurationObserver);

            mSeatObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    sendMessageToCallback(MSG_MIRROR_SEAT_CHANGED);
                }
            };
            context.getContentResolver().registerContentObserver(URI_MIRROR_SETTINGS_SEAT, false,
                mSeatObserver);
        }

        // This runs outside the lock. The first registration with a live context tries to attach
        // the death link here.
        checkRemoteProcess();
    }

    private static void unregisterObserver(Context context, ContentObserver observer) {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    private void checkRemoteProcess() {
        // This only acts when no binder is held and the context is still alive. A failed
        // linkToDeath is treated like a dead remote, so the client is told to clear its list.
        if (mAliveBinder == null && mContextRef != null && mContextRef.get() != null) {
            mAliveBinder = MiuiSynergySdk.getInstance().getAliveBinder(mContextRef.get());
            if (mAliveBinder != null) {
                try {
                    mAliveBinder.linkToDeath(this, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mAliveBinder = null;
                    sendMessageToCallback(MSG_MIRROR_DEVICE_LIST_CLEAR);
                }
            }
        }
    }

    public void unRegisterMirrorDesktopCallback(Context context) {
        // State is cleared under the lock, so a concurrent sendMessageToCallback sees an invalid
        // callback and queues instead of calling a dropped client.
        synchronized (mMessageQueue) {
            mIsRegister = false;
            mMirrorDesktopCallback = null;
            mContextRef = null;
            if (mDeviceUpdateObserver != null) {
                context.getContentResolver().unregisterContentObserver(mDeviceUpdateObserver);
                mDeviceUpdateObserver = null;
            }
            if (mDesktopVisibilityObserver != null) {
                context.getContentResolver().unregisterContentObserver(mDesktopVisibilityObserver);
                mDesktopVisibilityObserver = null;
            }
            if (mConfigurationObserver != null) {
                context.getContentResolver().unregisterContentObserver(mConfigurationObserver);
                mConfigurationObserver = null;
            }
            if (mDesktopOpenObserver != null) {
                context.getContentResolver().unregisterContentObserver(mDesktopOpenObserver);
                mDesktopOpenObserver = null;
            }
            if (mSeatObserver != null) {
                context.getContentResolver().unregisterContentObserver(mSeatObserver);
                mSeatObserver = null;
            }
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        unlinkToDeath();
    }

    /**
     * The caller must hold the mMessageQueue lock. Example: queue [(901,t), (904,t+1000)], then
     * 902 is enqueued at t+2000. 901 is removed as a list message, 904 stays, and the result is
     * [(904), (902)]. Any entry at t is dropped once now exceeds t+5000.
     */
    private void enqueueMessage(int what) {
        Iterator<Pair<Integer, Long>> iterator = mMessageQueue.iterator();
        long currentTimeMillis = System.currentTimeMillis();
        while (iterator.hasNext()) {
            Pair<Integer, Long> next = iterator.next();
            // Drop expired entries, duplicates, and any older device-list update/clear message
            if (next.second + TIMEOUT_MILLIS < currentTimeMillis || what == next.first) {
                iterator.remove();
            } else if ((what == MSG_MIRROR_DEVICE_LIST_UPDATE || what == MSG_MIRROR_DEVICE_LIST_CLEAR)
                && (next.first == MSG_MIRROR_DEVICE_LIST_UPDATE
                || next.first == MSG_MIRROR_DEVICE_LIST_CLEAR)) {
                iterator.remove();
            }
        }
        // New entries always go to the tail, so draining replays events in arrival order.
        mMessageQueue.addLast(new Pair<>(what, currentTimeMillis));
    }

    private void sendMessageToCallback(int what) {
        synchronized (mMessageQueue) {
            // The backlog is flushed before the current message so older events reach the client
            // first. The current message is never queued when the callback is valid.
            if (isDesktopCallbackValid()) {
                handleQueue();
                handleMessage(what);
            } else {
                enqueueMessage(what);
            }
        }
    }

    /**
     * Each entry is removed as it is polled. Entries past the 5000 ms window are skipped without
     * delivery.
     */
    private void handleQueue() {
        long currentTimeMillis = System.currentTimeMillis();
        while (!mMessageQueue.isEmpty()) {
            Pair<Integer, Long> poll = mMessageQueue.poll();
            if (poll.second + TIMEOUT_MILLIS < currentTimeMillis) {
                continue;
            }
            handleMessage(poll.first);
        }
    }

    private void handleMessage(int what) {
        // Only the context is checked here; callers reach this method after isDesktopCallbackValid
        // has passed. Unknown codes fall through to the default case and are ignored.
        if (!isContextValid()) {
            return;
        }
        switch (what) {
            case MSG_MIRROR_DEVICE_LIST_UPDATE:
                mirrorDeviceListUpdate();
                break;
            case MSG_MIRROR_DEVICE_LIST_CLEAR:
                mirrorDeviceListClear();
                break;
            case MSG_MIRROR_DESKTOP_SHOW_OR_HIDE:
                mirrorDesktopShowOrHide();
                break;
            case MSG_MIRROR_SEAT_CHANGED:
                mirrorSeatChanged();
                break;
            case MSG_MIRROR_DESKTOP_CONFIG_CHANGED:
                mirrorDesktopConfigChanged();
                break;
            case MSG_MIRROR_DESKTOP_OPEN_OR_CLOSE:
                mirrorDesktopOpenOrClose();
                break;
            default:
                break;
        }
    }

    private boolean isDesktopCallbackValid() {
        return mIsRegister && mMirrorDesktopCallback != null && mMirrorDesktopCallback.get() != null;
    }

    private boolean isContextValid() {
        return mContextRef != null && mContextRef.get() != null;
    }

    private void mirrorDeviceListUpdate() {
        // Queued messages carry no payload. The device list is read from the provider at delivery
        // time, so the client sees current data rather than data from the moment of notification.
        List<RemoteDeviceInfo> remoteDeviceInfoList =
            MiuiSynergySdk.getInstance().queryMirrorDesktopDevices(mContextRef.get());
        mMirrorDesktopCallback.get().onDeviceListUpdate(remoteDeviceInfoList);
    }

    private void mirrorDeviceListClear() {
        // A null list tells the client to clear its device list after the remote binder died or
        // could not be linked.
        mMirrorDesktopCallback.get().onDeviceListUpdate(null);
    }

    private void mirrorDesktopShowOrHide() {
        Log.i(TAG, "mirrorDesktopShowOrHide()  ");
        int visibility =
            MiuiSynergySdk.getInstance().getInt(mContextRef.get(), URI_MIRROR_DESKTOP_VISIBILITY, 0);
        // Any nonzero value counts as shown. A missing value defaults to 0, which hides the
        // desktop.
        if (visibility != 0) {
            MirrorDesktopInfo remoteDeviceInfo = MiuiSynergySdk.getInstance()
                .queryMirrorDesktopInfo(mContextRef.get());
            mMirrorDesktopCallback.get().onMirrorDesktopShow(remoteDeviceInfo);
        } else {
            mMirrorDesktopCallback.get().onMirrorDesktopHide();
        }
    }

    private void mirrorDesktopOpenOrClose() {
        int open = MiuiSynergySdk.getInstance().getInt(mContextRef.get(), URI_MIRROR_OPEN_OR_CLOSE, 0);
        // Only the exact value 1 means open. The default 0, or any other value, reports closed.
        mMirrorDesktopCallback.get().onMirrorDeskOpenOrClose(open == 1);
    }

    private void mirrorSeatChanged() {
        // This reads the same secure-settings key that URI_MIRROR_SETTINGS_SEAT watches,
        // defaulting to seat 0.
        int seat = SystemSettingsUtils.getInt(mContextRef.get(), "pref_key_mirror_seat", 0);
        mMirrorDesktopCallback.get().onMirrorSeatChanged(seat);
    }

    private void mirrorDesktopConfigChanged() {
        MirrorDesktopInfo configuration =
            MiuiSynergySdk.getInstance().queryMirrorDesktopInfo(mContextRef.get());
        mMirrorDesktopCallback.get().onMirrorDesktopConfigChanged(configuration);
    }

    @Override
    public void binderDied() {
        // This goes through the same locked path as the observers, so a client that is not
        // registered gets the clear message from the queue on its next delivery, if within 5000
        // ms.
        sendMessageToCallback(MSG_MIRROR_DEVICE_LIST_CLEAR);
        // Resetting mAliveBinder lets a later device-list change or registration link to the
        // restarted remote process.
        unlinkToDeath();
    }

    private void unlinkToDeath() {
        if (mAliveBinder != null) {
            // The flag 0 matches the one passed to linkToDeath. The field is nulled so
            // checkRemoteProcess can link again.
            mAliveBinder.unlinkToDeath(this, 0);
            mAliveBinder = null;
        }
    }

}
