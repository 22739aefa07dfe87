/*
 * Shows a description text below settings items, with vertical margins chosen by card or
 * traditional style. The constructor resolves the text once from the first DescPreference
 * attribute. Each bind sets the content TextView's margins and then writes the text into it. Both
 * DialogCheckable answers are false.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import app.preference.dialog.DialogCheckable;

import com.miui.mishare.connectivity.R;

import app.mishare.util.MiuiOsVersion;

public class DescPreference extends androidx.preference.Preference implements DialogCheckable {
    /**
     * Starts empty. The constructor replaces it with the resolved text, which is null when the
     * attribute is absent, because TypedArray.getText returns null for an undefined attribute.
     */
    private CharSequence descText;

    public DescPreference(Context context) {
        this(context, (AttributeSet) null);
    }

    public DescPreference(Context context, AttributeSet attributeSet) {
        // Shorter constructors fall back to the comment preference style attribute and then to the
        // comment preference style.
        this(context, attributeSet, com.miui.mishare.connectivity.R.attr.commentPreferenceStyle);
    }

    public DescPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, com.miui.mishare.connectivity.R.style.Miuix_Preference_CommentPreference);
    }

    public DescPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.descText = "";
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.DescPreference, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        // A resource reference is loaded as a string; otherwise the attribute's literal text is
        // used.
        if (resourceId != 0) {
            this.descText = context.getString(resourceId);
        } else {
            this.descText = typedArray.getText(0);
        }
        typedArray.recycle();
    }

    @Override // app.preference.dialog.DialogCheckable
    public boolean isDialogChecked() {
        return false;
    }

    @Override // app.preference.dialog.DialogCheckable
    public boolean isRequired() {
        return false;
    }

    @Override // androidx.preference.Preference
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = holder.itemView.findViewById(com.miui.mishare.connectivity.R.id.content);
        if (textView != null) {
            int bottomMarginRes;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
            TypedArray cardStyleArray = getContext().obtainStyledAttributes(new int[]{com.miui.mishare.connectivity.R.attr.preferenceCardStyleEnable});
            // A missing attribute counts as 1.
            int cardStyle = cardStyleArray.getInt(0, 1);
            cardStyleArray.recycle();
            boolean useCardStyle = true;
            // Card style applies when the value is 2, or when it is 1 and the OS version code is
            // above 1. For example, value 1 on version code 1 falls back to traditional, and so
            // does value 0.
            if (cardStyle != 2 && (MiuiOsVersion.getOsVersionCode() <= 1 || cardStyle != 1)) {
                useCardStyle = false;
            }
            int topMarginRes = useCardStyle ? com.miui.mishare.connectivity.R.dimen.miuix_preference_comment_margin_vertical_card : com.miui.mishare.connectivity.R.dimen.miuix_preference_comment_margin_vertical_traditional;
            // Card style pairs the card top margin with this package's own bottom margin;
            // traditional style uses the traditional margin on both sides.
            if (useCardStyle) {
                bottomMarginRes = com.miui.mishare.connectivity.R.dimen.mishare_switich_desc_vertical_margin;
            } else {
                bottomMarginRes = com.miui.mishare.connectivity.R.dimen.miuix_preference_comment_margin_vertical_traditional;
            }
            // Edits the existing params object in place; left and right margins are set to zero.
            layoutParams.setMargins(0, getContext().getResources().getDimensionPixelSize(topMarginRes), 0, getContext().getResources().getDimensionPixelSize(bottomMarginRes));
            textView.setText(this.descText);
        }
    }

}
