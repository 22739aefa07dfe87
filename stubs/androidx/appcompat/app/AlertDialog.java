// Stand-in for androidx.appcompat.app.AlertDialog (library not served here): only the members the app calls.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

/** An android.app.AlertDialog; its Builder forwards to the platform builder. */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Builds an alert dialog. Every setter returns this builder. */
    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context, int themeResId) {
            // The theme is resolved by the platform builder, so a themeResId of 0 takes the
            // framework's android:alertDialogTheme attribute, where the library builder resolves
            // AppCompat's own alertDialogTheme attribute.
            mBuilder = new android.app.AlertDialog.Builder(context, themeResId);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mBuilder.setAdapter(adapter, listener);
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mBuilder.setCustomTitle(customTitleView);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            mBuilder.setIcon(icon);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            mBuilder.setMultiChoiceItems(items, checkedItems, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            mBuilder.setOnKeyListener(onKeyListener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            mBuilder.setSingleChoiceItems(adapter, checkedItem, listener);
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            mBuilder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setView(View view) {
            mBuilder.setView(view);
            return this;
        }
    }
}
