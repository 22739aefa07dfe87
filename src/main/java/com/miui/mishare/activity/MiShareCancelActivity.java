/*
 * Asks the user to confirm cancelling the transfer task passed in the "task" extra, naming the
 * device from "device_name" and wording the question for all-image tasks or other files. On create
 * it binds MiShareService, registers the state listener once connected, and listens for the
 * NO_NEED_CANCEL broadcast. States 1, 7 and 0 and that broadcast both close the dialog and finish
 * the activity. The confirm button cancels through the service only if the binding has connected.
 * onDestroy unregisters the receiver first, then the listener, then unbinds.
 */
package com.miui.mishare.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.MiShareTask;
import app.mishare.util.ShareFileUtils;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import app.util2.MiShareLogger;

import miui.app.Activity;
import miui.app.AlertDialog;

public class MiShareCancelActivity extends Activity {
    private AlertDialog cancelDialog;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; while null, confirming
     * cancels nothing.
     */
    private IMiShareService service;

    public final class NoNeedCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MiShareCancelActivity.this.dismissCancelDialog();
        }
    }

    private final NoNeedCancelReceiver noNeedCancelReceiver = new NoNeedCancelReceiver();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            MiShareCancelActivity.this.service = IMiShareService.Stub.asInterface(service);
            try {
                MiShareCancelActivity.this.service.registerStateListener(MiShareCancelActivity.this.stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareCancelActivity", "onServiceConnected: ", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MiShareCancelActivity.this.service = null;
        }
    };

    private IMiShareStateListener.Stub stateListener = new IMiShareStateListener.Stub() {
        @Override
        public void onStateChanged(int state) {
            // Only these three states end the prompt; any other state leaves it showing.
            if (state == 1 || state == 7 || state == 0) {
                dismissCancelDialog();
            }
        }
    };

    private void bindMiShareService() {
        bindService(new Intent(this, MiShareService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showCancelDialog(final MiShareTask task, String deviceName) {
        String message;
        if (ShareFileUtils.isAllImages(task)) {
            message = getResources().getString(R.string.confirm_cancel_task_images, deviceName);
        } else {
            message = getResources().getString(R.string.confirm_cancel_task_files, deviceName);
        }

        // Being non-cancelable, back and outside touches do not close it; the negative button has
        // no listener of its own but still dismisses, which through the dismiss listener finishes
        // the activity.
        cancelDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.btn_exit_send), null)
                .setPositiveButton(getResources().getString(R.string.btn_cancel_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click before onServiceConnected skips the cancel, yet the dialog still
                        // closes and the activity still finishes.
                        if (MiShareCancelActivity.this.service != null) {
                            try {
                                MiShareCancelActivity.this.service.cancel(task);
                            } catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MiShareCancelActivity.this.finish();
                    }
                }).create();
        cancelDialog.show();
    }

    private void unbindMiShareService() {
        // Only a connected binding is unregistered and unbound here; if the service never
        // connected, unbindService is not called.
        if (this.service != null) {
            try {
                this.service.unregisterStateListener(this.stateListener);
            } catch (RemoteException ex) {
                MiShareLogger.errorWithThrowable("MiShareCancelActivity", "unBindService: ", ex);
            }
            unbindService(this.serviceConnection);
            this.service = null;
        }
    }

    private void dismissCancelDialog() {
        // These checks make the second of two triggers, such as the broadcast and a state change,
        // do nothing; dismissing also runs the dismiss listener's finish.
        if (!isFinishing() && cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(0);
        bindMiShareService();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The class loader lets the bundle unparcel MiShareTask, an app class the framework
            // loader cannot resolve.
            bundle.setClassLoader(MiShareCancelActivity.class.getClassLoader());
            // Without extras no dialog is created, and dismissCancelDialog then does nothing
            // because cancelDialog stays null.
            showCancelDialog(bundle.getParcelable("task"), bundle.getString("device_name"));
        }
        IntentFilter filter = new IntentFilter("com.miui.mishare.NO_NEED_CANCEL");
        registerReceiver(noNeedCancelReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(noNeedCancelReceiver);
        unbindMiShareService();
    }
}
