// Stand-in for miuix.view.h_2 (vendor UI library, not served here): the library's haptic feedback constants under their obfuscated names, as Android HapticFeedbackConstants.
package miuix.view;

import android.view.HapticFeedbackConstants;

public class h_2 {
    /** Confirm feedback. */
    public static final int j = HapticFeedbackConstants.CONFIRM;
    /** Tap feedback. */
    public static final int k = HapticFeedbackConstants.KEYBOARD_TAP;

    private h_2() {
    }
}
