// Stand-in for androidx.preference.DialogPreference (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/** A preference whose value is edited in a dialog; it carries the dialog's title, message, icon and button texts. */
public abstract class DialogPreference extends Preference {
    private static final int[] DIALOG_ATTRS = sorted(new int[]{
            android.R.attr.dialogTitle, android.R.attr.dialogMessage, android.R.attr.dialogIcon,
            android.R.attr.positiveButtonText, android.R.attr.negativeButtonText});

    private CharSequence mDialogTitle;
    private CharSequence mDialogMessage;
    private Drawable mDialogIcon;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;

    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Only the android: attributes are read here. The library also reads the app: forms
        // (app:dialogTitle and the like) and dialogLayout from its own styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, DIALOG_ATTRS, defStyleAttr, defStyleRes);
        try {
            mDialogTitle = a.getText(dialogIndex(android.R.attr.dialogTitle));
            if (mDialogTitle == null) {
                mDialogTitle = getTitle();
            }
            mDialogMessage = a.getText(dialogIndex(android.R.attr.dialogMessage));
            mDialogIcon = a.getDrawable(dialogIndex(android.R.attr.dialogIcon));
            mPositiveButtonText = a.getText(dialogIndex(android.R.attr.positiveButtonText));
            if (mPositiveButtonText == null) {
                mPositiveButtonText = context.getText(android.R.string.ok);
            }
            mNegativeButtonText = a.getText(dialogIndex(android.R.attr.negativeButtonText));
            if (mNegativeButtonText == null) {
                mNegativeButtonText = context.getText(android.R.string.cancel);
            }
        } finally {
            a.recycle();
        }
    }

    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    private static int dialogIndex(int attr) {
        return java.util.Arrays.binarySearch(DIALOG_ATTRS, attr);
    }

    public CharSequence getDialogTitle() {
        return mDialogTitle;
    }

    public Drawable getDialogIcon() {
        return mDialogIcon;
    }

    public CharSequence getPositiveButtonText() {
        return mPositiveButtonText;
    }

    public CharSequence getNegativeButtonText() {
        return mNegativeButtonText;
    }

    public CharSequence getDialogMessage() {
        return mDialogMessage;
    }
}
