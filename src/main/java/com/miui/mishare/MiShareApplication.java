/*
 * Sets up the application object for each process of the app. It records a static instance, reads
 * once from settings whether the feature is enabled, and then splits the work by process name. The
 * process named with the ui suffix only starts its UI lifecycle tracker. Any other process runs
 * settings migrations on the main thread, starts permission work on a one-shot executor, and
 * creates a background handler thread for notification channels and the device name manager.
 * attachBaseContext runs before onCreate, so onCreate reads the stored flag to decide between
 * disabling five components and starting stats tracking.
 */
package com.miui.mishare;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.miui.mishare.activity.MiShareSettingsActivity;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.connectivity.tile.MiShareTileService;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.nfcshare.service.NfcShareService;

import app.util2.MiShareLogger;
import app.task.SwitchStateHelper;
import app.devicename.DeviceNameManager;
import mishare.transfer2.PermissionHelper;
import notification.NotificationFactory;
import device.DeviceFeatures;
import stats.StatTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miuix.autodensity.MiuixApplication;

public class MiShareApplication extends MiuixApplication {

    /**
     * Boxed so that null means not read yet; once set it is not read from settings again for this
     * instance.
     */
    private Boolean enabled;

    /**
     * Created only in a non-ui process when the app is enabled; it stays null otherwise.
     */
    private Handler backgroundHandler;

    static class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            MiShareLogger.errorWithThrowable("UncaughtException", "", e);
            // Logs the throwable and then ends the whole process with status 0.
            System.exit(0);
        }
    }

    private static MiShareApplication instance;

    public MiShareApplication() {
        // Assigned in the constructor so that attachBaseContext, which passes this static to
        // DeviceFeatures.init, already sees it.
        MiShareApplication.instance = this;
    }

    public static MiShareApplication getInstance() {
        return MiShareApplication.instance;

    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private int startedActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MiShareLogger.setContext(this);
        DeviceFeatures.init(MiShareApplication.instance);
        if (this.enabled == null) {
            this.enabled = SettingsUtils.isEnabled(base);
        }

        // A disabled app stops here, so no ui setup or background thread is created and
        // getBackgroundLooper returns null.
        if (Boolean.FALSE.equals(this.enabled)) {
            return;
        }
        String procName = MiShareUtils.getProcessName(base, android.os.Process.myPid());
        // Only this exact process name takes the ui branch; every other name, including the main
        // process, takes the else branch.
        if ("com.miui.mishare.connectivity:ui".equals(procName)) {
            UiProcessLifecycle.getInstance().init(this);
        } else {
            SettingsUtils.syncLegacyAgreements(base);
            // The migration runs before resetSwitchStatusAll below, and both run on the calling
            // thread.
            SwitchStateHelper.migrateSwitchStatus();
            // Starts before the handler thread exists, so the executor task and initInBackground
            // run on separate threads in no fixed order.
            startBackgroundInit();

            SwitchStateHelper.resetSwitchStatusAll();
            HandlerThread bgThread = new HandlerThread("mishare_bg");
            bgThread.start();
            backgroundHandler = new Handler(bgThread.getLooper());
            // Set only after the steps above, and only in non-ui processes, so uncaught exceptions
            // from that point on go to CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            // Queued on mishare_bg so that channel creation and the device name manager setup stay
            // off the main thread.
            backgroundHandler.post(this::initInBackground);
        }
    }

    public Looper getBackgroundLooper() {
        // Null in the ui process, in a disabled app, or before attachBaseContext has run, because
        // only the else branch creates the handler.
        if (backgroundHandler != null) {
            return backgroundHandler.getLooper();
        }
        return null;
    }

    private void startBackgroundInit() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::initWorkerTasks);
        // shutdown still lets the queued task run and then lets the executor's single thread end,
        // so the executor is used once.
        executor.shutdown();
    }

    private void initInBackground() {
        MiShareLogger.info("MiShareApp", "bgInitWhenLaunch");
        NotificationFactory.initChannels(this);
        DeviceNameManager.getInstance();
    }

    private void initWorkerTasks() {
        PermissionHelper.onPermissionGranted(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.debug("MiShareApp", "onCreate");
        // Only an explicit false disables; a null flag is treated like true and starts stats
        // tracking.
        if (Boolean.FALSE.equals(this.enabled)) {
            disableComponent(MiShareSettingsActivity.class);
            disableComponent(MiShareService.class);
            disableComponent(MiShareTileService.class);
            disableComponent(LyraShareListenerService.class);
            disableComponent(NfcShareService.class);
        } else {
            StatTracker.init(this);
        }
    }

    private void disableComponent(Class cls) {
        ComponentName cn = new ComponentName(this, cls);
        // DONT_KILL_APP keeps the running process alive while the component is switched off; the
        // setting stays in place after the process exits.
        getPackageManager().setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
