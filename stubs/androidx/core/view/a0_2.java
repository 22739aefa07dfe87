// Stand-in for androidx.core.view.a0_2 (library not served here): the obfuscated name of ViewPropertyAnimatorCompat; the app only constructs it.
package androidx.core.view;

import android.view.View;

import java.lang.ref.WeakReference;

/** Animator of a view's properties; it holds the view weakly, as the library does. */
public class a0_2 {
    private final WeakReference<View> mView;

    public a0_2(View view) {
        mView = new WeakReference<>(view);
    }
}
