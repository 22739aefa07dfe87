/*
 * Pairs two PendingHandler queues, primary and secondary, and forwards each call to the matching
 * one; the sender resumes them on connect and clears both on release.
 */
package app.share.transfer;

import app.util2.PendingHandler;

/**
 * 发送状态队列管理类
 * 管理两个发送状态操作队列
 */
public class SendQueuePair {
    private final PendingHandler primaryQueue = new PendingHandler();
    private final PendingHandler secondaryQueue = new PendingHandler();

    /**
     * 标记辅助队列就绪
     */
    public void resumeSecondary() {
        secondaryQueue.ready();
    }

    /**
     * 标记主队列就绪
     */
    public void resumePrimary() {
        primaryQueue.ready();
    }

    /**
     * 清空所有队列
     */
    public void clearAll() {
        primaryQueue.clear();
        secondaryQueue.clear();
    }

    /**
     * 辅助队列是否已就绪
     */
    public boolean hasPendingSecondary() {
        // Reports whether the secondary queue has been marked ready, not whether tasks are waiting
        // in it.
        return secondaryQueue.isReady();
    }

    /**
     * 入列辅助队列
     */
    public void enqueueSecondary(Runnable task) {
        secondaryQueue.runWhenReady(task);
    }

    /**
     * 添入主队列
     */
    public void enqueuePrimary(Runnable task) {
        primaryQueue.runWhenReady(task);
    }
}
