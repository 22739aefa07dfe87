/*
 * Routes a notification intent to the share service or the receive screen. handleIntent first
 * needs extras holding a "task" MiShareTask and drops the intent otherwise. It then dispatches on
 * the action: the two known actions call the service binder, and every other action, null
 * included, starts the receive activity. Binder failures and a missing service are only logged, so
 * the caller gets no result either way.
 */
package app.share.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;

import app.util2.MiShareLogger;

/**
 * Carries out what a receive notification asks for, against the share service's binder: its
 * receive and refuse buttons accept or refuse the task; a new task or a tap on the notification
 * opens the receive screen, where the user decides.
 */
public class ActionHandler {
    private static final String TAG = "ActionHandler";
    public static final String ACTION_RECEIVE = "com.miui.mishare.action.RECEIVE_TASK";
    public static final String ACTION_REFUSE = "com.miui.mishare.action.REFUSE_TASK";
    private static final String RECEIVE_ACTIVITY = "com.miui.mishare.activity.MiShareReceiveActivity";

    private final Context context;
    private final IMiShareService service;

    public ActionHandler(Context context, IBinder binder) {
        this.context = context;
        // With a null binder the service stays null, so receive and refuse only log, while opening
        // the receive screen still works.
        this.service = binder == null ? null : IMiShareService.Stub.asInterface(binder);
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            MiShareLogger.warn(TAG, "handleIntent: no extras");
            return;
        }
        // The bundle needs the class loader of MiShareTask before getParcelable can unmarshal that
        // custom Parcelable.
        extras.setClassLoader(MiShareTask.class.getClassLoader());
        MiShareTask task = extras.getParcelable("task");
        if (task == null) {
            MiShareLogger.warn(TAG, "handleIntent: no task");
            return;
        }
        String action = intent.getAction();
        MiShareLogger.info(TAG, "handleIntent action=" + action + " task=" + task.taskId);
        if (ACTION_RECEIVE.equals(action)) {
            receive(task);
        } else if (ACTION_REFUSE.equals(action)) {
            refuse(task);
        } else {
            // The whole extras bundle, task included, is passed on to the screen.
            openReceiveScreen(extras);
        }
    }

    private void receive(MiShareTask task) {
        if (service == null) {
            MiShareLogger.error(TAG, "receive: no service");
            return;
        }
        try {
            service.receive(task);
        } catch (RemoteException e) {
            // A failed remote call is logged and not retried, so the task keeps whatever state the
            // service left it in.
            MiShareLogger.errorWithThrowable(TAG, "receive failed", e);
        }
    }

    private void refuse(MiShareTask task) {
        if (service == null) {
            MiShareLogger.error(TAG, "refuse: no service");
            return;
        }
        try {
            service.refuse(task);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable(TAG, "refuse failed", e);
        }
    }

    /**
     * The screen shows the task as pending (status 1) until the user chooses.
     */
    private void openReceiveScreen(Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(context, RECEIVE_ACTIVITY);
        intent.putExtras(extras);
        intent.putExtra("task_status", 1);
        // NEW_TASK lets startActivity work from a non-activity context; SINGLE_TOP hands the
        // intent to a receive screen already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
