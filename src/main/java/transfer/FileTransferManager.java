package transfer;

import android.content.Context;

import com.miui.mishare.UiProcessLifecycle;

import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.MiShareLogger;

/**
 * Keeps the UI process alive while a share panel can hand files to the service: as long as the
 * panel is bound to the service and visible it counts as an active component of the process
 * (UiProcessLifecycle), so the process is not killed under a transfer being set up.
 */
public class FileTransferManager {
    private static final String TAG = "FileTransferManager";

    private final Context context;
    private final AtomicBoolean serviceBound = new AtomicBoolean(false);
    /**
     * Starts true: a panel is visible when it binds.
     */
    private final AtomicBoolean visible = new AtomicBoolean(true);
    private final AtomicBoolean holding = new AtomicBoolean(false);

    public FileTransferManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void onServiceBound() {
        if (serviceBound.compareAndSet(false, true)) {
            update();
        }
    }

    public void onServiceUnbound() {
        if (serviceBound.compareAndSet(true, false)) {
            update();
        }
    }

    public void onVisibilityChanged(boolean newVisibility) {
        if (visible.compareAndSet(!newVisibility, newVisibility)) {
            update();
        }
    }

    public boolean isActive() {
        return holding.get();
    }

    private void update() {
        boolean active = serviceBound.get() && visible.get();
        MiShareLogger.info(TAG, "bound: " + serviceBound.get() + " visible: " + visible.get()
                + " holding: " + holding.get() + " in " + context.getPackageName());
        // One count per transition, so repeated notifications never hold or release twice.
        if (active && holding.compareAndSet(false, true)) {
            UiProcessLifecycle.getInstance().onServiceCreate();
        } else if (!active && holding.compareAndSet(true, false)) {
            UiProcessLifecycle.getInstance().onServiceDestroy();
        }
    }
}
