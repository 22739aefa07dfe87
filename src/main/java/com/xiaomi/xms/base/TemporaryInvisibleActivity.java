/*
 * Activity that exists only to show a confirmation dialog for a PendingIntent handed to start.
 * start launches it in a new task with the intent stored under "jump_market_intent". onCreate then
 * schedules showJumpMarketDialog to run 100 ms later. Confirming sends the PendingIntent and
 * cancelling dismisses the dialog, and any dismissal finishes the activity. A missing intent or a
 * failure while building the dialog also finishes it.
 */
package com.xiaomi.xms.base;

import com.miui.mishare.connectivity.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import app.util2.MiShareLogger;

public class TemporaryInvisibleActivity extends Activity {
    /**
     * 展示跳转应用市场的对话框
     */
    private void showJumpMarketDialog() {
        try {
            // With no intent there is nothing to confirm, so the activity closes at once.
            PendingIntent pendingIntent = getIntent().getParcelableExtra("jump_market_intent");
            if (pendingIntent == null) {
                finish();
                return;
            }

            Bundle extras = new Bundle();
            extras.putParcelable("pending_intent_jump_market", pendingIntent);

            // Both buttons end by dismissing the dialog, so the dismiss listener's finish() runs
            // in either case.
            new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(R.string.jump_market_dialog_title)
                    .setMessage(R.string.jump_market_dialog_message)
                    .setPositiveButton(R.string.jump_market_dialog_confirm,
                            (dialog, which) -> sendJumpIntent(pendingIntent, dialog, which))
                    .setNegativeButton(R.string.jump_market_dialog_cancel,
                            (dialog, which) -> onNegativeClick(dialog, which))
                    .setOnDismissListener(dialog -> onDismiss(dialog))
                    .create()
                    .show();
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("TemporaryInvisibleActivity",
                    "showJumpMarketDialog error", e);
            finish();
        }
    }

    /**
     * 发送跳转的intent
     *
     * @param pendingIntent 跳转的intent
     * @param dialog dialog
     * @param which which
     */
    private static void sendJumpIntent(PendingIntent pendingIntent, DialogInterface dialog, int which) {
        try {
            // A send failure, such as a cancelled PendingIntent, is only logged; the dialog is
            // still dismissed so the activity finishes.
            pendingIntent.send();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("TemporaryInvisibleActivity",
                    "showJumpMarketDialog intent send error", e);
        }
        dialog.dismiss();
    }

    /**
     * 打开透明的activity
     *
     * @param context 上下文
     * @param pendingIntent 跳转的intent
     */
    public static synchronized void start(Context context, PendingIntent pendingIntent) {
        // A null intent starts nothing.
        if (pendingIntent == null) {
            return;
        }
        Intent intent = new Intent(context, TemporaryInvisibleActivity.class);
        intent.putExtra("jump_market_intent", pendingIntent);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // Application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 取消
     *
     * @param dialog dialog
     */
    private void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * 点击取消按钮，关闭对话框
     *
     * @param dialog dialog
     * @param which which
     */
    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 初始化
     *
     * @param savedInstanceState 存储实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After logging, the dialog is posted to run 100 ms later through a Handler on the main
        // thread's looper instead of being shown directly in onCreate.
        MiShareLogger.debug("TemporaryInvisibleActivity", "onCreate");
        // 延时
        new Handler().postDelayed(() -> showJumpMarketDialog(), 100L);
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiShareLogger.debug("TemporaryInvisibleActivity", "onDestroy");
    }
}
