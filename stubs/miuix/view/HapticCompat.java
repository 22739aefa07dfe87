// Stand-in for miuix.view.HapticCompat (vendor UI library, not served here): haptic feedback through View.performHapticFeedback.
package miuix.view;

import android.view.View;

public class HapticCompat {

    private HapticCompat() {
    }

    public static boolean performHapticFeedback(View view, int feedback) {
        return view != null && view.performHapticFeedback(feedback);
    }

    /** Posts the feedback to the view's thread; {@code fallback} is used when {@code feedback} is not performed. */
    public static void performHapticFeedbackAsync(final View view, final int feedback, final int fallback) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!view.performHapticFeedback(feedback)) {
                    view.performHapticFeedback(fallback);
                }
            }
        });
    }
}
