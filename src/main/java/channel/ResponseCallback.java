package channel;

/**
 * Result of one packet sent through a Connection2. onError carries the final code: 0 when the
 * packet went through, a negative error code otherwise (-1001 failed, -2009 cancelled). Progress
 * is optional, so a plain lambda can stand for the result alone.
 */
@FunctionalInterface
public interface ResponseCallback {
    void onError(int code);

    /**
     * Bytes of the packet sent so far. Callers that only need the result keep this default, which
     * drops the update.
     */
    default void onProgress(long transferred) {
    }
}
