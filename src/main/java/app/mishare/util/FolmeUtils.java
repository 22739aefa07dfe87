/*
 * Sets up Folme touch animation for views. Both methods ignore a null view and catch any Throwable
 * and log it, so a device without Folme support runs without the effect.
 */
package app.mishare.util;

import android.content.Context;
import android.view.View;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;

public abstract class FolmeUtils {
    /** 为 v 启用不带着色的 Folme 触摸反馈。 */
    public static void enableTouchTint(View v) {
        if (v == null) return;
        try {
            Folme.use(v).touch().setTint(0).handleTouchOf(v, true, new AnimConfig[0]);
        } catch (Throwable t) {
            android.util.Log.e("FolmeUtils", "not support folme");
        }
    }

    public static void enableTouchFeedback(Context context, View v) {
        if (v == null) return;
        try {
            // No tint is set here, so the tint is left as Folme has it. The context argument is
            // not used.
            Folme.use(v).touch().handleTouchOf(v, true, new AnimConfig[0]);
        } catch (Throwable t) {
            android.util.Log.e("FolmeUtils", "not support folme");
        }
    }
}
