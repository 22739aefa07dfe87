/*
 * Wraps a MidropReceiveView in an overlay alert dialog and turns its button clicks into
 * ReceiveActionListener calls plus statistics events. The constructor builds both the view and the
 * dialog. showReceive shows the dialog, hands its buttons to the view and loads the file info.
 * updateState then records the state, sends a statistics event, updates the view and adjusts
 * cancelability. receiveState and sameAccount, both set here, decide which click statistics are
 * sent, while show, dismissal and back-cancel are reported through DialogListener.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Button;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;

import stats.StatTracker;
import app.util2.DialogCutoutUtil;
import app.util2.FeedbackLauncher;
import app.util2.MiShareLogger;
import app.util2.ViewUtils;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

class NfcShareReceiveDialog {
    private Context context;
    private AlertDialog dialog;
    private MidropReceiveView view;
    private ReceiveActionListener callback;
    private boolean sameAccount;
    /**
     * Mirrors the view state (1 prompt, 2 receiving, 3 finished); the click handler reads it to
     * decide which statistics to send.
     */
    private int receiveState;
    private DialogListener dismissListener;

    public int getReceiveState() {
        return receiveState;
    }

    public NfcShareReceiveDialog(Context context, boolean rightToLeft, int layoutType) {
        // The theme wrapper is applied before the view is built, so its layouts inflate with this
        // theme.
        this.context = new ContextThemeWrapper(context, R.style.Theme_DayNight);
        createView(rightToLeft, layoutType);

    }

    private void notifyDismiss(DialogInterface dialog) {
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    /**
     * Reached from the dialog's cancel listener, such as a back press once updateState has made
     * the dialog cancelable.
     */
    private void notifyRefuse(DialogInterface dialog) {
        if (this.dismissListener != null) {
            this.dismissListener.onAction();
        }
    }

    public void dismissDialog() {
        // Does nothing when the dialog is not showing, so several paths can call it in turn.
        if (this.dialog == null || !this.dialog.isShowing()) return;
        this.dialog.dismiss();
    }

    public void showReceive(String nickName, List<FileInfo> files, final long totalSize, Bitmap thumbnail, boolean sameAccount) {
        // The dialog is shown first so that getButton returns its buttons. setButtons runs before
        // setFileInfo because setFileInfo calls updateState, which writes to those buttons.
        show();
        Button positive = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        receiveState = 1;
        view.setButtons(positive, negative);
        // Exposure is tracked only for senders on a different account; this parameter does not set
        // the sameAccount field, which only updateState sets.
        if (!sameAccount) {
            StatTracker.trackExpose("782.1.0.1.34844");
        }

        view.setFileInfo(nickName, files, totalSize, thumbnail);
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    public void createView(boolean rightToLeft, int layoutType) {
        MiShareLogger.info("NfcShareReceiveDialog", "prepare:" + rightToLeft);
        // rightToLeft selects NewMidropReceiveView; otherwise the base card is used.
        this.view = rightToLeft ? new NewMidropReceiveView(this.context, layoutType) : new MidropReceiveView(this
                .context, layoutType);
        this.view.setListener(new MidropReceiveView.ReceiveViewListener() {
            public void onOpenFolder() {
                if (NfcShareReceiveDialog.this.callback != null) {
                    NfcShareReceiveDialog.this.callback.onView();
                }

                NfcShareReceiveDialog.this.dismissDialog();
            }

            public void onButtonClick(String tag, boolean transferComplete) {
                // With no callback set, a click does nothing, not even dismiss.
                if (NfcShareReceiveDialog.this.callback == null) {
                    return;
                }

                String pointId;
                // The tags come from the view's updateState. Each branch calls the callback first,
                // dismisses where it does so explicitly, and sends a statistic only when
                // receiveState matches the state the button belongs to.
                switch (tag) {
                    case "tag_view":
                        NfcShareReceiveDialog.this.callback.onView();
                        NfcShareReceiveDialog.this.dismissDialog();
                        if (NfcShareReceiveDialog.this.receiveState == 3) {
                            pointId = "782.1.0.1.34843";
                            StatTracker.trackButtonClick(pointId, "查看", NfcShareReceiveDialog.this.sameAccount);
                            return;
                        }

                        return;
                    // Receive, refuse and cancel leave the dialog open; later updateState calls
                    // redraw it.
                    case "tag_receive":
                        NfcShareReceiveDialog.this.callback.onAccept(true, false);
                        if (NfcShareReceiveDialog.this.receiveState == 1) {
                            pointId = "782.1.0.1.34845";
                            StatTracker.trackAction(pointId, "接收");
                        }

                        return;
                    case "tag_refuse":
                        NfcShareReceiveDialog.this.callback.onAccept(false, false);
                        if (NfcShareReceiveDialog.this.receiveState == 1) {
                            pointId = "782.1.0.1.34845";
                            StatTracker.trackAction(pointId, "拒绝");
                        }

                        return;
                    case "tag_cancel":
                        NfcShareReceiveDialog.this.callback.onCancel();
                        if (NfcShareReceiveDialog.this.receiveState == 2) {
                            pointId = "782.1.0.1.34839";
                            StatTracker.trackAction(pointId, "取消接收");
                        }

                        return;
                    case "tag_hide":
                        NfcShareReceiveDialog.this.callback.onHide();
                        NfcShareReceiveDialog.this.dismissDialog();
                        if (NfcShareReceiveDialog.this.receiveState == 2) {
                            pointId = "782.1.0.1.34839";
                            StatTracker.trackAction(pointId, "隐藏");
                        }

                        return;
                    case "tag_feedback":
                        FeedbackLauncher.startFeedback(NfcShareReceiveDialog.this.context);
                        NfcShareReceiveDialog.this.dismissDialog();
                        return;
                    case "tag_dismiss":
                    // Dismiss and any unknown tag close the dialog. A successful finish records
                    // the acknowledge click with the account flag, while a dismiss during
                    // receiving is counted as a hide.
                    default:
                        NfcShareReceiveDialog.this.dismissDialog();
                        if (NfcShareReceiveDialog.this.receiveState == 3 && transferComplete) {
                            StatTracker.trackButtonClick("782.1.0.1.34843", "知道了", NfcShareReceiveDialog.this.sameAccount);
                            return;
                        }
                        if (NfcShareReceiveDialog.this.receiveState == 2) {
                            pointId = "782.1.0.1.34839";
                            StatTracker.trackAction(pointId, "隐藏");
                        }
                }

            }
        });
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                NfcShareReceiveDialog.this.notifyDismiss(dialog);
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                NfcShareReceiveDialog.this.notifyRefuse(dialog);
            }
        };
        // The buttons get null listeners here; setButtons later installs the view as their click
        // listener, so clicks go through the tag handling above.
        this.dialog = new AlertDialog.Builder(ViewUtils.getDisplayContext(context), R.style.MiuixDialog)
                .setView(this.view)
                .setPositiveButton(R.string.receive_file, (DialogInterface.OnClickListener) null)
                .setNegativeButton(R.string.refuse_file, (DialogInterface.OnClickListener) null)
                .setOnDismissListener(dismissListener)
                .setCancelable(false)
                .create();
        this.dialog.setOnCancelListener(cancelListener);
        this.dialog.setCanceledOnTouchOutside(false);

        // On Android 10 and lower, the enter animation is turned off.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            this.dialog.setEnableEnterAnim(false);
        }

        // The overlay window type lets the dialog appear above other apps; it is set before the
        // dialog is shown.
        this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }

    public void updateState(int state, int errCode, int errorSubCode, boolean isSenderLogout, boolean isFileExist,
                            boolean sameAccount, String version) {
        // Stored for the click statistics sent later.
        this.sameAccount = sameAccount;
        if (state == 3) {
            StatTracker.trackResult("782.1.0.1.34842", StatTracker.versionLabel(version), sameAccount);
        } else if (state == 2) {
            StatTracker.trackExpose("782.1.0.1.34838");
        }

        // Stored before the view updates, so clicks raised afterwards see the new state.
        this.receiveState = state;
        this.view.updateState(state, errCode, errorSubCode, isSenderLogout, isFileExist);
        Dialog current;
        // Only the prompt state blocks back; in the receiving and finished states, back cancels
        // the dialog, which reports onAction.
        if (state == 1) {
            current = this.dialog;
            current.setCancelable(false);
        } else {
            current = this.dialog;
            current.setCancelable(true);
        }

    }

    public void setDismissListener(DialogListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setCallback(ReceiveActionListener callback) {
        this.callback = callback;
    }

    public void updateProgress(int total, float currProgress) {
        this.view.updateProgress(total, currProgress);
    }

    public void setThumbnail(Bitmap bitmap) {
        this.view.setThumbnail(bitmap);
    }

    public void show() {
        this.dialog.show();
        DialogCutoutUtil.applyCutoutMode(dialog);
        if (this.dismissListener != null) {
            this.dismissListener.onShow();
        }
    }

    /**
     * Implemented by the owner to learn when the dialog is shown, dismissed or cancelled
     * (onAction).
     */
    public interface DialogListener {
        void onDismiss();

        void onShow();

        void onAction();
    }
}
