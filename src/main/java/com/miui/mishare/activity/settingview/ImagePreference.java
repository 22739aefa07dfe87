/*
 * Shows an image with an HTML description that links to an NFC help page. It extends this
 * package's Preference, so the parent's bind steps run first. On non-global builds each bind
 * builds the help URL, optionally tagged with the device model. It formats the URL into the NFC
 * position string and makes the link tappable; global builds keep the layout's default content.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import app.devices.DeviceModelNames;

import app.preference.dialog.Checkable2;

import region.RegionFlags;

/**
 * isRequired here answers false, where the parent answers true.
 */
public class ImagePreference extends Preference implements Checkable2 {

    public ImagePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initLayout(context, attributeSet);
    }

    public ImagePreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initLayout(context, attributeSet);
    }

    public ImagePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.initLayout(context, attributeSet);
    }

    private void initLayout(Context context, AttributeSet attributeSet) {
        setLayoutResource(com.miui.mishare.connectivity.R.layout.preference_image);
    }

    @Override
    public boolean isDialogChecked() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (!RegionFlags.isGlobalBuild) {
            ImageView imageView = (ImageView)holder.findViewById(com.miui.mishare.connectivity.R.id.image_view);
            TextView textView = (TextView)holder.findViewById(com.miui.mishare.connectivity.R.id.image_describe);
            String deviceModel = DeviceModelNames.getProductDevice();
            // With model "abc" the URL is the help address followed by ?deviceModel=abc; an empty
            // or null model leaves the bare address.
            String helpUrl = !TextUtils.isEmpty(deviceModel) ? this.getContext().getString(com.miui.mishare.connectivity.R.string.mishare_nfc_help_web) + "?deviceModel=" + deviceModel : this.getContext().getString(com.miui.mishare.connectivity.R.string.mishare_nfc_help_web);
            // Flag 0 is FROM_HTML_MODE_LEGACY; the formatted string supplies the markup around the
            // URL.
            textView.setText(Html.fromHtml(this.getContext().getString(com.miui.mishare.connectivity.R.string.share_show_nfc_position, new Object[]{helpUrl}), 0));
            // LinkMovementMethod lets taps on the link spans open them.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Repeats the parent's non-clickable setting after this bind.
        holder.itemView.setClickable(false);
    }

}
