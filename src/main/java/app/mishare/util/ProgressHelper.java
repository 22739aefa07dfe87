/*
 * Smooths reported progress for display. setProgress stores the actual value, and a self-reposting
 * ProgressUpdater moves a virtual value toward it every 300 ms through calculateIncrement,
 * reporting it through the callback. The callback also schedules and cancels the runnables, so all
 * timing goes through it. showSuccess pushes actual to 1.0 and finishes 300 ms later, forcing the
 * virtual value to 1.0 if needed. reset clears both values and cancels pending work, and
 * lastUpdateTime of 0 marks the not-started state.
 */
package app.mishare.util;

import android.util.Log;

public class ProgressHelper {
    private float actualProgress = 0.0f;
    private float virtualProgress = 0.0f;
    private long lastUpdateTime = 0L;
    private long sessionId = 0;

    private double incrementScale = 0.6000000238418579;
    private double decayRate = 2.0;
    private double timeWeight = 0.5;
    private double reboundFactor = 100.0;
    private double rampDurationMs = 2500.0;

    private final ProgressUpdater progressUpdater = new ProgressUpdater();
    private Runnable pendingFinish;
    private final ProgressCallback callback;

    public interface ProgressCallback {
        void onProgressUpdate(float progress, long sessionId, boolean isComplete);
        void postCallback(Runnable action, int delayMillis);
        void removeCallbacks(Runnable action);
    }

    public ProgressHelper(ProgressCallback callback) {
        this.callback = callback;
    }

    public void setProgress(float percent, long sessionId) {
        boolean isInit = isNotStarted();
        if (percent == actualProgress && !isInit) {
            if (percent < actualProgress) {
                Log.i("OptimizedProgressHelper", "setProgress| illegal progress:percent=" + percent + ", actual=" + actualProgress);
                return;
            }
        } else {
            // Elapsed time since this stamp drives the ramp and decay, so it is refreshed only
            // when the value changes or on the first call.
            lastUpdateTime = System.currentTimeMillis();
        }
        this.sessionId = sessionId;
        float updatePercent = percent;
        actualProgress = updatePercent;
        // Only the first call after construction or reset schedules the updater, with a forced
        // notification so the first value is reported even if unchanged.
        if (isInit) {
            callback.removeCallbacks(progressUpdater);
            progressUpdater.setForceNotify(true);
            callback.postCallback(progressUpdater, 0);
        }
    }

    public void showSuccess(Runnable onComplete) {
        if (isFinished()) {
            reset();
            onComplete.run();
        } else {
            Log.i("OptimizedProgressHelper", "showSuccess| virtualProgress=" + virtualProgress + ", actualProgress=" + actualProgress);
            if (!isActualComplete()) {
                setProgress(1.0f, this.sessionId);
            }
            // Any earlier pending finish is cancelled, so only the latest onComplete runs, 300 ms
            // after the last showSuccess call.
            if (pendingFinish != null) {
                callback.removeCallbacks(pendingFinish);
            }
            pendingFinish = () -> {
                finishAndRun(onComplete);
            };
            callback.postCallback(pendingFinish, 300);
        }
    }

    public void completeOrReset(boolean success, Runnable runnable) {
        if (success) {
            showSuccess(runnable);
        } else {
            reset();
            runnable.run();
        }
    }

    private void finishAndRun(Runnable onComplete) {
        // If the updater has not caught up within the delay, the virtual value jumps to 1.0 and
        // one final completed update is sent.
        if (!isFinished()) {
            virtualProgress = 1.0f;
            Log.i("OptimizedProgressHelper", "showSuccess| force virtual finish");
            callback.onProgressUpdate(1.0f, sessionId, true);
        }
        reset();
        onComplete.run();
    }

    private boolean isActualComplete() {
        return actualProgress == 1.0f;
    }

    private boolean isNotStarted() {
        return lastUpdateTime == 0;
    }

    private boolean isFinished() {
        return actualProgress == 1.0f && virtualProgress == actualProgress;
    }

    private float updateVirtualProgress() {
        float vActual = actualProgress;
        float vVirtual = virtualProgress;
        // Measured from the last actual change, not the last tick, so the elapsed time keeps
        // growing while the actual value stays still.
        long xTimeDiff = System.currentTimeMillis() - lastUpdateTime;
        float progressIncrement = calculateIncrement((double) vActual, (double) vVirtual, xTimeDiff);
        Log.i("OptimizedProgressHelper", "progressIncrement=" + progressIncrement);
        // A small increment while behind the actual progress snaps straight to it
        float calculatedProgress = (!(progressIncrement < 0.1f) || !(vVirtual < vActual)) ? Math.min(vVirtual + progressIncrement, 1.0f) : vActual;
        virtualProgress = calculatedProgress;

        return calculatedProgress;
    }

    public void reset() {
        if (isNotStarted()) return;
        Log.i("OptimizedProgressHelper", "close|ActualProgress=" + actualProgress + ", VirtualProgress=" + virtualProgress);
        virtualProgress = 0.0f;
        actualProgress = 0.0f;
        lastUpdateTime = 0L;
        callback.removeCallbacks(progressUpdater);
        if (pendingFinish != null) {
            callback.removeCallbacks(pendingFinish);
            pendingFinish = null;
        }
    }

    /**
     * The gap times about 0.6 is divided by (1 + 2·(1 − virtual)) raised to 0.5·elapsed/2500,
     * capped at 1. For example, actual 0.5 and virtual 0.2 give 0.18 at 0 ms and about 0.11 at
     * 2500 ms. The rebound term adds only when virtual is ahead of actual, and it fades to nothing
     * over 2500 ms.
     */
    public float calculateIncrement(double actual, double virtual, long deltaTimeMs) {
        double diff = actual - virtual;
        double x = (double) deltaTimeMs;
        double ramp = 1.0 - Math.min(1.0, x / rampDurationMs);
        double adjustedDiff = diff + (reboundFactor * Math.max(0.0, -diff) * ramp);
        return (float) Math.min((adjustedDiff * incrementScale) / Math.pow(1.0 + (decayRate * (1.0 - virtual)), (timeWeight * x) / rampDurationMs), 1.0);
    }

    private class ProgressUpdater implements Runnable {
        boolean forceNotify = true;

        public void setForceNotify(boolean enabled) {
            this.forceNotify = enabled;
        }

        @Override
        public void run() {
            float old = virtualProgress;
            float updated = updateVirtualProgress();
            boolean finish = isFinished();
            if (this.forceNotify || old != updated) {
                this.forceNotify = false;
                Log.i("OptimizedProgressHelper", "update:" + updated + ", " + actualProgress + ",finish=" + finish);
                callback.onProgressUpdate(updated, sessionId, finish);
            }

            // Reposting stops once actual progress is 1.0 or after a reset, so any remaining
            // catch-up to 1.0 is left to finishAndRun.
            if (isActualComplete() || isNotStarted()) return;
            callback.postCallback(this, 300);
        }
    }
}
