package view.callbacks;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * create returns a plain ViewPropertyAnimatorCompat for v, never a ViewCompatHelper.
 */
public abstract class ViewCompatHelper extends ViewPropertyAnimatorCompat {

    protected ViewCompatHelper() {
        super(null);
    }

    public static ViewPropertyAnimatorCompat create(View v) {
        return new ViewPropertyAnimatorCompat(v);
    }
}
