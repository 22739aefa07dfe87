// Stand-in for miuix.view.HapticConstants (vendor UI library, not served here): the feedback kinds, as Android HapticFeedbackConstants.
package miuix.view;

import android.view.HapticFeedbackConstants;

public class HapticConstants {
    /** Feedback tried first: a context click. */
    public static final int PRIMARY_FEEDBACK = HapticFeedbackConstants.CONTEXT_CLICK;
    /** Fallback when the primary kind is not performed: a virtual-key press. */
    public static final int SECONDARY_FEEDBACK = HapticFeedbackConstants.VIRTUAL_KEY;
    /** Confirm feedback: an action has completed. */
    public static final int CONFIRM_FEEDBACK = HapticFeedbackConstants.CONFIRM;
    /** Tap feedback: a light key-like tap. */
    public static final int TAP_FEEDBACK = HapticFeedbackConstants.KEYBOARD_TAP;

    private HapticConstants() {
    }
}
