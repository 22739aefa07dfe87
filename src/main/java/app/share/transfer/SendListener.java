package app.share.transfer;

import java.util.List;

import mishare.transfer2.SendCallback;

/**
 * 文件发送回调接口
 */
public interface SendListener extends SendCallback {
    /**
     * 文件列表构建完成
     */
    void onFilesProcessed(List<?> shareFiles);

    /**
     * 文件发送进度更新
     */
    void onSendProgressed(long sentBytes, long totalBytes);

    /**
     * 握手成功
     */
    void onHandshakeSuccess();

    /**
     * 所有文件发送完成
     */
    void onSendComplete();

    /**
     * Has a default no-op, so implementers override it only when they need error codes.
     */
    default void onSendError(int errorCode) {}

    /**
     * The transfer moved to the advance (high-speed) channel. Has a default no-op, so only
     * listeners that show the channel override it.
     */
    default void onAdvanceChannel() {}
}
