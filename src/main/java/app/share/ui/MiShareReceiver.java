package app.share.ui;

import android.content.Context;

import app.util2.MiShareLogger;

/**
 * Base of the share presenters: a piece of UI the service shows for one task (a dialog) that
 * lives until release(). release() runs its cleanup once and then reports onClosed().
 */
public abstract class MiShareReceiver {
    private static final String TAG = "MiShareReceiver";

    protected final Context context;
    private boolean closed;

    public MiShareReceiver(Context context) {
        this.context = context;
    }

    /**
     * Closes whatever the presenter shows; a closed dialog leads to release().
     */
    public abstract void dismissDialog();

    /**
     * Ends the presenter. Only the first call reports onClosed.
     */
    protected void release() {
        if (closed) {
            return;
        }
        closed = true;
        onClosed();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Called once, when the presenter is released. Overrides must call through.
     */
    public void onClosed() {
        MiShareLogger.debug(TAG, getClass().getName() + " closed");
    }
}
