// Stand-in for miuix.appcompat.app.d0_2 (vendor UI library, not served here): the obfuscated name of miuix AlertDialog, and a_2 the obfuscated name of its Builder.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

public class d0_2 extends AlertDialog {

    public d0_2(Context context) {
        super(context);
    }

    public d0_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** The Builder under its obfuscated name: the same setters, returning a_2, and a() making a d0_2. */
    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        public a_2(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected AlertDialog newDialog(Context context, int themeResId) {
            return new d0_2(context, themeResId);
        }

        @Override
        public d0_2 a() {
            return (d0_2) create();
        }

        @Override
        public a_2 d(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            super.d(adapter, listener);
            return this;
        }

        @Override
        public a_2 e(boolean cancelable) {
            super.e(cancelable);
            return this;
        }

        @Override
        public a_2 f(View customTitle) {
            super.f(customTitle);
            return this;
        }

        @Override
        public a_2 g(Drawable icon) {
            super.g(icon);
            return this;
        }

        @Override
        public a_2 h(int messageId) {
            super.h(messageId);
            return this;
        }

        @Override
        public a_2 i(CharSequence message) {
            super.i(message);
            return this;
        }

        @Override
        public a_2 j(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            super.j(items, checkedItems, listener);
            return this;
        }

        @Override
        public a_2 k(int textId, DialogInterface.OnClickListener listener) {
            super.k(textId, listener);
            return this;
        }

        @Override
        public a_2 l(CharSequence text, DialogInterface.OnClickListener listener) {
            super.l(text, listener);
            return this;
        }

        @Override
        public a_2 m(DialogInterface.OnDismissListener listener) {
            super.m(listener);
            return this;
        }

        @Override
        public a_2 n(DialogInterface.OnKeyListener listener) {
            super.n(listener);
            return this;
        }

        @Override
        public a_2 o(DialogInterface.OnShowListener listener) {
            super.o(listener);
            return this;
        }

        @Override
        public a_2 p(int textId, DialogInterface.OnClickListener listener) {
            super.p(textId, listener);
            return this;
        }

        @Override
        public a_2 q(CharSequence text, DialogInterface.OnClickListener listener) {
            super.q(text, listener);
            return this;
        }

        @Override
        public a_2 r(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            super.r(adapter, checkedItem, listener);
            return this;
        }

        @Override
        public a_2 s(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            super.s(items, checkedItem, listener);
            return this;
        }

        @Override
        public a_2 t(int titleId) {
            super.t(titleId);
            return this;
        }

        @Override
        public a_2 u(CharSequence title) {
            super.u(title);
            return this;
        }

        @Override
        public a_2 v(View view) {
            super.v(view);
            return this;
        }
    }
}
