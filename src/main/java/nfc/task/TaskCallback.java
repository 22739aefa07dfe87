/*
 * The lifecycle hooks a task reports through; the state tracker implements them.
 */
package nfc.task;

interface TaskCallback {
    void onReady(ShareTask job);

    void onRunning(ShareTask job);

    void onFinished(ShareTask job);
}
