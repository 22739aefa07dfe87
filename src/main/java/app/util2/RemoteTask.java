/*
 * One call on a remote interface, run by RemoteCallback's executor.
 */
package app.util2;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteTask {
    void execute(IInterface binder) throws RemoteException;
}
