/*
 * Base preference for this package. It binds the row as enabled but not clickable and can override
 * the visibility of the right arrow. Until setArrowVisible is called, bind leaves the arrow as the
 * layout defines it; after that, each bind shows or hides it.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import app.preference.dialog.DialogCheckable;

public class Preference extends androidx.preference.Preference implements DialogCheckable {
    /**
     * True once setArrowVisible has been called; otherwise bind does not touch the arrow.
     */
    private boolean hasArrowSetting;
    private boolean arrowVisible;

    public Preference(Context context) {
        super(context);
        hasArrowSetting = false;
        arrowVisible = true;
    }

    public Preference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        hasArrowSetting = false;
        arrowVisible = true;
    }

    public Preference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        hasArrowSetting = false;
        arrowVisible = true;
    }

    public Preference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        hasArrowSetting = false;
        arrowVisible = true;
    }

    @Override
    public boolean isDialogChecked() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    /**
     * Does not request a rebind; the value takes effect at the next onBindViewHolder.
     */
    public void setArrowVisible(boolean visible) {
        hasArrowSetting = true;
        arrowVisible = visible;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setEnabled(true);
        holder.itemView.setClickable(false);
        View view = holder.findViewById(com.miui.mishare.connectivity.R.id.arrow_right);
        // Rows whose layout has no arrow_right view skip this step.
        if (view != null && hasArrowSetting) {
            view.setVisibility(!arrowVisible ? View.GONE : View.VISIBLE);
        }
    }

}
