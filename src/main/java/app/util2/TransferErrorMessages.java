/*
 * Maps a transfer failure, given as an initiator cause plus an error code, to user-facing text.
 * getErrorInfo dispatches on the cause: 1 goes to the transfer table, 2 to the cancel table and
 * every other value to the connect table, each returning an ErrorInfo with a long message, an
 * optional short message and a flag for whether to notify. One connect code shows a settings
 * dialog instead and yields null, so getErrorInfo callers must handle null. The receive side is
 * served separately by getReceiveErrorMsg, and showToastIfNeeded reuses the connect table to toast
 * a fixed subset of codes.
 */
package app.util2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;
import android.view.WindowManager;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;

import region.RegionFlags;
import errorcodes.MiShareErrors;
import miuix.appcompat.app.AlertDialog;

public abstract class TransferErrorMessages {

  /**
   * Receive-side messages when transferMethod is 2; pcMode only changes the text for codes 1 and
   * 2.
   */
  private static String getReceiveTimeoutOrBusyMsg(Context context, int errorCode, boolean pcMode) {
        int i;
        if (errorCode == 0) {
            i = R.string.error_timeout;
        } else {
          // Codes 1 or 2 give the user-interrupted text in pcMode and the refuse text otherwise;
          // code 4 gives self-busy; any other code gives the generic receiver error. For example
          // code 2 with pcMode false gives error_refuse_receive.
          i = (errorCode == 1 || errorCode == 2) ? pcMode ? R.string.error_receive_user_interrupted : R.string.error_refuse_receive : errorCode != 4 ? R.string.receiver_error : R.string.error_self_busy;
        }
        return context.getString(i);
    }

    public static String getReceiveErrorMsg(Context context, int transferMethod, int errorCode, boolean pcMode) {
      // Any transferMethod other than 2 uses the file-error table.
      return (transferMethod == 2) ? getReceiveTimeoutOrBusyMsg(context, errorCode, pcMode) : getReceiveFileErrorMsg(context, errorCode);
    }

    private static String getReceiveFileErrorMsg(Context context, int errorCode) {
        // 127 and every unlisted code end at the generic receiver error below; the explicit 127
        // test reaches the same result as the switch default.
        if (errorCode != 127) {
            switch (errorCode) {
                case 1:
                case 2:
                case 4:
                    return context.getString(R.string.error_receive_file_cannot_read);
                case 3:
                    return context.getString(R.string.error_receive_file_changed);
                case 5:
                case 6:
                  return context.getString(R.string.error_send_transfer_error);
                case 7:
                    return context.getString(R.string.error_receive_file_no_enough_space);
                case 8:
                    return context.getString(R.string.error_receive_file_service_disabled);
                case 9:
                    return context.getString(R.string.error_receive_file_file_opened);
            }
        }
      return context.getString(R.string.receiver_error);
    }

    /**
     * Result of the send-side lookups: message is the full text, shortMessage may be null when a
     * case has no short form, and notification tells the caller whether to post a notification.
     */
    public static class ErrorInfo {
        public boolean notification;
        public String message;
        public String shortMessage;

        public ErrorInfo(String message, String shortMessage, boolean notification) {
            this.message = message;
            this.shortMessage = shortMessage;
            this.notification = notification;
        }
    }

    /**
     * isNeedNotifyRemote picks between the remote-facing wording and the plain cancel_send text
     * for codes 1, 2, 5, 6 and 7, and for those codes it is also the notification flag.
     */
    private static ErrorInfo getSendCancelErrorInfo(Context context, int errCode, boolean isNeedNotifyRemote) {
        boolean isNotification;
        String errMsg;
        String errShortMsg = null;
        // 127 skips the switch and reports the transfer-error text with notification on.
        if (errCode != 127) {
            switch (errCode) {
                case 0:
                    errMsg = context.getString(R.string.error_device_lost);
                    errShortMsg = context.getString(R.string.err_send_short_remote_timeout);
                    isNotification = true;
                    break;
                case 1:
                    // With isNeedNotifyRemote false the short message stays null here, unlike code
                    // 2, which always gets one.
                    errMsg = context.getString(isNeedNotifyRemote ? R.string.error_user_refuse : R.string.cancel_send);
                    if (isNeedNotifyRemote) {
                        errShortMsg = context.getString(R.string.err_send_short_remote_refuse);
                    }
                    isNotification = isNeedNotifyRemote;
                    break;
                case 2:
                    errMsg = context.getString(isNeedNotifyRemote ? R.string.error_receive_user_interrupted : R.string.cancel_send);
                    errShortMsg = isNeedNotifyRemote ? context.getString(R.string.err_send_short_remote_cancel) : context.getString(R.string.err_send_short_send_cancel);
                    isNotification = isNeedNotifyRemote;
                    break;
                case 3:
                    errMsg = context.getString(R.string.error_send_file_no_enough_space);
                    isNotification = true;
                    break;
                case 4:
                    errMsg = context.getString(R.string.error_self_busy);
                    // Code 4 never notifies, whatever isNeedNotifyRemote is; only the short
                    // message depends on it.
                    if (isNeedNotifyRemote) {
                        errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                    }
                    isNotification = false;
                    break;
                case 5:
                case 7:
                    errMsg = context.getString(isNeedNotifyRemote ? R.string.error_remote_busy : R.string.cancel_send);
                    if (isNeedNotifyRemote) {
                        errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                    }
                    isNotification = isNeedNotifyRemote;
                    break;
                case 6:
                    errMsg = context.getString(isNeedNotifyRemote ? R.string.error_msg_network_error : R.string.cancel_send);
                    isNotification = isNeedNotifyRemote;
                    break;
                default:
                    // Unlisted codes give the generic sender error with no short message and
                    // notification on.
                    errMsg = context.getString(R.string.sender_error);
                    isNotification = true;
                    break;
            }
        } else {
            errMsg = context.getString(R.string.error_send_transfer_error);
            isNotification = true;
        }
        MiShareLogger.info("MiShareErr", "getSendCancelErrorMsg(), errCode=" + errCode + ", errShortMsg=" + errShortMsg + ", errMsg=" + errMsg + ", isNotification=" + isNotification);
        return new ErrorInfo(errMsg, errShortMsg, isNotification);
    }

    /**
     * isNotification starts true, so every case that does not set it false, including the default,
     * asks for a notification.
     */
    private static ErrorInfo getSendConnectErrorInfo(Context context, int errCode) {
        boolean isNotification = true;
        String errMsg;
        String errShortMsg = null;
        switch (errCode) {
            case 1:
            case 126:
            case 200:
            case 203:
                // Cases that read RegionFlags.isInternational pick a separate string for the
                // domestic region; the flag is read on each call.
                errMsg = context.getString(RegionFlags.isInternational ? R.string.error_msg_network_error : R.string.error_msg_network_error_china);
                break;
            case 2:
                errMsg = context.getString(R.string.error_self_busy);
                break;
            case 3:
                errMsg = context.getString(R.string.error_device_lost);
                errShortMsg = context.getString(R.string.err_send_short_remote_timeout);
                break;
            case 5:
            case 202:
            case 204:
                errMsg = context.getString(R.string.error_remote_busy);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                break;
            case 6:
                errMsg = context.getString(R.string.toast_transfering);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 7:
                errMsg = context.getString(R.string.error_local_ap_in_use);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 8:
                errMsg = context.getString(R.string.error_wifi_display_in_use);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 9:
                // Shown as a dialog instead of a message
                showSlaveWifiInUseDialog(context);
                // Returns null without an ErrorInfo after opening the dialog; getErrorMessage
                // turns this into a null message.
                return null;
            case 10:
                errMsg = context.getString(R.string.error_local_mirror);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 11:
                errMsg = context.getString(R.string.error_remote_mirror);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 12:
                errMsg = context.getString(R.string.error_remote_ap_in_use);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                break;
            case 13:
                errMsg = context.getString(R.string.error_ble_connect_failure);
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                break;
            case 14:
                errMsg = context.getString(R.string.error_ble_connect_timeout);
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                break;
            case 15:
                errMsg = context.getString((RegionFlags.isInternational ? R.string.error_p2p_create_group_failure : R.string.error_p2p_create_group_failure_china));
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                break;
            case 16:
            case 18:
                errMsg = context.getString((RegionFlags.isInternational ? R.string.error_msg_wlan_error : R.string.error_msg_wlan_error_china));
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                break;
            case 17:
            case 19:
                errMsg = context.getString((RegionFlags.isInternational ? R.string.error_p2p_recv_connect_timeout : R.string.error_p2p_recv_connect_timeout_china));
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 128:
                // This whole group and 128 share the self-busy text with notification off.
                errMsg = context.getString(R.string.error_self_busy);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 30:
                errMsg = context.getString((RegionFlags.isInternational ? R.string.error_remote_wlan_off : R.string.error_remote_wlan_off_china));
                errShortMsg = context.getString(R.string.err_send_short_connect_error);
                isNotification = false;
                break;
            case 31:
                errMsg = context.getString(R.string.error_local_screening);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 32:
                errMsg = context.getString(R.string.error_remote_screening);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 33:
                errMsg = context.getString(R.string.error_local_easytether);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 34:
                errMsg = context.getString(R.string.error_remote_easytether);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 35:
                errMsg = context.getString(R.string.error_local_p2p_in_use);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 36:
                errMsg = context.getString(R.string.error_remote_p2p_in_use);
                errShortMsg = context.getString(R.string.err_send_short_remote_busy);
                isNotification = false;
                break;
            case 39:
                errMsg = context.getString(R.string.error_receive_user_interrupted);
                errShortMsg = context.getString(R.string.err_send_short_remote_cancel);
                isNotification = false;
                break;
            case 201:
                errMsg = context.getString(R.string.error_user_refuse);
                errShortMsg = context.getString(R.string.err_send_short_remote_refuse);
                break;
            default:
                // Unlisted codes give the generic sender error with notification on and no short
                // message.
                errMsg = context.getString(R.string.sender_error);
                break;
        }
        MiShareLogger.info("MiShareErr", "getSendConnectErrorMsg(), errCode=" + errCode + ", errShortMsg=" + errShortMsg + ", errMsg=" + errMsg + ", isNotification=" + isNotification);
        return new ErrorInfo(errMsg, errShortMsg, isNotification);
    }

    public static String getErrorMessage(Context context, int initiatorCause, int errCode, boolean isNeedNotifyRemote, boolean connectWithPc) {
        ErrorInfo info = getErrorInfo(context, initiatorCause, errCode, isNeedNotifyRemote, connectWithPc);
        // Null only when the connect lookup showed the dialog instead of producing text.
        return info == null ? null : info.message;
    }

    public static ErrorInfo getErrorInfo(Context context, int initiatorCause, int errCode, boolean isNeedNotifyRemote, boolean connectWithPc) {
        if (initiatorCause == 1) {
            return getSendTransferErrorInfo(context, errCode, connectWithPc);
        }
        // Cause 0 and any other value besides 1 and 2 fall through to the connect table here.
        if (initiatorCause != 2) {
            return getSendConnectErrorInfo(context, errCode);
        }
        return getSendCancelErrorInfo(context, errCode, isNeedNotifyRemote);
    }

    /**
     * Every outcome here notifies and carries the same share_failed short message; only the long
     * text varies with the code.
     */
    private static ErrorInfo getSendTransferErrorInfo(Context context, int errCode, boolean connectWithPc) {
        String errMsg;
        boolean isNotification;
        if (errCode != 127) {
            switch (errCode) {
                case 1:
                case 2:
                case 4:
                    errMsg = context.getString(R.string.error_send_file_cannot_read);
                    isNotification = true;
                    break;
                case 3:
                    errMsg = context.getString(R.string.error_send_file_not_found);
                    isNotification = true;
                    break;
                case 5:
                    // The PC-specific text appears only when connectWithPc is true and the SDK is
                    // above Q (29): on SDK 30 with a PC link it is error_send_transfer_pc_error,
                    // while on SDK 29 it is the generic transfer error.
                    if (!connectWithPc || Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        errMsg = context.getString(R.string.error_send_transfer_error);
                        isNotification = true;
                        break;
                    } else {
                      errMsg = context.getString(R.string.error_send_transfer_pc_error);
                        isNotification = true;
                    }
                    break;
                case 6:
                    errMsg = context.getString(R.string.error_send_transfer_error);
                    isNotification = true;
                    break;
                case 7:
                    errMsg = context.getString(R.string.error_send_file_no_enough_space);
                    isNotification = true;
                    break;
                default:
                    errMsg = context.getString(R.string.sender_error);
                    isNotification = true;
                    break;
            }
        } else {
            errMsg = context.getString(R.string.sender_error);
            isNotification = true;
        }
        String errShortMsg = context.getString(R.string.share_failed);
        MiShareLogger.info("MiShareErr", "getSendTransferErrorMsg(), errCode=" + errCode + ", errShortMsg=" + errShortMsg + ", errMsg=" + errMsg + ", isNotification=" + isNotification);
        return new ErrorInfo(errMsg, errShortMsg, isNotification);
    }

    /**
     * Starts the settings screen first and then dismisses the dialog; which is unused.
     */
    private static void startSettingsFromDialog(Context context, Intent settingsIntent, DialogInterface dialog, int which) {
        context.startActivity(settingsIntent);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Builds the settings intent before the dialog so both button handlers can share it.
     */
    private static void showSlaveWifiInUseDialog(final Context context) {
        final Intent settingsIntent = new Intent();
        settingsIntent.setAction("android.intent.action.MAIN");
        // Targets the settings SubSettings activity and asks it to show the named fragment without
        // headers.
        settingsIntent.setClassName("com.android.settings", "com.android.settings.SubSettings");
        settingsIntent.putExtra(":settings:show_fragment", "com.android.settings.wifi.MiuiSlaveWifiSettings");
        settingsIntent.putExtra(":android:no_headers", true);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.MiuixDialog)
                .setMessage(RegionFlags.isInternational ? R.string.error_slave_wifi_in_use : R.string.error_slave_wifi_in_use_china)
                .setPositiveButton(R.string.go_to_settings, (dialog1, i) -> {
                    startSettingsFromDialog(context, settingsIntent, dialog1, i);
                })
                .setNegativeButton(android.R.string.cancel, (dialog1, i) -> {
                    dismissDialog(dialog1, i);
                })
                .create();
        // Enter animation is turned off on SDK 29 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            dialog.setEnableEnterAnim(false);
        }
        // The window type is set before show because it takes effect when the window is added; the
        // overlay type lets the dialog appear without an Activity context.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
        DialogCutoutUtil.applyCutoutMode(dialog);
    }

    /**
     * Returns whether a toast was shown.
     */
    public static boolean showErrorToastForCode(Context context, int errCode) {
        // The pair's first value is used as the initiator cause and its second as the error code.
        Pair<Integer, Integer> pair = MiShareErrors.toErrorPair(errCode);
        return showToastIfNeeded(context, pair.first, pair.second);
    }

    /**
     * Only cause 0 can toast; any other cause returns false without a lookup.
     */
    public static boolean showToastIfNeeded(Context context, int initiatorCause, int errCode) {
        if (initiatorCause != 0) {
            return false;
        }
        // Only these codes qualify: 7, 10, 11, 12, 30 and 31 through 36. None of them reaches the
        // dialog branch, so info is never null here; for example code 33 toasts
        // error_local_easytether and returns true, while code 9 returns false.
        if (errCode == 7 || errCode == 10 || errCode == 11 || errCode == 12 || errCode == 30 || (errCode >= 31 && errCode <= 36)) {
            ErrorInfo info = getSendConnectErrorInfo(context, errCode);
            // Strings come from the given context, but the toast is shown on the application
            // instance.
            ToastUtil.showToast(MiShareApplication.getInstance(), info.message, 0);
            return true;
        }
        return false;
    }
}
