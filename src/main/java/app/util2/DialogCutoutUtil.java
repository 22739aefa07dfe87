/*
 * Applies a cutout layout mode to a dialog's window. On Android P and later, mode 3 is set unless
 * DeviceCapability disables cutouts, and the attributes are written back to the window in every
 * case.
 */
package app.util2;

import android.os.Build;
import android.view.WindowManager;

import miuix.appcompat.app.AlertDialog;
import device.DeviceCapability;

public abstract class DialogCutoutUtil {
    public static void applyCutoutMode(AlertDialog dialog) {
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        boolean cutoutDisabled = DeviceCapability.isCutoutDisabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !cutoutDisabled) {
            CutoutUtil.setLayoutInDisplayCutoutMode(attributes, 3);
        }
        dialog.getWindow().setAttributes(attributes);
    }
}
