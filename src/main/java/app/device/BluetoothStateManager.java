/*
 * Keeps one process-wide list of observers and turns Bluetooth adapter state broadcasts into
 * on/off callbacks. A single receiver is registered on the application context when the first
 * observer is added, and it is unregistered when the list becomes empty. Each STATE_CHANGED
 * broadcast is checked for the adapter state and a vendor restrict flag, so a half-enabled adapter
 * counts as on. isEnabled applies the same rule to the current state, using a global setting.
 * Observers are called from onReceive, which by default runs on the main thread.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothStateManager {
    /**
     * Raw list of StateObserver that allows duplicates, so an observer registered twice is called
     * twice and must be unregistered twice.
     */
    private List observers;
    private StateReceiver receiver;
    /**
     * Together with the empty-list check in unregister, keeps at most one receiver registered at a
     * time.
     */
    private boolean registered;

    public static BluetoothStateManager getInstance() {
        return Holder.INSTANCE;
    }

    public interface StateObserver {
        void onStateChanged(boolean state);
    }

    private BluetoothStateManager() {
        observers = new ArrayList();
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                for (StateObserver observer : (List<StateObserver>) observers) {
                    // The extras are re-read for each observer. Only STATE_OFF and STATE_ON give a
                    // callback; transitional states are ignored.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                    // A missing restrict extra reads as false, so a plain STATE_OFF broadcast
                    // reports off.
                    boolean intentHalfEnabled = intent.getBooleanExtra(
                            "android.xiaomi.bluetooth.BLUETOOTH_RESTRICT_STATE", false);
                    // When the restrict flag is set, STATE_OFF falls through into STATE_ON, so a
                    // half-enabled adapter is reported as on. The break must stay inside the if.
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // 蓝牙状态为关闭
                            if (!intentHalfEnabled) {
                                // 蓝牙非半开，认为蓝牙关闭
                                observer.onStateChanged(false);
                                break;
                            }
                        case BluetoothAdapter.STATE_ON:
                            // 蓝牙状态为开启，或者蓝牙处于半开状态，认为蓝牙开启
                            observer.onStateChanged(true);
                            break;
                    }

                }
            }
        }
    }

    public static boolean isEnabled(Context context) {
        // Example: the adapter is off but the global restrict setting is 1, so isHalfEnabled is
        // true and this returns true.
        return BluetoothAdapter.getDefaultAdapter().isEnabled() || isHalfEnabled(context);
    }

    private static boolean isHalfEnabled(Context context) {
        if (context == null) {
            MiShareLogger.error("BluetoothStateManager", "isBluetoothHalfEnabled get context = null");
            return false;
        } else {
            // Any value other than 1 means not half-enabled, including a missing setting, which
            // defaults to 0.
            return Settings.Global.getInt(context.getContentResolver(), "bluetooth_restricte_state", 0) == 1;
        }
    }

    public void register(Context context, StateObserver observer) {
        if (context == null || observer == null) {
            MiShareLogger.error("BluetoothStateManager", "register fail. context:" + context + " observer:" + observer);
        } else {
            // A null context or observer only logs and changes nothing; otherwise the observer is
            // listed before the receiver exists, so it sees the first broadcast.
            observers.add(observer);
            if (!registered) {
                receiver = new StateReceiver();
                IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The application context is used both here and in unregister, so the two calls
                // may pass different caller contexts.
                context.getApplicationContext().registerReceiver(receiver, bluetoothFilter);
                registered = true;
            }
        }
    }

    public void unregister(Context context, StateObserver observer) {
        if (context == null || observer == null) {
            MiShareLogger.error("BluetoothStateManager", "unregister fail. context:" + context + " observer:" + observer);
        } else {
            // remove drops one occurrence, and the receiver is released only when that removal
            // empties the list; removing an unknown observer never unregisters it.
            if (observers.remove(observer) && observers.isEmpty()) {
                context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
                registered = false;
            }
        }
    }

    private static abstract class Holder {
        /**
         * Created when getInstance first touches Holder, which the JVM does exactly once even
         * across threads.
         */
        private static final BluetoothStateManager INSTANCE = new BluetoothStateManager();
    }
}
