/*
 * Decides when the share process may kill itself and when registered share modules should start.
 * checkShouldDisable posts a check that runs 10 s later. The check passes when no module is busy,
 * switch-all is off, and discovery is not active with both Wi-Fi and Bluetooth on. If it passes,
 * every module is asked to disable; if all agree, the process is killed 3 s later, after the
 * conditions and two GlobalStatusManager flags are checked again. If the check finds the process
 * in use, it schedules another check two minutes later. All timing goes through the main-thread
 * handler.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;

import com.miui.mishare.MiShareApplication;

import app.task.SwitchStateHelper;
import app.mishare.util.MainHandler;
import app.status.GlobalStatusManager;
import app.device.BluetoothStateManager;
import app.util2.MiShareLogger;
import discover.DeviceListManager;
import mishare.transfer2.PermissionHelper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ShareDisableManager {
    private final Handler handler = MainHandler.getMainHandler();

    /**
     * The runnables are kept as fields so removeCallbacks can cancel exactly the instances that
     * were posted.
     */
    private final Runnable checkDisableRunnable = () -> disableIfIdle();

    private final Runnable enableCheckRunnable = this::checkShouldDisable;

    private final Runnable forceDisableRunnable = () -> forceDisable();

    /**
     * Final gate before exit, run 3 s after modules agreed to disable. Unlike tryDisable, any
     * registered discovery callback blocks exit here whatever the Wi-Fi and Bluetooth state. When
     * something blocks, nothing is rescheduled from here.
     */
    private final Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isBusy = isAnyModuleBusy();
            boolean isSwitchAll = SwitchStateHelper.isSwitchAllOpen();
            boolean isDiscovering = shareState.getRegisteredCallbackCount() != 0;
            boolean isNfcShareBusy = GlobalStatusManager.getInstance().isConnected();
            boolean isNfcUIShow = GlobalStatusManager.getInstance().isReady();
            if (isBusy || isSwitchAll || isDiscovering || isNfcShareBusy || isNfcUIShow) {
                MiShareLogger.debug("DisableManager",
                        "isBusy: " + isBusy + " isSwitchAll: " + isSwitchAll + " isDiscovering: " + isDiscovering
                                + ", isNfcShareBusy: " + isNfcShareBusy + ", isNfcUIShow: " + isNfcUIShow);
                MiShareLogger.debug("DisableManager", "ignore exit proc");
            } else {
                MiShareLogger.warn("DisableManager", "exit proc now");
                Process.killProcess(Process.myPid());
            }
        }
    };

    private final CopyOnWriteArrayList<ShareModule> listeners = new CopyOnWriteArrayList<>();

    private final DeviceListManager shareState;

    private final WifiManager wifiManager;

    private ShareDisableManager() {
        shareState = DeviceListManager.getInstance();
        wifiManager = (WifiManager)
                MiShareApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The exit is posted only when triggerModulesDisable reports that every module agreed;
     * otherwise nothing is scheduled and the process stays up.
     */
    private void scheduleProcessExit() {
        MiShareLogger.debug("DisableManager", "call disable");
        if (triggerModulesDisable()) {
            MiShareLogger.info("DisableManager", "prepare exit proc");
            handler.postDelayed(disableRunnable, 3000);
        }
    }

    public static ShareDisableManager getInstance() {
        return DisableManagerHolder.instance;
    }

    private boolean isBluetoothEnabled() {
        return BluetoothStateManager.isEnabled(MiShareApplication.getInstance());
    }

    /**
     * The || short-circuit stops calling isBusy once one module reports busy, so later modules are
     * not queried in that pass.
     */
    private boolean isAnyModuleBusy() {
        boolean isBusy = false;
        for (ShareModule listener : listeners) {
            isBusy = isBusy || listener.isBusy();
        }
        return isBusy;
    }

    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    private void disableIfIdle() {
        tryDisable(false);
    }

    private void forceDisable() {
        tryDisable(true);
    }

    private void forEachModule(Consumer<ShareModule> consumer) {
        listeners.forEach(consumer);
    }

    /**
     * Replaces any pending recheck, so only one two-minute timer (120000 ms) exists. When it fires
     * it calls checkShouldDisable, which waits another 10 s before the real check.
     */
    private void scheduleDisableCheck() {
        handler.removeCallbacks(enableCheckRunnable);
        handler.postDelayed(enableCheckRunnable, 2 * 60 * 1000);
    }

    private void tryDisable(boolean force) {
        boolean isBusy = isAnyModuleBusy();
        boolean isSwitchAll = SwitchStateHelper.isSwitchAllOpen();
        boolean isDiscovering = shareState.getRegisteredCallbackCount() != 0;
        MiShareLogger.debug("DisableManager",
                "tryDisable: isBusy: " + isBusy + " isSwitchAll: " + isSwitchAll + " isDiscovering: "
                        + isDiscovering + ", force:" + force);
        // Discovery blocks the disable only when Wi-Fi and Bluetooth are both on. With either one
        // off, the process may go on toward exit even while discovery callbacks are registered.
        if (isBusy || isSwitchAll || (isDiscovering && isWifiEnabled() && isBluetoothEnabled())) {
            scheduleDisableCheck();
        } else {
            // When the main handler still has queued messages and this is not the forced pass, the
            // check is handed to runSafelyOnMainThread as forceDisable. That pass skips this
            // branch and goes to scheduleProcessExit, provided the busy checks still pass.
            if (!force && MainHandler.hasPendingMessages()) {
                MiShareLogger.info("DisableManager", "tryDisable| main Handle has message not run, need delay to disable");
                MainHandler.runSafelyOnMainThread(forceDisableRunnable);
            } else {
                scheduleProcessExit();
            }
        }
    }

    /**
     * Unlike isAnyModuleBusy, every module is called even after one returns false, so each gets
     * its disable trigger. The result is true only if all returned true, and it is also true when
     * no modules are registered.
     */
    private boolean triggerModulesDisable() {
        boolean canDisable = true;
        for (ShareModule module : listeners) {
            boolean tempDisable = module.triggerModuleDisable();
            MiShareLogger.debug("DisableManager", "tryDisableShareModules, "
                    + "canDisable: " + tempDisable
                    + ", module=" + module);
            canDisable = canDisable && tempDisable;
        }
        return canDisable;
    }

    private void tryEnable() {
        boolean isWifiEnabled = isWifiEnabled();
        boolean isBlueToothEnabled = isBluetoothEnabled();
        // The boolean returned by requestPermissions is taken as the granted state.
        boolean isPermissionGranted = PermissionHelper.requestPermissions(MiShareApplication.getInstance());
        boolean isDiscovering = shareState.getRegisteredCallbackCount() != 0;
        MiShareLogger.debug("DisableManager",
                "tryEnable, isPermissionGranted: " + isPermissionGranted + " isDiscovering: " + isDiscovering
                        + " isWifiEnabled: " + isWifiEnabled + " isBlueToothEnabled: " + isBlueToothEnabled);
        // Modules are told the environment is ready only when all four conditions hold; nothing
        // here retries when one of them fails.
        if (isDiscovering && isPermissionGranted && isWifiEnabled && isBlueToothEnabled) {
            forEachModule(ShareModule::onShareEnvReady);
        }
    }

    public void addModule(ShareModule module) {
        listeners.add(module);
    }

    public void checkShouldDisable() {
        MiShareLogger.debug("DisableManager", "checkShouldDisable");
        handler.removeCallbacks(checkDisableRunnable);
        handler.removeCallbacks(enableCheckRunnable);
        handler.postDelayed(checkDisableRunnable, 10 * 1000);
    }

    public void checkShouldEnable() {
        MiShareLogger.debug("DisableManager", "checkShouldEnable");
        tryEnable();
    }

    /**
     * Cancels both a pending 10 s check and a pending 3 s exit, then restarts the two-minute
     * recheck, so the process keeps being re-evaluated.
     */
    public void cancelDisable() {
        handler.removeCallbacks(checkDisableRunnable);
        handler.removeCallbacks(disableRunnable);
        scheduleDisableCheck();
    }

    public void removeModule(ShareModule module) {
        listeners.remove(module);
    }

    private abstract static class DisableManagerHolder {
        final static ShareDisableManager instance = new ShareDisableManager();
    }

    public interface ShareModule {
        boolean isBusy();

        default void onShareEnvReady() {
        }

        default boolean triggerModuleDisable() {
            return true;
        }
    }
}
