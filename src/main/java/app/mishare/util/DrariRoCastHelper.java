/*
 * Wraps a DrariRoCastClient built on the application context to start casting with UI, stop
 * connecting, initialise the client with a callback and release it. Start and stop failures are
 * caught and logged as warnings instead of being thrown. A static check reads a secure setting to
 * tell whether screen projection is active.
 */
package app.mishare.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.drariro.sdk.cast.DrariRoDevice;
import com.drariro.sdk.client.DrariRoCastCallback;
import com.drariro.sdk.client.DrariRoCastClient;
import com.miui.mishare.IScreenThrowListener;

public class DrariRoCastHelper {
    private DrariRoCastClient castClient;
    private IScreenThrowListener screenThrowListener;

    public DrariRoCastHelper(Context context) {
        this.castClient = new DrariRoCastClient(context.getApplicationContext());
    }

    public static boolean isScreenProjecting(Context context) {
        // True only when the secure setting equals 1; a missing setting defaults to 0 and gives
        // false.
        return 1 == Settings.Secure.getInt(context.getContentResolver(), "screen_project_in_screening", 0);
    }

    public void stopConnecting() {
        try {
            this.castClient.stopConnect(1);
        } catch (Exception e) {
            Log.w("MiShare:ScanHelper", "stopConnect error", e);
        }
    }

    public void startWithUi() {
        try {
            this.castClient.startWithUI(1);
        } catch (Exception e) {
            Log.w("MiShare:ScanHelper", "startWithUI error", e);
        }
    }

    public void setScreenThrowListener(final IScreenThrowListener listener) {
        this.screenThrowListener = listener;

        // The client is initialised here, not in the constructor, so it is not inited until a
        // listener is set.
        this.castClient.init(new DrariRoCastCallback() {
            public void onInit() {
            }

            public void onConnected(DrariRoDevice drariroDevice, int source) {
            }

            public void onFailure(int reason, int code) {
            }

            public void onDisconnected(DrariRoDevice drariroDevice, int reason) {
            }
        });
    }

    public void releaseClient() {
        this.castClient.release();
        this.screenThrowListener = null;
    }
}
