// Stand-in for miuix.appcompat.app.AppCompatActivity (vendor UI library, not served here): the library's activity base, an androidx FragmentActivity (an android.app.Activity hosting fragments).
package miuix.appcompat.app;

import android.view.Window;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** Whether the activity shows as a floating window (a window theme with windowIsFloating). */
    public boolean isInFloatingWindowMode() {
        Window window = getWindow();
        return window != null && window.isFloating();
    }

    /** Finishes at once, without the exit transition (the caller has already animated out). */
    public void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
}
