/*
 * Drives one AlertDialog through show, temporary hide and final dismiss, with subclasses supplying
 * createDialog and setupDialog. show builds a dialog and registers a LifecycleHandle with
 * FoldableUtil, whose pause and resume hide the dialog and build a fresh one. The flags started,
 * pendingShow and dismissing decide whether a dialog close is a temporary pause or the end, and
 * onDialogDismissed resets them and tells the DismissListener.
 */
package com.miui.mishare.view;

import android.content.DialogInterface;

import app.fold.FoldableUtil;
import miuix.appcompat.app.AlertDialog;
import app.util2.DialogCutoutUtil;

public abstract class DialogController {
    private AlertDialog dialog;
    private DismissListener dismissListener;
    private boolean dismissing;
    private LifecycleHandle lifecycleHandle = new LifecycleHandle(this);
    private boolean pendingShow;
    private boolean started;

    protected abstract AlertDialog createDialog();

    protected abstract void setupDialog(AlertDialog dialog);

    /**
     * Exposes the private resume and pause to whatever it is registered with; its constructor is
     * private, so only a controller creates one.
     */
    public static class LifecycleHandle {
        private DialogController controller;

        private LifecycleHandle(DialogController controller) {
            this.controller = controller;
        }

        public DialogController getController() {
            return this.controller;
        }

        public void resume() {
            this.controller.resume();
        }

        public void pause() {
            this.controller.pause();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void show() {
        // A second show before the dialog ends is ignored, because started stays true until
        // onDialogDismissed.
        if (!this.started) {
            this.started = true;
            showDialog();
        }
    }

    private void resume() {
        if (this.pendingShow) {
            this.pendingShow = false;
            showDialog();
        }
    }

    private void pause() {
        AlertDialog current = this.dialog;
        if (current != null && current.isShowing()) {
            // Set before dismiss so the dismiss listener sees pendingShow and skips the teardown.
            this.pendingShow = true;
            this.dialog.dismiss();
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    public void dismiss() {
        if (this.started && !this.dismissing) {
            AlertDialog current = this.dialog;
            // If pause already hid the dialog, no listener will fire, so teardown runs directly;
            // for example show, pause, dismiss ends with started false.
            if (current == null || !current.isShowing()) {
                onDialogDismissed();
                return;
            }
            // Makes the listener tear down even when pendingShow is set.
            this.dismissing = true;
            this.dialog.dismiss();
        }
    }

    private void showDialog() {
        // A new dialog is built on every show and every resume, replacing the previous reference.
        this.dialog = createDialog();
        this.dialog.show();
        DialogCutoutUtil.applyCutoutMode(this.dialog);
        setupDialog(this.dialog);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // A dismissal caused by pause() is temporary; the dialog is shown again on resume().
                if (DialogController.this.dismissing || !DialogController.this.pendingShow) {
                    DialogController.this.dismissing = false;
                    DialogController.this.onDialogDismissed();
                }
            }
        });
        FoldableUtil.getInstance().register(this.lifecycleHandle);
    }

    private void onDialogDismissed() {
        // Resets state so show can start again, and unregisters the handle that showDialog
        // registered.
        this.started = false;
        this.pendingShow = false;
        FoldableUtil.getInstance().unregister(this.lifecycleHandle);
        DismissListener listener = this.dismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }
}
