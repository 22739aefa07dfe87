package app.task;

public interface ShareController {
    void start();

    void stop();

    void refreshAdvert();

    void setEnabled(boolean enabled);

    /**
     * errCode is a String, unlike the int codes ShareTaskState handles.
     */
    void onError2(int type, String errCode);

    void onTaskAdded(ShareTaskState taskState);

    void onTaskRemoved(ShareTaskState taskState);

    void destroy();
}
