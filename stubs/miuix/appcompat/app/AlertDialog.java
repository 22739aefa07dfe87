// Stand-in for miuix.appcompat.app.AlertDialog (vendor UI library, not served here): an android.app.AlertDialog, plus a Builder that makes one from what it was given.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * This stub extends the platform android.app.AlertDialog, whereas miuix's own AlertDialog extends
 * androidx AppCompatDialog, so theme, layout and window behaviour seen with this stub may not
 * match the library's dialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    private int mDefaultWindowAnimations = -1;

    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** false shows and hides the window without its animation; true restores the theme's animation. */
    public void setEnableEnterAnim(boolean enable) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (mDefaultWindowAnimations < 0) {
            mDefaultWindowAnimations = window.getAttributes().windowAnimations;
        }
        window.setWindowAnimations(enable ? mDefaultWindowAnimations : 0);
    }

    /** Collects the dialog's parts; create() makes the dialog and gives it all of them. */
    public static class Builder {
        private static final int CHOICE_NONE = 0;
        private static final int CHOICE_SINGLE = 1;
        private static final int CHOICE_MULTIPLE = 2;

        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private View mCustomTitle;
        private Drawable mIcon;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private boolean mCancelable = true;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private DialogInterface.OnKeyListener mOnKeyListener;
        private DialogInterface.OnShowListener mOnShowListener;
        private ListAdapter mAdapter;
        private CharSequence[] mItems;
        private boolean[] mCheckedItems;
        private int mCheckedItem = -1;
        private int mChoiceMode = CHOICE_NONE;
        private DialogInterface.OnClickListener mItemListener;
        private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setCustomTitle(View customTitle) {
            mCustomTitle = customTitle;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener listener) {
            mOnShowListener = listener;
            return this;
        }

        /** A plain list; a tap calls the listener with the position and closes the dialog. */
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mItems = null;
            mItemListener = listener;
            mChoiceMode = CHOICE_NONE;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            mItems = items;
            mAdapter = null;
            mCheckedItems = checkedItems;
            mMultiChoiceListener = listener;
            mChoiceMode = CHOICE_MULTIPLE;
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mItems = null;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            mChoiceMode = CHOICE_SINGLE;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            mItems = items;
            mAdapter = null;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            mChoiceMode = CHOICE_SINGLE;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mCustomTitle != null) {
                dialog.setCustomTitle(mCustomTitle);
            } else if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mIcon != null) {
                dialog.setIcon(mIcon);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            View content = buildContent(dialog);
            if (content != null) {
                dialog.setView(content);
            }
            // A button with a null listener still shows and simply closes the dialog.
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnDismissListener(mOnDismissListener);
            dialog.setOnKeyListener(mOnKeyListener);
            dialog.setOnShowListener(mOnShowListener);
            return dialog;
        }

        /** The custom view, the item list, or both stacked (view above list); null when neither was given. */
        private View buildContent(final AlertDialog dialog) {
            ListAdapter adapter = mAdapter;
            if (adapter == null && mItems != null) {
                int layout = mChoiceMode == CHOICE_SINGLE ? android.R.layout.select_dialog_singlechoice
                        : mChoiceMode == CHOICE_MULTIPLE ? android.R.layout.select_dialog_multichoice
                        : android.R.layout.select_dialog_item;
                adapter = new ArrayAdapter<>(mContext, layout, android.R.id.text1, mItems);
            }
            if (adapter == null) {
                return mView;
            }
            final ListView list = new ListView(mContext);
            list.setAdapter(adapter);
            if (mChoiceMode == CHOICE_SINGLE) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (mCheckedItem >= 0) {
                    list.setItemChecked(mCheckedItem, true);
                    list.setSelection(mCheckedItem);
                }
            } else if (mChoiceMode == CHOICE_MULTIPLE) {
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                if (mCheckedItems != null) {
                    for (int i = 0; i < mCheckedItems.length; i++) {
                        list.setItemChecked(i, mCheckedItems[i]);
                    }
                }
            }
            final int choiceMode = mChoiceMode;
            final boolean[] checkedItems = mCheckedItems;
            final DialogInterface.OnClickListener itemListener = mItemListener;
            final DialogInterface.OnMultiChoiceClickListener multiListener = mMultiChoiceListener;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (choiceMode == CHOICE_MULTIPLE) {
                        boolean checked = list.isItemChecked(position);
                        if (checkedItems != null && position < checkedItems.length) {
                            checkedItems[position] = checked;
                        }
                        if (multiListener != null) {
                            multiListener.onClick(dialog, position, checked);
                        }
                        return;
                    }
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                    if (choiceMode == CHOICE_NONE) {
                        dialog.dismiss();
                    }
                }
            });
            if (mView == null) {
                return list;
            }
            LinearLayout stack = new LinearLayout(mContext);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.addView(mView);
            stack.addView(list);
            return stack;
        }
    }
}
