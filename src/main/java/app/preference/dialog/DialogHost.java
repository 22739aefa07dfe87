package app.preference.dialog;

import android.content.Context;
import android.view.View;

import miuix.appcompat.app.d0_2;

/**
 * Supplies dialog content; a null createView result shows the preference message instead.
 */
interface DialogHost {
    void setup(d0_2.a_2 builder);

    boolean hasCustomView();

    View createView(Context context);

    void bindView(View view);
}
