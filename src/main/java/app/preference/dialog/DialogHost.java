/*
 * Callbacks a preference dialog delegate uses: it calls createView, passes a non-null view to
 * bindView, then setup, then hasCustomView.
 */
package app.preference.dialog;

import android.content.Context;
import android.view.View;

import miuix.appcompat.app.AlertDialog;

interface DialogHost {
    void setup(AlertDialog.Builder builder);

    boolean hasCustomView();

    View createView(Context context);

    void bindView(View view);
}
