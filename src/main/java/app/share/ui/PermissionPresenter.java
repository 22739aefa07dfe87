/*
 * Shows a system-alert dialog reporting a denied permission, with a button that opens the app's
 * settings and a cancel button. Both buttons log a tracking event. Which settings screen opens
 * depends on which of two runtime permissions are granted. Dismissing the dialog releases the
 * presenter, which has no service binder and ignores state changes.
 */
package app.share.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.DialogController;

import miuix.appcompat.app.AlertDialog;

import stats.StatTracker;

public class PermissionPresenter extends ShareServicePresenter {
    private PermissionDialog dialog;

    public PermissionPresenter(Context context) {
        super(context, null);
    }

    /**
     * The app's notification settings open only when notification posting is denied and nearby
     * Wi-Fi devices is granted. Every other combination, including both denied or both granted,
     * opens the app details page.
     */
    private static Intent buildSettingsIntent(Context context) {
        boolean hasNoti = hasPermission(context, "android.permission.POST_NOTIFICATIONS");
        boolean hasNear = hasPermission(context, "android.permission.NEARBY_WIFI_DEVICES");
        Intent intent = new Intent();
        if (!hasNoti && hasNear) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The app details screen identifies the app by a package: URI, while the notification
            // settings screen takes the package name as an extra.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        return intent;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void openSettings(Context context) {
        Intent intent = buildSettingsIntent(context);
        // NEW_TASK is required because the context passed in need not be an activity, and starting
        // an activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onStateChanged(int state) {
        // NOP
    }

    @Override
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void start(Intent intent) {
        dialog = new PermissionDialog();
        dialog.show();
    }

    private class PermissionDialog extends DialogController {
        @Override
        protected void setupDialog(AlertDialog d) {
        }

        @Override
        protected AlertDialog createDialog() {
            AlertDialog dialog =
                            new AlertDialog.Builder(context, R.style.MiuixDialog)
                                    .setTitle(R.string.mi_drop)
                                    .setMessage(R.string.error_permission_denied)
                                    .setPositiveButton(R.string.go_to_settings, this::goToSettings)
                                    .setNegativeButton(R.string.cancel, PermissionDialog::cancelDialog)
                                    .setOnDismissListener(this::onDismissed)
                                    .create();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            // TYPE_SYSTEM_ALERT lets the dialog appear without an owning activity window.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            return dialog;
        }

        private void goToSettings(DialogInterface dialog, int which) {
            StatTracker.trackEvent("782.1.0.1.34835", "去设置");
            // start activity intent
            PermissionPresenter.openSettings(context);
        }

        private static void cancelDialog(DialogInterface dialog, int which) {
            StatTracker.trackEvent("782.1.0.1.34835", "取消");
        }

        /**
         * Releasing on dismiss means the presenter is freed whichever way the dialog closes,
         * whether through a button or through dismissDialog.
         */
        private void onDismissed(DialogInterface d) {
            PermissionPresenter.this.release();
        }
    }
}
