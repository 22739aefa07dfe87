// Stand-in for androidx.core.view.ViewPropertyAnimatorCompat (library not served here): the app only constructs it.
package androidx.core.view;

import android.view.View;

import java.lang.ref.WeakReference;

/** Animator of a view's properties; it holds the view weakly, as the library does. */
public class ViewPropertyAnimatorCompat {
    private final WeakReference<View> mView;

    public ViewPropertyAnimatorCompat(View view) {
        mView = new WeakReference<>(view);
    }
}
