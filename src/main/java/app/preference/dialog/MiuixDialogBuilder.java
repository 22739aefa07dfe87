package app.preference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import miuix.appcompat.app.d0_2;

/** Forwards every AlertDialog.Builder call to the wrapped miuix builder. */
class MiuixDialogBuilder extends AlertDialog.Builder {
    /**
     * Overridden calls change only this builder, never the superclass state, so the dialog must be
     * built from this builder, as PreferenceDialogDelegate does.
     */
    private d0_2.a_2 builder;

    public MiuixDialogBuilder(Context context, int i, d0_2.a_2 builder) {
        super(context, i);
        this.builder = builder;
    }

    public MiuixDialogBuilder(Context context, d0_2.a_2 builder) {
        this(context, 0, builder);
    }

    /**
     * Every override returns this wrapper rather than the wrapped builder's result, so chained
     * calls keep going through the forwarding methods.
     */
    @Override
    public AlertDialog.Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener customClickListener) {
        this.builder.d(adapter, customClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder d(View view) {
        this.builder.f(view);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        this.builder.g(drawable);
        return this;
    }

    @Override
    public AlertDialog.Builder f(CharSequence charSequence) {
        this.builder.i(charSequence);
        return this;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(CharSequence[] charSequenceArr, boolean[] zArr, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        this.builder.j(charSequenceArr, zArr, onMultiChoiceClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder h(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        this.builder.l(charSequence, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.builder.n(onKeyListener);
        return this;
    }

    @Override
    public AlertDialog.Builder j(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        this.builder.q(charSequence, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int i, DialogInterface.OnClickListener onClickListener) {
        this.builder.r(adapter, i, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] charSequenceArr, int i, DialogInterface.OnClickListener onClickListener) {
        this.builder.s(charSequenceArr, i, onClickListener);
        return this;
    }

    @Override
    public AlertDialog.Builder m(CharSequence charSequence) {
        this.builder.u(charSequence);
        return this;
    }

    @Override
    public AlertDialog.Builder n(View view) {
        this.builder.v(view);
        return this;
    }
}
