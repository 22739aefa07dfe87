/*
 * Shows a toast from any thread: directly on the main thread, otherwise by posting to the main
 * looper.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public abstract class ToastUtil {
    public static void showToastById(Context context, int msgId, int length) {
        // The string resource is resolved on the calling thread, before any hop to the main
        // thread.
        showToast(context, context.getText(msgId), length);
    }

    public static void showToast(final Context context, final CharSequence msg, final int length) {
        if (Looper.getMainLooper().isCurrentThread()) {
            Toast.makeText(context, msg, length).show();
        } else {
            // From a background thread the toast appears later, asynchronously, in the order the
            // posts were made.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, length).show();
                }
            });
        }
    }
}
