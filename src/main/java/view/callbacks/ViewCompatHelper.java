package view.callbacks;

import android.view.View;

import androidx.core.view.a0_2;

/**
 * create returns a plain a0_2 for v, never a ViewCompatHelper.
 */
public abstract class ViewCompatHelper extends a0_2 {

    protected ViewCompatHelper() {
        super(null);
    }

    public static a0_2 create(View v) {
        return new a0_2(v);
    }
}
