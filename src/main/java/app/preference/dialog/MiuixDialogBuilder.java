/*
 * Lets code written against the androidx AlertDialog.Builder type fill in a miuix
 * AlertDialog.Builder instead. Each overridden setter passes its arguments unchanged to the
 * wrapped miuix builder and returns this adapter, so chained calls keep landing on the wrapper.
 * Methods that are not overridden here, such as create, run on the androidx superclass and do not
 * reach the miuix builder. The dialog is therefore built by calling create on the miuix builder
 * directly, as PreferenceDialogDelegate does.
 */
package app.preference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;


/** Forwards every AlertDialog.Builder call to the wrapped miuix builder. */
class MiuixDialogBuilder extends AlertDialog.Builder {
    /**
     * The miuix builder that receives the forwarded settings and later creates the dialog; only
     * the constructor assigns it.
     */
    private miuix.appcompat.app.AlertDialog.Builder builder;

    /**
     * The superclass gets the context and theme only to satisfy its constructor; dialog content
     * goes to the wrapped builder.
     */
    public MiuixDialogBuilder(Context context, int themeResId, miuix.appcompat.app.AlertDialog.Builder builder) {
        super(context, themeResId);
        this.builder = builder;
    }

    public MiuixDialogBuilder(Context context, miuix.appcompat.app.AlertDialog.Builder builder) {
        // Passes theme resource 0, which the androidx builder treats as "resolve the default
        // dialog theme from the context".
        this(context, 0, builder);
    }

    @Override
    public AlertDialog.Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener customClickListener) {
        this.builder.setAdapter(adapter, customClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setCustomTitle(View view) {
        this.builder.setCustomTitle(view);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        this.builder.setIcon(drawable);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        this.builder.setMessage(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        this.builder.setMultiChoiceItems(items, checkedItems, onMultiChoiceClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        this.builder.setNegativeButton(text, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.builder.setOnKeyListener(onKeyListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        this.builder.setPositiveButton(text, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        this.builder.setSingleChoiceItems(adapter, checkedItem, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        this.builder.setSingleChoiceItems(items, checkedItem, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        this.builder.setTitle(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        this.builder.setView(view);
        return this;
    }
}
