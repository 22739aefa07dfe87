/*
 * Shows a preference row with an image whose drawable can be set in code. setIconResId stores the
 * resource id and calls notifyChanged, which leads to a rebind where onBindViewHolder applies the
 * id to the image view.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import app.preference.dialog.DialogCheckable;

public class IconPreference extends androidx.preference.Preference implements DialogCheckable {
    /**
     * 0 means unset, and bind then leaves the layout's own image in place.
     */
    private int iconResId;

    public IconPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initLayout(context, attributeSet);
    }

    public IconPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initLayout(context, attributeSet);
    }

    public IconPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.initLayout(context, attributeSet);
    }

    private void initLayout(Context context, AttributeSet attributeSet) {
        setLayoutResource(com.miui.mishare.connectivity.R.layout.preference_icon);
    }

    @Override
    public boolean isDialogChecked() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    public void setIconResId(int resId) {
        this.iconResId = resId;
        // Requests a rebind so the new icon reaches the view.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView)holder.findViewById(com.miui.mishare.connectivity.R.id.custom_preference_image);
        if (imageView != null) {
            int resId = this.iconResId;
            if (resId != 0) {
                imageView.setImageResource(resId);
            }
        }
        // The row itself does not take clicks.
        holder.itemView.setClickable(false);
    }

}
