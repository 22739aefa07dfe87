/*
 * Keeps one process-wide set of screen on/off listeners and a single broadcast receiver. The
 * receiver is registered when a listener is added and unregistered when the last listener is
 * removed. It forwards ACTION_SCREEN_ON as true and ACTION_SCREEN_OFF as false to every listener.
 * For the help-page action it records a stat instead of notifying anyone. The holder class creates
 * the singleton on the first getInstance call, which reads the application context at that moment.
 */
package com.miui.mishare.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.mishare.MiShareApplication;

import app.util2.SdkCompatUtils;
import app.util2.MiShareLogger;
import stats.StatTracker;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class GlobalEnvMonitor {
    /**
     * Copy-on-write, so notifyListeners can iterate over a stable snapshot while listeners are
     * added or removed from other threads.
     */
    private final CopyOnWriteArrayList<ScreenStateListener> listeners = new CopyOnWriteArrayList<>();

    private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    private final Context appContext;

    private GlobalEnvMonitor() {

        appContext = MiShareApplication.getInstance().getApplicationContext();
    }

    public static GlobalEnvMonitor getInstance() {
        return GlobalEnvMonitorHolder.instance;
    }

    private void notifyListeners(Consumer<ScreenStateListener> consumer) {
        listeners.forEach(consumer);
    }

    /**
     * Ignores null and duplicates, so each listener is notified once per event however often it is
     * added. register is called on every accepted add, but only the first call after an unregister
     * actually registers the receiver.
     */
    public void addListener(ScreenStateListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // 未注册时注册广播
        screenReceiver.register();
    }

    /**
     * Removing an absent listener is harmless. If the list is then empty, unregister is called
     * even when the receiver was never registered; its flag check makes that a no-op.
     */
    public void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
        // 已无任何回调对象后，释放该receiver
        if (listeners.isEmpty()) {
            screenReceiver.unregister();
        }
    }

    private abstract static class GlobalEnvMonitorHolder {
        final static GlobalEnvMonitor instance = new GlobalEnvMonitor();
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * compareAndSet on this flag keeps the receiver from being registered twice, or
         * unregistered while not registered, even when register and unregister race.
         */
        private final AtomicBoolean registered = new AtomicBoolean(false);

        private static void notifyScreenOn(ScreenStateListener listener) {
            listener.onScreenStateChanged(true);
        }

        private static void notifyScreenOff(ScreenStateListener listener) {
            listener.onScreenStateChanged(false);
        }

        private void register() {
            MiShareLogger.debug("GlobalEnvMonitor", "register, mRegistered=" + registered.get());
            if (registered.compareAndSet(false, true)) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction("com.miui.mishare.action.log_open_help");
                SdkCompatUtils.registerReceiver(appContext, this, filter, null, null, Context.RECEIVER_EXPORTED);
            }
        }

        private void unregister() {
            MiShareLogger.debug("GlobalEnvMonitor", "unregister, mRegistered=" + registered.get());
            if (registered.compareAndSet(true, false)) {
                appContext.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MiShareLogger.debug("GlobalEnvMonitor", "onReceive action="
                    + ((intent == null) ? "<null intent>" : intent.getAction()));
            // 忽略因注册导致的亮屏/灭屏事件
            if (isInitialStickyBroadcast()) {
                MiShareLogger.debug("GlobalEnvMonitor", "ignore sticky");
                return;
            }
            String action = (intent == null) ? null : intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                notifyListeners(ScreenStateReceiver::notifyScreenOn);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                notifyListeners(ScreenStateReceiver::notifyScreenOff);
            } else if ("com.miui.mishare.action.log_open_help".equals(action)) {
                // intent is non-null on this branch because action matched a non-null string, so
                // no null check is needed before reading the extra.
                boolean fromTip = intent.getBooleanExtra("extra_help_from_tip", false);
                StatTracker.recordOpenHelp(fromTip);
            }
        }
    }

    public interface ScreenStateListener {
        void onScreenStateChanged(boolean turnOn);
    }
}
