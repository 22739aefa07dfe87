/*
 * A singleton that admits, starts and tracks NFC share jobs and tells registered listeners how
 * each job is progressing. A job reaches submitJob once requestPermission is granted; submitJob
 * checks for duplicates and per-direction limits in shouldQueue, adds the job to runningJobs and
 * posts MSG_JOB_START to a task thread that ensureThread creates on demand. startJob then
 * registers the job with the TaskStateTracker and launches it, either directly or through
 * JobStarter; the tracker's callbacks come back as onJobReady, onJobRunning and onJobFinished,
 * which fan out to the listeners. When no tracked job is running, a delayed MSG_RELEASE quits the
 * thread and clears all state, and runningJobs also serves as the lock for that shared state.
 */
package nfc.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.LocalBroadcastManager;

import app.lyra.LyraManager;

import stats.StatTracker;

import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import app.status.GlobalStatusManager;

import lyra.receive.LyraReceiveTask;

import mishare.transfer2.PermissionHelper;

public class NfcShareTaskManager {

    /**
     * ensureThread builds this on a fresh HandlerThread each time the manager starts, and
     * releaseResources quits its looper; it stays null until the first ensureThread.
     */
    private TaskHandler handler;

    /**
     * Read only by scheduleRelease; idle release is scheduled only while this is true.
     */
    private boolean releaseOnIdle = true;

    /**
     * Holds jobs that shouldQueue admitted and that have not finished yet. It is also the monitor
     * guarding start, release and every read of this list.
     */
    private final List<ShareTask> runningJobs = new Vector<>();

    /**
     * The upper bound on tracker entries: 2 when the support check passes, otherwise 1.
     */
    public static final int maxConcurrent = LyraManager.isSupportMiShare() ? 2 : 1;

    /**
     * startJob measures concurrency by this tracker's size, and scheduleRelease asks it which jobs
     * are running.
     */
    private TaskStateTracker jobStates = new TaskStateTracker();

    /**
     * True from the moment ensureThread creates the task thread until releaseResources tears it
     * down; getAndSet makes each of these transitions happen once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private static final int releaseDelayMs = 600000;

    /**
     * forEachListener iterates over a copy of this list.
     */
    private List<TaskListener> listeners = new Vector<>();

    private static final int MSG_JOB_START = 1;

    private static final int MSG_RELEASE = 2;

    /**
     * Runs job starts and releases on the task thread, one after another, along with any runnables
     * posted by runOnTaskThread.
     */
    private class TaskHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_JOB_START:
                    NfcShareTaskManager.this.startJob((ShareTask) msg.obj);
                    break;
                case MSG_RELEASE:
                    NfcShareTaskManager.this.releaseResources();
                    break;
            }
        }

        public TaskHandler(Looper looper) {
            super(looper);
        }
    }

    private PermissionHelper permissionGate;

    private NfcShareTaskManager() {
        permissionGate = new PermissionHelper(MiShareApplication.getInstance());
    }

    /**
     * Undoes ensureThread, and only the first caller after a start does the teardown. Pending
     * messages are dropped before quitSafely so that a queued start or release cannot run
     * afterward. Each admitted job then gets onRelease before the list is cleared, so the next
     * ensureThread starts from empty state.
     */
    private void releaseResources() {
        synchronized (this.runningJobs) {
            if (!this.started.getAndSet(false)) {
                return;
            }
            this.handler.removeCallbacksAndMessages(null);
            this.handler.getLooper().quitSafely();
            this.jobStates.clear();
            this.listeners.clear();
            this.runningJobs.forEach(ShareTask::onRelease);
            this.runningJobs.clear();
        }
        MiShareLogger.info("NfcShareTaskManager", "release");
    }

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class.
     */
    private abstract static class InstanceHolder {
        static final NfcShareTaskManager instance = new NfcShareTaskManager();
    }

    /**
     * The tracker has already dropped its own entry when this is called. Removing the job from
     * runningJobs before requestRelease lets the release check see zero running jobs and schedule
     * the idle release before listeners hear about the finish.
     */
    void onJobFinished(final ShareTask job) {
        MiShareLogger.info("NfcShareTaskManager", "job " + job.getUuid() + " type " + job.getDirection() + " is finished");
        synchronized (this.runningJobs) {
            this.runningJobs.remove(job);
        }
        requestRelease();
        forEachListener(listener -> {
            notifyFinished(job, listener);
        });
    }

    /**
     * Starts the task thread if needed, so a runnable can be posted even before any job has been
     * submitted.
     */
    public void runOnTaskThread(Runnable runnable) {
        ensureThread();
        this.handler.post(runnable);
    }

    /**
     * A listener already present (by equals) is not added again, so it is notified once per event.
     */
    public void addListener(TaskListener listener) {
        if (!this.listeners.contains(listener))
            this.listeners.add(listener);
    }

    /**
     * Only the granted path submits the job. On denial the task is told first and then listeners
     * get a start failure; onAgreed only logs.
     */
    public void requestPermission(final ShareTask shareTask) {
        permissionGate.grantPermissions(new PermissionHelper.PermissionCallback() {

            @Override
            public void onGranted() {
                MiShareLogger.info("NfcShareTaskManager", "permission granted!");
                submitJob(shareTask);
            }

            @Override
            public void onAgreed() {
                MiShareLogger.info("NfcShareTaskManager", "onCtaAgreed!");
            }

            @Override
            public void onDenied() {
                MiShareLogger.info("NfcShareTaskManager", "permission denied!");
                shareTask.onPermissionDenied();
                onJobStartFail(shareTask);
            }
        });
    }

    public void removeListener(TaskListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Calls ensureThread under the same lock, so the handler exists before postStart uses it. A
     * job equal to one already admitted (equality is the subclass's isSameAs) is dropped without
     * notifying listeners, while a refusal by shouldQueue is reported as a start failure.
     */
    private void submitJob(ShareTask job) {
        synchronized (this.runningJobs) {
            ensureThread();
            if (this.runningJobs.contains(job)) {
                MiShareLogger.info("NfcShareTaskManager", "Job already pushed");
                return;
            }
            if (shouldQueue(job)) {
                postStart(job);
            } else {
                onJobStartFail(job);
            }
        }
    }

    /**
     * Only notifies listeners; it does not remove the job from runningJobs.
     */
    void onJobStartFail(final ShareTask job) {
        MiShareLogger.info("NfcShareTaskManager", "notifyTaskStartFail|,  job " + job.getUuid() + " type " + job.getDirection() + " start fail");
        forEachListener(listener -> {
            notifyStartFail(job, listener);
        });
    }

    public static NfcShareTaskManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs on the task thread. The cap counts tracker entries, which include jobs that are tracked
     * but not yet running and leave only when a job finishes. For example, with maxConcurrent 1
     * and one job already tracked, a second job arriving here sees 1 >= 1, so it is removed from
     * runningJobs and reported as failed.
     */
    private void startJob(ShareTask job) {
        if (this.jobStates.size() >= maxConcurrent) {
            // Statistics are recorded only for send jobs (direction 0).
            if (job.getDirection() == 0)
                StatTracker.track("\u6b63\u5728\u8fd0\u884c\u7684\u4efb\u52a1\u8d85\u8fc7\u6700\u5927\u9650\u5236", "send");
            this.runningJobs.remove(job);
            onJobStartFail(job);
            return;
        }
        // A job the tracker already marks as running is skipped, and listeners are not notified.
        if (this.jobStates.isJobRunning(job)) {
            if (job.getDirection() == 0)
                StatTracker.track("\u8be5\u4efb\u52a1\u6b63\u5728\u8fd0\u884c", "send");
            return;
        }
        MiShareLogger.info("NfcShareTaskManager", "start " + job.getUuid());
        this.jobStates.addJob(job);
        // A self-scheduling task begins on this task thread; any other task runs begin() on the
        // shared pool.
        if (job.isSelfScheduling()) {
            job.begin();
        } else {
            JobStarter.start(job);
        }
    }

    private void requestRelease() {
        scheduleRelease(false);
    }

    /**
     * Only the call that flips started to true creates the thread and handler. That call also
     * schedules an idle release at once, so if no job ever runs, the manager shuts down after
     * releaseDelayMs.
     */
    private void ensureThread() {
        synchronized (this.runningJobs) {
            if (this.started.getAndSet(true))
                return;
            HandlerThread workerThread = new HandlerThread("task_thread");
            workerThread.start();
            this.handler = new TaskHandler(workerThread.getLooper());
            requestRelease();
        }
    }

    /**
     * Listeners may add or remove themselves during a callback without changing the current round.
     */
    private void forEachListener(Consumer<TaskListener> consumer) {
        new ArrayList<>(this.listeners).forEach(consumer);
    }

    /**
     * Looks up an admitted job by its UUID; a null or empty id, or an empty list, gives null.
     */
    public ShareTask findJob(final String jobId) {
        synchronized (this.runningJobs) {
            if (TextUtils.isEmpty(jobId))
                return null;
            if (this.runningJobs.isEmpty())
                return null;
            return this.runningJobs.stream()
                    .filter(job -> hasJobNamed(jobId, job))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Counts admitted jobs whose direction matches; direction 0 is send.
     */
    public int countJobsOfType(final int type) {
        synchronized (this.runningJobs) {
            return (int) this.runningJobs.stream()
                    .filter(job -> hasType(type, job))
                    .count();
        }
    }

    void onJobReady(final ShareTask job) {
        MiShareLogger.info("NfcShareTaskManager", "job " + job.getUuid() + " type " + job.getDirection() + " is ready");
        forEachListener(listener -> {
            notifyReady(job, listener);
        });
    }

    /**
     * Cancels any pending release so the thread stays up while a job runs. It then records the
     * connected state and whether the running job is sending (direction 0) before broadcasting.
     */
    void onJobRunning(final ShareTask job) {
        MiShareLogger.info("NfcShareTaskManager", "job " + job.getUuid() + " type " + job.getDirection() + " is running");
        this.handler.removeMessages(MSG_RELEASE);
        forEachListener(listener -> {
            notifyRunning(job, listener);
        });
        GlobalStatusManager.getInstance().setConnected(true);
        GlobalStatusManager.getInstance().setState(job.getDirection() == 0);
        LocalBroadcastManager.getInstance().broadcastNfcShareStateChanged();
    }

    private static boolean hasJobNamed(final String jobId, final ShareTask job) {
        return jobId.equals(job.getUuid());
    }

    private static boolean hasType(final int type, final ShareTask job) {
        return job.getDirection() == type;
    }

    private static void notifyReady(final ShareTask job,
            final TaskListener listener) {
        listener.onReady(job);
    }

    private static void notifyStartFail(final ShareTask job,
            final TaskListener listener) {
        listener.onStartFail(job);
    }

    private static void notifyFinished(final ShareTask job,
            final TaskListener listener) {
        listener.onFinished(job);
    }

    /**
     * startJob runs on the task thread later, after shouldQueue has already added the job to
     * runningJobs.
     */
    private void postStart(final ShareTask job) {
        this.handler.obtainMessage(MSG_JOB_START, job).sendToTarget();
    }

    private static void notifyRunning(final ShareTask job,
            final TaskListener listener) {
        listener.onRunning(job);
    }

    /**
     * Admission by direction, under the list lock. A send job (direction 0) is refused with
     * onLimitExceeded if one send job is already admitted. A receive job is refused with onBusy if
     * a receive job is already admitted and any admitted job is a LyraReceiveTask. Otherwise a
     * startable job is added to runningJobs, and a job that is not startable is refused.
     */
    private boolean shouldQueue(ShareTask job) {
        synchronized (this.runningJobs) {
            final int type = job.getDirection();
            int runningCount = countJobsOfType(type);
            MiShareLogger.debug("NfcShareTaskManager", "push job " + job.getUuid() + ", type " + type + ", cnt=" + runningCount);
            if (type == 0) {
                if (runningCount >= 1) {
                    StatTracker.track("\u53d1\u9001\u4efb\u52a1\u8d85\u8fc7\u6700\u5927\u9650\u52361", "send");
                    // Posting the callback makes the task's handler run on the task thread,
                    // outside this lock.
                    this.handler.post(() -> {
                        job.onLimitExceeded();
                    });
                    MiShareLogger.warn("NfcShareTaskManager", "task out of limit type " + type);
                    return false;
                }
                if (job.isStartable()) {
                    this.runningJobs.add(job);
                    return true;
                }
                return false;
            }
            if (runningCount > 0) {
                // Reject while a previous receive task is still ongoing
                for (ShareTask runningJob : runningJobs) {
                    if (runningJob instanceof LyraReceiveTask) {
                        this.handler.post(() -> {
                            job.onBusy();
                        });
                        MiShareLogger.warn("NfcShareTaskManager", "last receive ongoing, ignore");
                        return false;
                    }
                }

            }
            if (job.isStartable()) {
                this.runningJobs.add(job);
                // The tracker has not seen this job yet. With maxConcurrent 2 and one job tracked,
                // 1 <= 2 accepts it, and startJob repeats the cap check with >= when the message
                // runs.
                return this.jobStates.size() <= maxConcurrent;
            }
            return false;
        }
    }

    private boolean isRunning(ShareTask job) {
        return this.jobStates.isJobRunning(job);
    }

    /**
     * Gives false for an unknown id and for a job that is tracked but not yet running.
     */
    public boolean isJobActive(String tag) {
        ShareTask job = findJob(tag);
        if (job == null)
            return false;
        return this.jobStates.isJobRunning(job);
    }

    /**
     * Does nothing before ensureThread. It counts admitted jobs the tracker marks as RUNNING, and
     * only at zero, with releaseOnIdle set, does it post MSG_RELEASE, after releaseDelayMs unless
     * immediate is true. Any call that passes the started check reports disconnected and
     * broadcasts, even when jobs are still running.
     */
    private void scheduleRelease(boolean immediate) {
        if (!this.started.get()) {
            return;
        }
        synchronized (this.runningJobs) {
            int activeCount = (int) this.runningJobs.stream().filter(job -> {
                return isRunning(job);
            }).count();
            if (activeCount == 0 && this.releaseOnIdle) {
                MiShareLogger.info("NfcShareTaskManager", "no more running jobs, will release after "
                        + (immediate ? 0 : releaseDelayMs) + " ms ");
                this.handler.sendEmptyMessageDelayed(MSG_RELEASE, immediate ? 0 : releaseDelayMs);
            }
        }
        GlobalStatusManager.getInstance().setConnected(false);
        LocalBroadcastManager.getInstance().broadcastNfcShareStateChanged();
    }

    /**
     * onStartFail covers permission denial and refusal by shouldQueue or startJob; the other three
     * mirror the tracker's callbacks.
     */
    public interface TaskListener {
        void onRunning(ShareTask job);

        void onReady(ShareTask job);

        void onFinished(ShareTask job);

        void onStartFail(ShareTask job);
    }
}
