/*
 * Keeps one state record per started job so the manager can count started jobs and ask whether a
 * given job is running. Each record installs itself as the task's callback, updates its own state
 * and forwards each event to the manager, and a finishing job removes its record. Records are
 * matched by UUID, and every access to the list locks it.
 */
package nfc.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TaskStateTracker {

    private final List jobs = new ArrayList();

    public TaskStateTracker() {
    }

    public int size() {
        synchronized (this.jobs) {
            return this.jobs.size();
        }
    }

    /**
     * Returns the state of the first record with the job's UUID; only RUNNING counts, so an IDLE
     * or unknown job gives false.
     */
    public boolean isJobRunning(ShareTask job) {
        synchronized (this.jobs) {
            if (this.jobs.size() == 0)
                return false;
            Iterator iterator = this.jobs.iterator();
            while (iterator.hasNext()) {
                TrackedTask tracked = (TrackedTask) iterator.next();
                if (tracked.getJobId().equals(job.getUuid()))
                    return (tracked.state == JobState.RUNNING);
            }
            return false;
        }
    }

    /**
     * Adding the same job twice leaves two records, and the task's callback then points at the
     * newer one.
     */
    public void addJob(ShareTask job) {
        synchronized (this.jobs) {
            TrackedTask tracked = new TrackedTask(job);
            this.jobs.add(tracked);
        }
    }

    public void clear() {
        synchronized (this.jobs) {
            this.jobs.clear();
        }
    }

    public enum JobState {
        IDLE,

        RUNNING,

        FINISHED
    }

    private class TrackedTask implements TaskCallback {

        String jobId;

        TaskStateTracker.JobState state;

        public TrackedTask(ShareTask job) {
            job.setCallback(this);
            this.jobId = job.getUuid();
            this.state = TaskStateTracker.JobState.IDLE;
        }

        @Override
        public void onRunning(ShareTask job) {
            this.state = TaskStateTracker.JobState.RUNNING;
            NfcShareTaskManager.getInstance().onJobRunning(job);
        }

        @Override
        public void onReady(ShareTask job) {
            // Ready resets the state to IDLE, so a job counts as running only after onTaskRunning.
            this.state = TaskStateTracker.JobState.IDLE;
            NfcShareTaskManager.getInstance().onJobReady(job);
        }

        @Override
        public void onFinished(ShareTask job) {
            this.state = TaskStateTracker.JobState.FINISHED;
            // The record is removed before the manager is notified, so the manager's release check
            // already sees the job gone.
            synchronized (TaskStateTracker.this.jobs) {
                TaskStateTracker.this.jobs.remove(this);
            }
            NfcShareTaskManager.getInstance().onJobFinished(job);
        }

        public String getJobId() {
            return this.jobId;
        }
    }
}
