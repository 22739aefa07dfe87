package transport;

/**
 * One file moving over a Connection2, in either direction. startTransfer begins it; the
 * TransferCallback then hears where it starts, how far it got and how it ended.
 */
public interface Transfer {
    void startTransfer();

    default void start() {
        startTransfer();
    }

    interface TransferCallback {
        /**
         * The file began: for a received file the path it is written to, for a sent file its name.
         */
        void onStart(String path);

        void onProgress(long transferred, long total);

        /**
         * The file ended: 0 on success, otherwise an error code (-2009 cancelled).
         */
        void onComplete(int code);
    }
}
