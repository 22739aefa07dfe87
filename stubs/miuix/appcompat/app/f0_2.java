// Stand-in for miuix.appcompat.app.f0_2 (vendor UI library, not served here): the obfuscated name of the library's AppCompatActivity.
package miuix.appcompat.app;

import android.view.Window;

public class f0_2 extends AppCompatActivity {

    /** Whether the activity shows as a floating window (a window theme with windowIsFloating). */
    public boolean x() {
        Window window = getWindow();
        return window != null && window.isFloating();
    }

    /** Finishes at once, without the exit transition (the caller has already animated out). */
    public void x0() {
        finish();
        overridePendingTransition(0, 0);
    }
}
