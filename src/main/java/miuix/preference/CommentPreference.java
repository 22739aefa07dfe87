/*
 * Shows a block of comment text in a preference row and sets its vertical margins from the theme's
 * content mode and an XML gravity mode. The constructor reads the comment text and gravity mode,
 * and resets the base flags so the row is by default not clickable, not selectable and without
 * icon space. It also caches two margin sizes. On each bind the theme mode is read again,
 * computeMargins picks the top and bottom margins, and the row's gravity depends on whether the
 * two differ.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;

import app.mishare.util.MiuiOsVersion;

public class CommentPreference extends BasePreference {
    private int gravityMode;
    private CharSequence commentText;
    private int normalMargin;
    private int alternateMargin;

    public CommentPreference(@NonNull Context context) {
        this(context, null);
    }

    public CommentPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.commentPreferenceStyle);
    }

    public CommentPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.CommentPreference);
    }

    public CommentPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commentText = "";
        gravityMode = -1;
        // Resolved with defStyleAttr and defStyleRes, so values from the default comment style
        // count as well as XML ones.
        TypedArray gv = context.obtainStyledAttributes(attrs, R.styleable.CommentPreference, defStyleAttr, defStyleRes);
        gravityMode = gv.getInt(R.styleable.CommentPreference_gravityMode, -1);
        // A string resource reference is resolved with getString; otherwise the literal text is
        // used, which is null when the attribute is absent.
        int content = gv.getResourceId(R.styleable.CommentPreference_comment, 0);
        if (content != 0) {
            commentText = context.getString(content);
        } else {
            commentText = gv.getText(R.styleable.CommentPreference_comment);
        }

        // The base constructor already read these three flags with default true. Reading them
        // again here with default false changes the defaults for comments, while explicit XML
        // values still win.
        TypedArray bv = context.obtainStyledAttributes(attrs, R.styleable.BasePreference, defStyleAttr, defStyleRes);
        setClickable(bv.getBoolean(R.styleable.BasePreference_clickable, false));
        setIconSpaceEnabled(bv.getBoolean(R.styleable.BasePreference_iconSpaceEnabled, false));
        setSelectableEnabled(bv.getBoolean(R.styleable.BasePreference_selectable, false));
        bv.recycle();
        normalMargin = context.getResources().getDimensionPixelSize(R.dimen.commentMarginNormal);
        alternateMargin = context.getResources().getDimensionPixelSize(R.dimen.commentMarginAlternate);
        // gv stays open until here, after the base flags and margin sizes have been read, and is
        // released only now.
        gv.recycle();
    }

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View rootView = holder.itemView;
        TextView tv = rootView.findViewById(R.id.comment);
        LinearLayout ll = null;
        if (rootView instanceof LinearLayout) {
            ll = (LinearLayout) rootView;
        }

        if (tv != null) {
            // This cast requires the comment view's parent to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            // Theme mode is read again on every bind, default 1, and turned into the alternate
            // flag by the same rule as BasePreference.
            TypedArray pt = getContext().obtainStyledAttributes(new int[]{R.attr.contentMode});
            int contentMode = pt.getInt(0, 1);
            pt.recycle();
            boolean alternate = contentMode == 2 || (MiuiOsVersion.getOsVersionCode() > 1 && contentMode == 1);
            int[] ms = computeMargins(alternate);
            // Unequal margins pin the content to the top, and equal ones center it. For example,
            // gravityMode 1 with alternateMargin 24px and normalMargin 12px gives {24, 12}, so
            // gravity becomes TOP.
            if (ll != null && ms[0] != ms[1]) {
                ll.setGravity(Gravity.TOP);
            } else if (ll != null) {
                ll.setGravity(Gravity.CENTER_VERTICAL);
            }
            // Changes the existing params object in place, setting only top and bottom.
            lp.setMargins(0, ms[0], 0, ms[1]);
            tv.setText(commentText);
        }
    }

    /**
     * Returns {top, bottom}. gravityMode -1 uses one margin for both, chosen by alternate; 1 puts
     * the alternate margin on top and the normal one below; any other value uses the normal margin
     * for both.
     */
    private int[] computeMargins(boolean alternate) {
        int start;
        int end;
        if (gravityMode == -1) {
            start = end = alternate ? alternateMargin : normalMargin;
        } else if (gravityMode == 1) {
            start = alternateMargin;
            end = normalMargin;
        } else {
            start = end = normalMargin;
        }

        return new int[]{start, end};
    }
}
