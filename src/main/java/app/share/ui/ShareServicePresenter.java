/*
 * Base for share dialogs. It wraps an optional binder as the share service interface and registers
 * for state broadcasts on construction, and release drops the service and unregisters. cancelTask
 * asks the service to cancel and prints any remote failure. It then calls onTaskCancelled, which
 * subclasses may override.
 */
package app.share.ui;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.StateBroadcastRegistry;

public abstract class ShareServicePresenter extends MiShareReceiver
        implements StateBroadcastRegistry.StateListener {
    private IMiShareService service;

    public ShareServicePresenter(Context context, IBinder service) {
        super(context);
        if (service != null) {
            this.service = IMiShareService.Stub.asInterface(service);
        }
        StateBroadcastRegistry.register(this, false);
    }

    @Override
    protected void release() {
        super.release();
        service = null;
        StateBroadcastRegistry.unregister(this);
    }

    public void cancelTask(MiShareTask task) {
        // With no service, such as after a null binder or after release, the remote cancel is
        // skipped, but onTaskCancelled still runs and the UI still closes.
        if (service != null) {
            try {
                service.cancel(task);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        onTaskCancelled(task);
    }

    /**
     * The user cancelled the task from this presenter's UI; by default the UI closes.
     */
    public void onTaskCancelled(MiShareTask task) {
        dismissDialog();
    }

    public IMiShareService getService() {
        return service;
    }
}
