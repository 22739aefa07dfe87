package app.task;

public interface ShareController {
    void startDifferentAccountAdvertising();

    void stopDiscover();

    void stopDifferentAccountAdvertising();

    void onScreenStateChanged(boolean isScreenOn);

    /**
     * reason is a String naming where the discovery came from.
     */
    void startDiscover(int mode, String reason);

    void cancel(ShareTaskState taskState);

    void sendTask(ShareTaskState taskState);

    void destroy();
}
