/*
 * Builds the PendingIntents that send receive-notification actions back to
 * LyraShareListenerService, each carrying the job id. Every method uses the notification id as
 * request code and the same service, so only the differing actions keep them apart as separate
 * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when a matching intent already exists,
 * and FLAG_IMMUTABLE stops senders from changing them.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;

public class RecvNotificationIntentFactory implements notification.NotificationIntentFactory {

    /**
     * 创建通过按钮触发的回调Intent
     */
    @Override
    public PendingIntent createAcceptIntent(Context context, int notifyId, String jobId) {
        // Sends the cancel-click action with the job id and confirmed set to true; it is the only
        // intent here that carries that flag.
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putString("job_id", jobId);
        bundle.putBoolean("confirmed", true);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 进度条触发的回调intent
     *
     * @param context 上下文
     * @return intent
     */
    @Override
    public PendingIntent createRejectIntent(Context context, int notifyId, String jobId) {
        // Progress-delete action carrying only the job id.
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putString("job_id", jobId);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 取消按钮触发的回调intent
     *
     * @param context 上下文
     * @return intent
     */
    @Override
    public PendingIntent createCancelIntent(Context context, int notifyId, String jobId) {
        // Refuse-task action with the job id; IslandView also sets it as a delete intent, so
        // swiping away those prompts sends it.
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.REFUSE_TASK");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putString("job_id", jobId);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 创建焦点窗左侧按钮触发的回调Intent
     *
     * @param notifyId 通知id
     * @param jobId    jobId
     * @return intent
     */
    @Override
    public PendingIntent createOpenIntent(Context context, int notifyId, String jobId) {
        // Receive-task action; the only one here that also carries the notification id alongside
        // the job id.
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.RECEIVE_TASK");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putInt("notification_id", notifyId);
        bundle.putString("job_id", jobId);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 创建接收通知点击回调的intent
     *
     * @param context 上下文
     * @param notifyId 通知id
     * @param jobId 任务id
     * @return intent
     */
    @Override
    public PendingIntent createDismissIntent(Context context, int notifyId, String jobId) {
        // Receive-click action with only the job id, distinct from the focus receive-click intent
        // that IslandView builds for the completion notification.
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK");
        intent.setClass(context, LyraShareListenerService.class);
        bundle.putString("job_id", jobId);
        intent.putExtras(bundle);
        return PendingIntent.getService(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
