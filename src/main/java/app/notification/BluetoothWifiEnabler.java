/*
 * Shows a non-cancelable overlay dialog asking the user to turn on both Wi-Fi and Bluetooth. The
 * constructor builds the dialog once with the caller's two listeners, and show() displays it.
 * Confirming switches on Wi-Fi and then Bluetooth, each only if it is off, before calling the
 * confirm listener. Cancelling dismisses the dialog and then calls the cancel listener.
 */
package app.notification;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.WindowManager;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.DialogController;

import region.RegionFlags;
import app.device.BluetoothStateManager;
import app.util2.ViewUtils;

import miuix.appcompat.app.AlertDialog;

public class BluetoothWifiEnabler {
    private Context context;
    /**
     * Created once in the constructor; every call to show() reuses this same controller.
     */
    private EnableDialog dialog;

    /**
     * Holds the caller's listeners and builds the dialog lazily through
     * DialogController.createDialog.
     */
    private class EnableDialog extends DialogController {
        private final DialogInterface.OnClickListener cancelListener;
        private final DialogInterface.OnClickListener confirmListener;

        public EnableDialog(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener confirmListener) {
            this.cancelListener = cancelListener;
            this.confirmListener = confirmListener;
        }

        /**
         * Dismisses first, so the cancel listener runs after the dialog is already closed.
         */
        private void onCancelClicked(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            cancelListener.onClick(dialogInterface, which);
        }

        /**
         * Turns on the radios before the confirm listener runs, so the listener sees both enable
         * requests already issued; it does not dismiss the dialog itself.
         */
        private void onConfirmClicked(DialogInterface dialogInterface, int which) {
            enableWifi();
            enableBluetooth();
            confirmListener.onClick(dialogInterface, which);
        }

        @Override // com.miui.mishare.view.DialogController
        protected AlertDialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(ViewUtils.getDisplayContext(BluetoothWifiEnabler.this.context), R.style.MiuixDialog);
            // Title and message strings are chosen by RegionFlags.isGlobal, with separate text for
            // the China build.
            builder.setTitle(RegionFlags.isGlobal ? R.string.nfc_wifi_and_bluetooth : R.string.nfc_wifi_and_bluetooth_china);
            builder.setMessage(RegionFlags.isGlobal ? R.string.nfc_need_to_enable_your_bluetooth_and_wlan : R.string.nfc_need_to_enable_your_bluetooth_and_wlan_china);
            // Together with setCanceledOnTouchOutside(false), back presses and outside taps are
            // ignored, so the dialog closes only through its two buttons.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                onCancelClicked(dialogInterface, i);
            });
            builder.setPositiveButton(R.string.btn_sure, (dialogInterface, i) -> {
                onConfirmClicked(dialogInterface, i);
            });

            AlertDialog dia = builder.create();
            dia.setCanceledOnTouchOutside(false);
            // The entry animation is turned off on Android 10 (Q) and older.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dia.setEnableEnterAnim(false);
            }
            // The overlay window type lets the dialog appear above other apps, which Android
            // allows only with the draw-over-other-apps permission.
            dia.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return dia;
        }

        @Override // com.miui.mishare.view.DialogController
        protected void setupDialog(AlertDialog alertDialog) {
        }
    }

    public BluetoothWifiEnabler(Context context, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener confirmListener) {
        this.context = context;
        this.dialog = new EnableDialog(cancelListener, confirmListener);
    }

    private void enableBluetooth() {
        // Requests enabling only when BluetoothStateManager reports the adapter is off.
        if (!BluetoothStateManager.isEnabled(this.context)) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    private void enableWifi() {
        // Fetches WifiManager from the application context rather than the given context.
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void show() {
        this.dialog.show();
    }
}
