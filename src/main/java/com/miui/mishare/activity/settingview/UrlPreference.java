/*
 * Shows a text row whose summary contains a help link. The constructors chain down to the
 * four-argument form with 0 defaults, which sets the text layout. Each bind picks a summary format
 * by whether the base feature is enabled and inserts the help web address. It then parses the
 * result as HTML and makes the links tappable.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import app.preference.dialog.DialogCheckable;

import app.util2.DeviceUtil;

public class UrlPreference extends androidx.preference.Preference implements DialogCheckable {
    public UrlPreference(Context context) {
        this(context, null);
    }

    public UrlPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UrlPreference(Context context, AttributeSet attrs, int defStyle){
        this(context, attrs ,defStyle, 0);
    }

    public UrlPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setLayoutResource(com.miui.mishare.connectivity.R.layout.preference_text);
    }

    @Override
    public boolean isDialogChecked() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setEnabled(true);
        // Only the links respond; the row itself is not clickable.
        holder.itemView.setClickable(false);
        TextView summaryView = holder.itemView.findViewById(android.R.id.summary);
        if (summaryView != null) {
            String summary;
            // When the base feature is enabled, the plus_ios string is formatted with 1, the
            // address and 2 as arguments; otherwise only the address is passed.
            if (DeviceUtil.isBaseFeatureEnabled()) {
                summary = String.format(getContext().getString(com.miui.mishare.connectivity.R.string.transfer_to_pc_summary_new_plus_ios),1, getContext().getString(com.miui.mishare.connectivity.R.string.mishare_help_web), 2);
            } else {
                summary = getContext().getString(com.miui.mishare.connectivity.R.string.transfer_to_pc_summary_new_plus, getContext().getString(com.miui.mishare.connectivity.R.string.mishare_help_web));

            }
            // Legacy HTML mode turns anchor markup into spans, and the movement method lets those
            // spans react to taps.
            summaryView.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            summaryView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
