package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util2.MiShareLogger;

/**
 * The full-screen shade laid over everything while a tap transfer starts: a dimmed, touch-through
 * overlay window. show() runs its ready callback once the shade is on screen; onDismiss() is
 * called whenever it goes away. Dialog work must run on the main thread.
 */
public class ShaderDialog {
    private static final String TAG = "ShaderDialog";
    /** WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY */
    private static final int WINDOW_TYPE_OVERLAY = 2038;
    private static final float DIM_AMOUNT = 0.4f;

    private final Context context;
    private Dialog dialog;

    public ShaderDialog(Context context) {
        this.context = context;
    }

    private Dialog createDialog() {
        Dialog shade = new Dialog(context);
        shade.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = new View(context);
        content.setBackgroundColor(Color.TRANSPARENT);
        shade.setContentView(content);
        shade.setCancelable(false);
        shade.setCanceledOnTouchOutside(false);
        Window window = shade.getWindow();
        if (window != null) {
            window.setType(WINDOW_TYPE_OVERLAY);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setDimAmount(DIM_AMOUNT);
        }
        shade.setOnDismissListener(d -> {
            MiShareLogger.info(TAG, "dismissed");
            onDismiss();
        });
        return shade;
    }

    /**
     * Shows the shade, then runs onReady once it is on screen. When it already shows, onReady runs
     * at once.
     */
    public void show(Runnable onReady) {
        if (dialog != null && dialog.isShowing()) {
            MiShareLogger.info(TAG, "already showing");
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        dialog = createDialog();
        dialog.setOnShowListener(d -> {
            MiShareLogger.info(TAG, "shown");
            if (onReady != null) {
                onReady.run();
            }
        });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            // Without the overlay permission the window is refused; nothing is on screen then.
            MiShareLogger.errorWithThrowable(TAG, "show failed", e);
            dialog = null;
            onDismiss();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Called each time the shade goes away; the owner reports it to its client.
     */
    public void onDismiss() {
        MiShareLogger.debug(TAG, "onDismiss");
    }
}
