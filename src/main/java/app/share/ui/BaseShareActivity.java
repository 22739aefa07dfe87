/*
 * Locks share screens to portrait on ordinary phones and leaves orientation unspecified on tablets
 * or on wide-screen devices in certain screen modes. On each resume the activity records itself as
 * the currently resumed activity.
 */
package app.share.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.util2.MiShareLogger;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ResumedActivityRecord;

import device.DeviceCapability;

public abstract class BaseShareActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isVirtualView = DeviceCapability.supportsWideScreen();
        boolean isWideScreen = false;
        if (isVirtualView) {
            int screenMode = DeviceCapability.getScreenMode(this);
            // The device counts as wide only when the mode is 3 or 5 and it also reports a wide
            // screen. Devices without wide-screen support never query the mode.
            isWideScreen = (screenMode == 3 || screenMode == 5) && DeviceCapability.isWideScreen(this);
        }
        boolean isTablet = DeviceCapability.isTablet();

        MiShareLogger.debug(
                "MiShareBaseActivity",
                "isWideScreen: " + isWideScreen + " isTablet: " + isTablet);

        setRequestedOrientation(
                (isVirtualView && isWideScreen) || isTablet
                        ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumedActivityRecord.setResumedActivity(this);
    }
}
