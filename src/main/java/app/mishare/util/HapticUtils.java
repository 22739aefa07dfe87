/*
 * Triggers haptic feedback in two ways: a view-based tap through HapticCompat, or named effects
 * through one shared HapticFeedbackHelper. The helper is created on first use. Each method catches
 * Exception and prints its stack trace, so an Exception from a haptic call never reaches the
 * caller.
 */
package app.mishare.util;

import android.content.Context;
import android.view.View;

import haptic.HapticFeedbackHelper;
import miuix.view.HapticCompat;
import miuix.view.HapticConstants;

public abstract class HapticUtils {
    /**
     * Shared by every context-based method. It is built once from the application context, so it
     * never keeps the activity of the first caller.
     */
    private static HapticFeedbackHelper feedbackHelper;

    /**
     * synchronized, so concurrent first calls still create only one helper.
     */
    private static synchronized HapticFeedbackHelper getFeedbackHelper(Context context) {
        if (feedbackHelper == null) {
            feedbackHelper = new HapticFeedbackHelper(context.getApplicationContext());
        }
        return feedbackHelper;
    }

    public static void performHaptic(View v) {
        try {
            HapticCompat.performHapticFeedback(v, HapticConstants.TAP_FEEDBACK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void performLightTap(Context context) {
        try {
            // The numeric effect ids 164 to 167 go straight to the helper. Only performConfirm
            // passes a named constant.
            getFeedbackHelper(context).performHapticFeedback(167);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void performTick(Context context) {
        try {
            getFeedbackHelper(context).performHapticFeedback(164);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void performHeavyClick(Context context) {
        try {
            getFeedbackHelper(context).performHapticFeedback(165);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void performSoftTap(Context context) {
        try {
            getFeedbackHelper(context).performHapticFeedback(166);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void performConfirm(Context context) {
        try {
            getFeedbackHelper(context).performHapticFeedback(HapticConstants.CONFIRM_FEEDBACK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
