/*
 * Counts live activities, through the registered lifecycle callbacks, and live services, through
 * explicit onServiceCreate and onServiceDestroy calls, and kills its own process once both counts
 * have stayed at zero for three seconds. Any component creation cancels a pending kill. A
 * destruction that leaves both counts at zero restarts the delay. Posting and removing the kill go
 * through one Handler on the main looper, and the kill runnable rechecks both counts when it
 * fires. Activity counting only starts after init registers the callbacks.
 */
package com.miui.mishare;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import app.util2.MiShareLogger;

/**
 * mishare可见UI组件生命周期管理类，在所有Activity和服务销毁3S后杀死当前进程
 */
public class UiProcessLifecycle implements Application.ActivityLifecycleCallbacks {
  /**
   * The exact runnable instance that was posted, kept so that handler.removeCallbacks can find it;
   * null when no kill is pending.
   */
  private Runnable pendingKill;
  private static final String TAG = "UiProcessLifecycle";
  private static final long KILL_DELAY_MS = 3000L;
  /**
   * Volatile is needed for the double-checked locking in getInstance, so no thread can see a
   * reference to a half-built object.
   */
  private static volatile UiProcessLifecycle instance = null;
  /**
   * Only onActivityCreated and onActivityDestroyed change this, and it is not clamped, so an
   * unmatched destroy can make it negative; the idle checks test for <= 0.
   */
  private int activityCount = 0;
  private int serviceCount = 0;
  /**
   * Bound to the main looper, so the delayed kill always runs on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private UiProcessLifecycle() {}

  private void cancelKill() {
    if (pendingKill != null) {
      handler.removeCallbacks(pendingKill);
      pendingKill = null;
      MiShareLogger.debug(TAG, "kill cancelled");
    }
  }

  public static UiProcessLifecycle getInstance() {
    // The unlocked first check skips synchronization once the instance exists; the second check
    // inside the lock stops two racing threads from each creating one.
    if (instance == null) {
      synchronized (UiProcessLifecycle.class) {
        if (instance == null) {
          instance = new UiProcessLifecycle();
        }
      }
    }
    return instance;
  }

  private void killUiProcess() {
    // The counts are checked again when the kill fires, so a component counted after the kill was
    // posted still keeps the process alive.
    if (activityCount > 0 || serviceCount > 0) {
      MiShareLogger.info(
          TAG,
          "component became active during delay, skip kill. activityCount="
              + activityCount
              + ", serviceCount="
              + serviceCount);
      return;
    }
    MiShareLogger.info(TAG, "no active component, kill ui process");
    Process.killProcess(Process.myPid());
  }

  private void scheduleKill() {
    // Cancelling first keeps at most one kill pending, so each new idle moment restarts the full
    // 3000 ms. For example, the last activity is destroyed at t=0 and a service is created and
    // destroyed at t=2 s; the kill then fires at t=5 s, not at t=3 s.
    cancelKill();
    pendingKill = this::killUiProcess;
    handler.postDelayed(pendingKill, KILL_DELAY_MS);
    MiShareLogger.info(TAG, "scheduled kill in " + KILL_DELAY_MS + "ms");
  }

  private void maybeScheduleKill() {
    if (activityCount <= 0 && serviceCount <= 0) {
      scheduleKill();
    }
  }

  public void init(Application app) {
    MiShareLogger.info(TAG, "initialized");
    app.registerActivityLifecycleCallbacks(this);
  }

  public void onServiceCreate() {
    serviceCount++;
    MiShareLogger.info(TAG, "onServiceCreate, serviceCount=" + serviceCount);
    cancelKill();
  }

  public void onServiceDestroy() {
    serviceCount--;
    // Clamping matters because a count of -1 would become 0 on the next onServiceCreate, and a
    // running service would then no longer block the kill.
    if (serviceCount < 0) {
      serviceCount = 0;
    }
    MiShareLogger.info(TAG, "onServiceDestroy, serviceCount=" + serviceCount);
    maybeScheduleKill();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    activityCount++;
    MiShareLogger.debug(
        TAG,
        "onActivityCreated: "
            + activity.getClass().getSimpleName()
            + ", activityCount="
            + activityCount);
    cancelKill();
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    activityCount--;
    MiShareLogger.debug(
        TAG,
        "onActivityDestroyed: "
            + activity.getClass().getSimpleName()
            + ", activityCount="
            + activityCount);
    maybeScheduleKill();
  }

  /**
   * The remaining callbacks do nothing, so a stopped but not destroyed activity still counts as
   * live and keeps the process running.
   */
  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
