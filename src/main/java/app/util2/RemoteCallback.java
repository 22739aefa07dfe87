/*
 * Runs tasks against a remote binder interface on one background thread, in submission order,
 * until the remote process dies. binderDied clears the shared volatile reference, after which
 * runAsync stops queuing, and dispatch reads the reference again so tasks queued before the death
 * are dropped. A failing task is logged and swallowed so later tasks still run.
 */
package app.util2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteCallback implements IBinder.DeathRecipient {
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    private volatile IInterface binder;

    public RemoteCallback(IInterface binderInterface) {
        MiShareLogger.info("RemoteCallback", "init");
        this.binder = binderInterface;
        try {
            // If linking fails, binder stays set and a death is never seen.
            binderInterface.asBinder().linkToDeath(this, 0);
        } catch (RemoteException e) {
            Log.e("RemoteCallback", "linkToDeath error", e);
        }
    }

    private void dispatch(RemoteTask task) {
        IInterface binderInterface = this.binder;
        if (binderInterface == null) {
            return;
        }
        try {
            task.execute(binderInterface);
        } catch (Throwable e) {
            Log.e("RemoteCallback", "run meet error", e);
        }
    }

    @Override // android.os.IBinder.DeathRecipient
    public void binderDied() {
        Log.w("RemoteCallback", "binderDied");
        this.binder = null;
    }

    public void runAsync(RemoteTask task) {
        MiShareLogger.info("RemoteCallback", "run");
        if (this.binder != null) {
            this.callbackExecutor.execute(() -> dispatch(task));
        }
    }
}
