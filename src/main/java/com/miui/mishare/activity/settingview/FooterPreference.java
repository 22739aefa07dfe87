/*
 * Keeps a footer row in the preference list but hides it: each bind marks the row view GONE and
 * sets its layout height from the footer-height dimension.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

public class FooterPreference extends androidx.preference.Preference {
    public FooterPreference(Context context) {
        super(context);
    }

    public FooterPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FooterPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View preferenceView = holder.itemView;
        preferenceView.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = preferenceView.getLayoutParams();
        // The dimension is converted to whole pixels for the current display.
        layoutParams.height = getContext().getResources()
                .getDimensionPixelSize(com.miui.mishare.connectivity.R.dimen.preference_footer_height);
    }

}
