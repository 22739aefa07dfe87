/*
 * Confirms withdrawing consent. The withdraw button starts disabled and is enabled only after a
 * ten-second countdown. CountdownHandler drives the countdown on the main looper; show starts it
 * and dismiss stops it. Confirming revokes several settings, removes the stored service info, sets
 * the switch status to -1, and then clears the app's user data on a dedicated HandlerThread. The
 * cancel button has no listener and only closes the dialog, and back or outside taps cannot close
 * it.
 */
package com.miui.mishare.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;

import app.lyra.LyraServiceInfoHelper;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;

import region.RegionFlags;

public class WithdrawConsentDialog extends AlertDialog {
    private CountdownHandler countdownHandler;
    private Context context;
    private Handler workerHandler;
    private HandlerThread workerThread;

    public WithdrawConsentDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.countdownHandler = new CountdownHandler(this);
        // Started when the dialog is built; clearUserData quits it after the data is cleared.
        this.workerThread = new HandlerThread("clearApplicationUserData");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
        setTitle(R.string.withdraw_consent_title);
        setMessage(this.context.getString(R.string.withdraw_consent_message));
        setCancelable(false);
        // A null listener means this button only closes the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
        // The initial label shows the full countdown of 10 seconds.
        setButton(DialogInterface.BUTTON_NEUTRAL, String.format(this.context.getString(R.string.withdraw_with_time), Integer.valueOf(CountdownHandler.DEFAULT_COUNTDOWN)),
                (DialogInterface.OnClickListener) (dialogInterface, which) -> onWithdrawConfirmed(dialogInterface, which));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            setEnableEnterAnim(false);
        }
        // The withdraw button is disabled as soon as the dialog appears and stays that way until
        // the countdown reaches 0.
        setOnShowListener(dialogInterface -> onShowDisableButton(dialogInterface));
    }

    private void clearUserData() {
        ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        // quitSafely lets messages already queued on the worker finish before its looper stops.
        this.workerThread.quitSafely();
    }

    private void onWithdrawConfirmed(DialogInterface dialogInterface, int which) {
        SettingsUtils.withdrawCta(this.context);
        SettingsUtils.withdrawNearShare(this.context);
        // Provision consent is withdrawn only outside the international build.
        if (!RegionFlags.isInternational) {
            SettingsUtils.withdrawProvision(this.context);
        }
        LyraServiceInfoHelper.removeServiceInfo();
        SettingsUtils.setSwitchStatus(this.context, -1);
        // Clearing user data kills the app, so it runs on the worker thread
        this.workerHandler.post(() -> clearUserData());
    }

    private void onShowDisableButton(DialogInterface dialogInterface) {
        getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
    }

    public void updateCountdown(int secondsLeft) {
        Button withdrawButton = getButton(DialogInterface.BUTTON_NEUTRAL);
        // At 0 the label drops the seconds and the button is enabled; any other value only updates
        // the label.
        if (secondsLeft == 0) {
            withdrawButton.setText(this.context.getString(R.string.withdraw));
            withdrawButton.setEnabled(true);
            return;
        }
        withdrawButton.setText(String.format(this.context.getString(R.string.withdraw_with_time), Integer.valueOf(secondsLeft)));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes any pending ticks, so none arrive after the dialog is gone.
        this.countdownHandler.stopCountdown();
    }

    @Override
    public void show() {
        super.show();
        // Each show restarts the count from 10.
        this.countdownHandler.startCountdown();
    }

    /** Ticks once per second until the withdraw button may be enabled. */
    private static class CountdownHandler extends Handler {
        public static final int DEFAULT_COUNTDOWN = 10;
        private int remainingSeconds = DEFAULT_COUNTDOWN;
        /**
         * A weak reference keeps delayed messages from holding the dialog in memory.
         */
        private final WeakReference<WithdrawConsentDialog> dialogRef;

        private CountdownHandler(WithdrawConsentDialog withdrawConsentDialog) {
            // Bound to the main looper, so updateCountdown changes the button on the UI thread.
            super(Looper.getMainLooper());
            this.dialogRef = new WeakReference<>(withdrawConsentDialog);
        }

        private void startCountdown() {
            this.remainingSeconds = DEFAULT_COUNTDOWN;
            // The first tick is sent immediately, so 10 appears at once.
            sendEmptyMessage(1);
        }

        private void stopCountdown() {
            // A null token removes every pending message and callback.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message message) {
            WithdrawConsentDialog withdrawConsentDialog = this.dialogRef.get();
            if (withdrawConsentDialog != null) {
                if (message.what == 1) {
                    // Trace: ticks show 10, 9, and so on down to 1, one per second; the tick
                    // showing 0 arrives after 10 seconds and enables the button. The count then
                    // becomes -1, so no further message is sent.
                    withdrawConsentDialog.updateCountdown(this.remainingSeconds);
                    int remaining = this.remainingSeconds - 1;
                    this.remainingSeconds = remaining;
                    if (remaining >= 0) {
                        sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        }
    }
}
