/*
 * Gives on-screen feedback for a send started by an NFC tap. An NfcSendIndicator runs from
 * onConnecting until onHandshakeSuccess or onConnectReleased stops it. When a connection is
 * released, its code is turned into a toast or a blocking error dialog, or into nothing. The
 * remaining SendListener callbacks are left empty.
 */
package app.share.notification;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.view.DialogController;

import app.nfc.NfcSendIndicator;
import app.share.transfer.SendListener;
import app.status.GlobalStatusManager;
import app.util2.MiShareLogger;
import app.util2.TransferErrorMessages;
import app.util2.ViewUtils;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

import region.RegionFlags;

public class NfcShareSendToastView implements SendListener {
    private Context context;
    /**
     * Holds the most recent error dialog; each showErrorDialog call replaces it.
     */
    private NfcErrorDialog errorDialog;
    /**
     * Selects the PC wording for connection codes -3001 to -3005.
     */
    private boolean isPcMode;
    private NfcSendIndicator nfcSender;

    /**
     * An alert that cannot be cancelled and can only be closed with its OK button. setupDialog
     * adds nothing to it.
     */
    private class NfcErrorDialog extends DialogController {
        private int messageRes;
        private int titleRes;

        public NfcErrorDialog(int title, int message) {
            titleRes = title;
            messageRes = message;
        }

        @Override
        protected void setupDialog(AlertDialog dialog) {
        }

        @Override
        protected AlertDialog createDialog() {
            AlertDialog dialog = new AlertDialog.Builder(ViewUtils.getDisplayContext(context), R.style.MiuixDialog)
                    .setTitle(titleRes)
                    .setMessage(messageRes)
                    .setCancelable(false)
                    .setOnShowListener((dialog2) -> {
                        // Sets the global ready flag while the dialog is shown and clears it again
                        // on dismiss.
                        GlobalStatusManager.getInstance().setReady(true);
                    })
                    .setOnDismissListener((dialog2) -> {
                        GlobalStatusManager.getInstance().setReady(false);
                    })
                    .setPositiveButton(R.string.btn_sure, (dialog2, button) -> {
                        dialog2.dismiss();
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            // On Android Q and older, the enter animation is turned off.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            // The overlay window type lets the dialog appear from a non-activity context.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return dialog;
        }
    }

    public NfcShareSendToastView(Context context, boolean isPcMode) {
        this.isPcMode = isPcMode;
        this.context = context;
        nfcSender = new NfcSendIndicator();
        // Initialised here so that onConnecting can start the indicator straight away.
        nfcSender.init(context);
    }

    private void showErrorDialog(int titleRes, int messageRes) {
        errorDialog = new NfcErrorDialog(titleRes, messageRes);
        errorDialog.show();
        MiShareLogger.info("NfcShareSendToastView", "show Error dialog ");
    }

    private void handleConnectError(int code) {
        // TransferErrorMessages gets the first chance; if it handles the code, nothing else is
        // shown. Otherwise the code picks a toast, a dialog, or nothing at all.
        if (!TransferErrorMessages.showErrorToastForCode(context, code)) {
            int toastRes = 0;
            int msgRes = 0;
            int titleRes = R.string.nfc_connect_fail_pad;
            switch (code) {
                case -3006:
                    toastRes = R.string.error_self_busy;
                    break;
                case -3005:
                case -3004:
                case -3003:
                case -3002:
                case -3001:
                    // Example: a phone (not PC mode) in a global build gets the
                    // check-the-touch-device message under the default connect-fail title.
                    msgRes = this.isPcMode ? (RegionFlags.isGlobal ? R.string.nfc_pc_need_to_enable_your_bluetooth_and_wlan : R.string.nfc_pc_need_to_enable_your_bluetooth_and_wlan_china) : (RegionFlags.isGlobal ? R.string.nfc_check_the_touch_device : R.string.nfc_check_the_touch_device_china);
                    break;
                case -1009:
                    titleRes = R.string.nfc_connect_fail_lyra_secure_title;
                    msgRes = R.string.nfc_connect_fail_lyra_secure;
                    break;
                default:
                    // Codes -1003 to -1005 report a busy remote device as a toast; any other code
                    // leaves both ids at 0.
                    switch (code) {
                        case -1005:
                        case -1004:
                        case -1003:
                            toastRes = R.string.error_remote_busy;
                            break;
                    }
            }
            // A resource id of 0 means no dialog or toast was chosen for this code.
            if (msgRes != 0) {
                showErrorDialog(titleRes, msgRes);
            }
            if (toastRes != 0) {
                showToast(toastRes);
            }
        }
    }

    private void showToast(int id) {
        ToastUtil.showToastById(context, id, 0);
    }

    @Override
    public void onConnecting(String sessionId, RemoteDevice device) {
        // Resets the indicator to state 0 before starting it.
        nfcSender.setState(0);
        nfcSender.start();
    }

    @Override
    public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
    }

    @Override
    public void onFilesProcessed(List files) {
    }

    @Override
    public void onSendProgressed(long progress, long size) {
    }

    @Override
    public void onSendComplete() {
    }

    @Override
    public void onHandshakeSuccess() {
        nfcSender.stop();
    }

    @Override
    public void onConnectReleased(int code) {
        MiShareLogger.info("NfcShareSendToastView", "onFailed " + code);
        // The indicator is stopped before any error feedback is shown.
        nfcSender.stop();
        handleConnectError(code);
    }
}
