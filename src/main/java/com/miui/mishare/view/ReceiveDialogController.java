package com.miui.mishare.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.miui.mishare.FileTransferConfig;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;

import app.mishare.util.HapticUtils;
import app.notification2.ReceiveNotifier2;
import stats.StatTracker;
import app.util2.FeedbackLauncher;
import app.util2.MiShareLogger;
import app.util2.ViewUtils;

import miuix.appcompat.app.AlertDialog;

/**
 * Owns the receive dialog and its cancel confirmation for one task. It keeps the last known task
 * state so that a dialog built later can be restored from the fields, and it turns view button
 * tags into service calls.
 */
public class ReceiveDialogController implements ReceiveView.ReceiveViewListener {
    private Context context;
    private ReceiveDialog receiveDialog;
    private MiShareTask task;
    private Mission mission;
    private int stage;
    private int errorCode;
    private int errorSubCode;
    private boolean fromPc;
    private boolean hasFolder;
    private CancelConfirmDialog cancelDialog;
    private Handler handler = new Handler(Looper.getMainLooper());
    private FileInfo[] fileInfos;
    private TaskListener listener;
    /**
     * -1 means no progress has been reported yet. setupDialog replays progress only when this is
     * not -1.
     */
    private int progressCount = -1;
    private float progressPercent = -1;
    private ReceiveView receiveView;
    private IMiShareService service;
    /**
     * Cached so that a dialog whose view is created after the callback fires can still show the
     * thumbnail.
     */
    private byte[] thumbnailBytes = null;
    private boolean progressShown = false;
    private final IThumbnailCallback.Stub thumbnailCallback = new IThumbnailCallback.Stub() {
        @Override
        public void onThumbnail(final byte[] bytes) {
            // onThumbnail arrives on a binder thread. Posting keeps both the field write and the
            // view update on the main thread. The bytes are stored even when no view exists yet.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    thumbnailBytes = bytes;
                    if (receiveView != null) {
                        receiveView.setThumbnail(bytes);
                    }
                }
            });
        }
    };

    public ReceiveDialogController(Context baseContext) {
        // Views and dialogs inflated from this context get the DayNight theme, whatever theme the
        // caller's context has.
        this.context = new ContextThemeWrapper(baseContext, R.style.Theme_DayNight);
    }

    private void loadThumbnail(MiShareTask miShareTask) {
        // A request goes out only when the service is bound, a task is known, both thumbnail sides
        // are nonzero and the type is image or video. It is tried from both setService and
        // setupDialog, so whichever of the two happens later can trigger it.
        if (service != null && miShareTask != null && miShareTask.tbWidth != 0 && miShareTask.tbHeight != 0 && FileTransferConfig.isImageOrVideoMimeType(miShareTask.mimeType)) {
            try {
                service.getThumbnail(miShareTask, thumbnailCallback);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable("MiShareReceiveDialog", "getThumbnail: ", e);
            }
        }
    }

    /**
     * Requires receiveView, which exists only after the receive dialog has been created.
     */
    private void updateTask(MiShareTask miShareTask, int taskStage, int errCode, int errSubCode, boolean isFromPc, boolean withFolder) {
        this.task = miShareTask;
        this.stage = taskStage;
        this.errorCode = errCode;
        this.errorSubCode = errSubCode;
        this.fromPc = isFromPc;
        this.hasFolder = withFolder;
        this.receiveView.updateState(miShareTask, taskStage, errCode, errSubCode, isFromPc, withFolder);
    }

    private void showCancelDialog(MiShareTask miShareTask) {
        (this.cancelDialog = new CancelConfirmDialog(miShareTask)).show();
    }

    private void openFiles(FileInfo[] receivedFiles) {
        Intent shareIntent = IntentBuilder.buildShareIntent(this.context, receivedFiles, null, false, false);
        // The new-task flag lets the activity start from a context that may not be an activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(shareIntent);
    }

    /**
     * Both dialogs are closed before the listener hears of the dismissal.
     */
    private void dismissAndNotify(MiShareTask miShareTask) {
        dismissDialogs();
        TaskListener taskListener = this.listener;
        if (taskListener != null) {
            taskListener.onDismiss(miShareTask);
        }
    }

    public boolean isReceiving() {
        // receiveView is null until the receive dialog has been created, so this must not be
        // called before show.
        return this.receiveView.isReceiving();
    }

    public void setListener(TaskListener taskListener) {
        this.listener = taskListener;
    }

    /**
     * Records the final state: showError always moves the view to stage 3. progressShown lets
     * setupDialog replay it. An open cancel confirmation no longer applies, so it is closed. The
     * stage field is left unchanged.
     */
    public void updateProgress(int errCode, int errSubCode, boolean isFromPc, FileInfo[] receivedFiles, boolean withFolder) {
        this.errorCode = errCode;
        this.errorSubCode = errSubCode;
        this.fromPc = isFromPc;
        this.hasFolder = withFolder;
        this.progressShown = true;
        this.fileInfos = receivedFiles;
        this.receiveView.showError(errCode, errSubCode, isFromPc, withFolder);
        DialogController dialogController = this.cancelDialog;
        if (dialogController != null && dialogController.isStarted()) {
            this.cancelDialog.dismiss();
        }
    }

    public void setProgress(int count, float percent) {
        this.progressCount = count;
        this.progressPercent = percent;
        // The values are stored first so setupDialog can replay them on a newly built view.
        this.receiveView.showProgress(count, percent);
    }

    public void setService(IMiShareService iMiShareService) {
        this.service = iMiShareService;
        loadThumbnail(this.task);
    }

    /**
     * The fields must be set before show, because createDialog and setupDialog read task,
     * mission, stage and the error fields. A new ReceiveDialog is created on every call, and any
     * earlier one is not dismissed here.
     */
    public void show(MiShareTask miShareTask, Mission newMission, int taskStage, int errCode, int errSubCode, boolean isFromPc, boolean withFolder) {
        this.task = miShareTask;
        this.mission = newMission;
        this.stage = taskStage;
        this.errorCode = errCode;
        this.errorSubCode = errSubCode;
        this.fromPc = isFromPc;
        this.hasFolder = withFolder;
        this.receiveDialog = new ReceiveDialog();
        HapticUtils.performTick(this.context);
        StatTracker.onReceiveDialogShow();
        this.receiveDialog.show();
    }

    @Override
    public void onFolderClick(MiShareTask miShareTask) {
        dismissAndNotify(miShareTask);
    }

    @Override
    public void onDialogClick(String tag, MiShareTask miShareTask) {
        // 65535 is the largest char value. It matches no case, so an unknown tag falls to default
        // and dismisses. A null tag throws NullPointerException from the String switch.
        char tagIndex = 65535;
        String statLabel;
        switch (tag) {
            case "tag_receive":
                tagIndex = 0;
                break;
            case "tag_refuse":
                tagIndex = 1;
                break;
            case "tag_feedback":
                tagIndex = 2;
                break;
            case "tag_cancel":
                tagIndex = 3;
                break;
            case "tag_view":
                tagIndex = 4;
                break;
            case "tag_hide":
                tagIndex = 5;
                break;
            case "tag_dismiss":
                tagIndex = 6;
                break;
        }
        switch (tagIndex) {
            case 0:
                try {
                    // Only RemoteException is caught, so service must already be set.
                    this.service.receive(miShareTask);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("MiShareReceiveDialog", "onDialogClick: ", e);
                }
                // The stage is read before updateTask changes it to 2, so the click is counted
                // only when tapped from the offer stage.
                if (this.stage == 1) {
                    StatTracker.trackClick("782.1.0.1.34845", "接收");
                }
                // Shows an empty bar: max 100 at fraction 0 gives progress 0 and "0%".
                setProgress(100, 0.0f);
                // -1 error codes mean no error, since isErrorState needs both to be other than -1.
                updateTask(miShareTask, 2, -1, -1, false, false);
                return;
            case 1:
                try {
                    this.service.refuse(miShareTask);
                } catch (RemoteException e) {
                    MiShareLogger.error("MiShareReceiveDialog", e.getMessage());
                }
                // Refusing neither dismisses the dialog nor changes the state here.
                if (this.stage == 1) {
                    StatTracker.trackClick("782.1.0.1.34845", "拒绝");
                }
                return;
            case 2:
                FeedbackLauncher.startFeedback(this.context);
                dismissAndNotify(miShareTask);
                return;
            // Cases 3 and 6 break instead of returning, so their clicks are counted below, but
            // only while the controller stage is 2.
            case 3:
                showCancelDialog(miShareTask);
                statLabel = "取消接收";
                break;
            case 4:
                openFiles(this.fileInfos);
                dismissAndNotify(miShareTask);
                return;
            case 5:
                ReceiveNotifier2.getInstance().resumeNotification(miShareTask);
                dismissAndNotify(miShareTask);
                return;
            case 6:
                dismissAndNotify(miShareTask);
                statLabel = "隐藏";
                break;
            default:
                dismissAndNotify(miShareTask);
                return;
        }
        // The stage field is not changed by updateProgress, so after a receive tap it is still 2
        // even once the view shows the result.
        if (stage == 2) {
            StatTracker.trackClick("782.1.0.1.34839", statLabel);
        }
    }

    public void dismissDialogs() {
        DialogController receiveController = this.receiveDialog;
        // Dialogs that were never created or are not started are skipped, so calling this again
        // has no effect.
        if (receiveController != null && receiveController.isStarted()) {
            this.receiveDialog.dismiss();
        }
        DialogController cancelController = this.cancelDialog;
        if (cancelController != null && cancelController.isStarted()) {
            this.cancelDialog.dismiss();
        }
    }

    public FileInfo[] getFileInfos() {
        return this.fileInfos;
    }

    public Mission getMission() {
        return this.mission;
    }

    public MiShareTask getTask() {
        return this.task;
    }

    public int getTaskStage() {
        // Read from the view, so it reflects the latest updateState, including the 3 set by
        // showError, unlike the stage field.
        return this.receiveView.getTaskStage();
    }

    /**
     * Confirm refuses the captured task through the service. Cancel only records the click.
     * setCancelable(false) leaves the buttons as the only way out.
     */
    private class CancelConfirmDialog extends DialogController {
        private MiShareTask task;

        CancelConfirmDialog(MiShareTask miShareTask) {
            this.task = miShareTask;
        }

        private static void onCancelClick(DialogInterface dialogInterface, int which) {
            StatTracker.trackClick("782.1.0.1.34841", "取消");
        }

        private void onConfirmClick(DialogInterface dialogInterface, int which) {
            StatTracker.trackClick("782.1.0.1.34841", "确认");
            try {
                ReceiveDialogController.this.service.refuse(this.task);
            } catch (RemoteException e) {
                MiShareLogger.error("MiShareReceiveDialog", e.getMessage());
            }
        }

        @Override
        public void show() {
            super.show();
            StatTracker.trackExpose("782.1.0.1.34840");
        }

        @Override
        protected AlertDialog createDialog() {
            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(ReceiveDialogController.this.context, R.style.MiuixDialog)
                    .setMessage(ReceiveDialogController.this.context.getString(R.string.confirm_cancel_receive))
                    .setCancelable(false)
                    .setNegativeButton(ReceiveDialogController.this.context.getResources()
                                    .getString(R.string.btn_cancel),
                            (dialogInterface, which) -> onCancelClick(dialogInterface, which)).
                    setPositiveButton(ReceiveDialogController.this.context.getResources()
                                    .getString(R.string.btn_sure),
                            (dialogInterface, which) ->
                                    onConfirmClick(dialogInterface, which));
            dialog = builder.create();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                dialog.setEnableEnterAnim(false);
            }
            // The application overlay window type lets the dialog appear without an activity
            // window.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return dialog;
        }

        @Override
        protected void setupDialog(AlertDialog dialog) {
        }
    }

    /**
     * Uses MidropReceiveView when the task is an image or video and the mission has positive
     * thumbnail sides, and ReceiveView otherwise. Either way the view reports to this controller.
     */
    private class ReceiveDialog extends DialogController {
        private ReceiveDialog() {
        }

        @Override
        protected AlertDialog createDialog() {
            // task must be set; show assigns it before show.
            if (FileTransferConfig.isImageOrVideoMimeType(ReceiveDialogController.this.task.mimeType)) {
                Mission mission = ReceiveDialogController.this.mission;
                if (mission.tbHeight > 0 && mission.tbWidth > 0) {
                    ReceiveDialogController.this.receiveView = new MidropReceiveView(ReceiveDialogController.this.context, ReceiveDialogController.this.task.count);
                    ReceiveDialogController.this.receiveView.setListener(ReceiveDialogController.this);
                    Context displayContext = ViewUtils.getDisplayContext(ReceiveDialogController.this.context);
                    // Null button listeners here. setButtons later sets the buttons' own click
                    // listeners, so taps reach onDialogClick.
                    AlertDialog dialog = new AlertDialog.Builder(displayContext, R.style.MiuixDialog)
                            .setView(ReceiveDialogController.this.receiveView)
                            .setPositiveButton(R.string.receive_file, (DialogInterface.OnClickListener) null)
                            .setNegativeButton(R.string.refuse_file, (DialogInterface.OnClickListener) null)
                            .setCancelable(false)
                            .create();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        dialog.setEnableEnterAnim(false);
                    }
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    return dialog;
                }
            }
            ReceiveDialogController.this.receiveView = new ReceiveView(ReceiveDialogController.this.context, ReceiveDialogController.this.task.count);
            ReceiveDialogController.this.receiveView.setListener(ReceiveDialogController.this);
            Context displayContext = ViewUtils.getDisplayContext(ReceiveDialogController.this.context);
            AlertDialog defaultDialog = new AlertDialog.Builder(displayContext, R.style.MiuixDialog)
                    .setView(ReceiveDialogController.this.receiveView)
                    .setPositiveButton(R.string.receive_file, (DialogInterface.OnClickListener) null)
                    .setNegativeButton(R.string.refuse_file, (DialogInterface.OnClickListener) null)
                    .setCancelable(false)
                    .create();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                defaultDialog.setEnableEnterAnim(false);
            }
            defaultDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            return defaultDialog;
        }

        @Override
        protected void setupDialog(AlertDialog dialog) {
            // The buttons must be set before bindTask, because updateState writes to them.
            ReceiveDialogController.this.receiveView.setButtons(dialog.getButton(DialogInterface.BUTTON_POSITIVE), dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            ReceiveDialogController.this.receiveView.bindTask(ReceiveDialogController.this.task, ReceiveDialogController.this.mission, ReceiveDialogController.this.stage, ReceiveDialogController.this.errorCode, ReceiveDialogController.this.errorSubCode, ReceiveDialogController.this.fromPc, ReceiveDialogController.this.hasFolder);
            // Reuses bytes that arrived earlier, and otherwise asks the service again.
            if (ReceiveDialogController.this.thumbnailBytes != null) {
                ReceiveDialogController.this.receiveView.setThumbnail(ReceiveDialogController.this.thumbnailBytes);
            } else {
                ReceiveDialogController.this.loadThumbnail(ReceiveDialogController.this.task);
            }
            if (ReceiveDialogController.this.progressCount != -1) {
                ReceiveDialogController.this.setProgress(ReceiveDialogController.this.progressCount, ReceiveDialogController.this.progressPercent);
            }
            // Replayed last so that the result or error state wins over the stage given to
            // bindTask and over the replayed progress.
            if (ReceiveDialogController.this.progressShown) {
                ReceiveDialogController.this.receiveView.showError(ReceiveDialogController.this.errorCode, ReceiveDialogController.this.errorSubCode, ReceiveDialogController.this.fromPc, ReceiveDialogController.this.hasFolder);
            }
        }
    }

    public interface TaskListener {
        void onDismiss(MiShareTask miShareTask);
    }
}
