/*
 * Renders one discovered device as a card whose icons, background and progress bar follow the
 * device's disabled and busy state. setDeviceStatus records the two flags from the device and then
 * hands off to the superclass. refreshViews and resetViews use those flags to choose between the
 * centered icon alone and the full icon with content. setDeviceIcon turns the device's kind into a
 * numeric style that setDeviceStyle maps to drawables, while setDeviceType picks the background,
 * type icon and progress color for a type number. showSuccess fades in the success icon over
 * whichever icons are showing.
 */
package com.miui.mishare.app.view;

import android.content.Context;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.mishare.connectivity.R;

import app.device.DiscoveredDevice;

public class DeviceStatusView extends DeviceView {

    /**
     * Root of the card: setDeviceType sets its background, and showSuccess casts it to ViewGroup
     * for the transition, so the device_root view must be a ViewGroup.
     */
    protected View rootView;
    /**
     * Type badge, written by setDeviceType and cleared only by style 0 in setDeviceStyle.
     */
    protected ImageView iconView;
    /**
     * Content block shown beside the device icon; hidden whenever only the centered icon is shown,
     * and after a success.
     */
    protected View contentView;
    /**
     * Icon shown alone in the middle for a disabled, idle device; setDeviceStyle gives it the
     * disabled drawables.
     */
    private ImageView centerIcon;
    /**
     * Copied from the last device passed to setDeviceStatus; a null device counts as disabled and
     * not busy.
     */
    private boolean disabled, busy;

    public DeviceStatusView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Caches the child views by id right after the superclass constructor; every other method uses
     * these fields without null checks, so each id must exist in the layout.
     */
    private void initViews() {
        rootView = findViewById(R.id.device_root);
        centerIcon = findViewById(R.id.center_icon);
        iconView = findViewById(R.id.device_type_icon);
        contentView = findViewById(R.id.device_content);
    }

    @Override
    protected int getLayout() {
        // The layout must hold the device_root, center_icon, device_type_icon and device_content
        // ids that initViews looks up.
        return R.layout.device_status_view;
    }

    @Override
    protected void refreshViews() {
        // A busy device shows the normal icon and content even when disabled. The progress bar is
        // hidden only when progress is enabled.
        if (progressEnabled) {
            progressBar.setVisibility(View.GONE);
        }
        // The success icon is cleared on every refresh, so a finished send does not stay on screen
        // into the next state.
        successIcon.setVisibility(View.GONE);

        // Disabled, idle devices only show the centered icon
        if (disabled && !busy) {
            contentView.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            centerIcon.setVisibility(View.VISIBLE);
        } else {
            centerIcon.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void resetViews() {
        // Clears the superclass state before the views are reshown. The branch below is the
        // negation of the refreshViews test, so both methods agree on which icon set is visible.
        resetState();
        successIcon.setVisibility(View.GONE);
        if (!disabled || busy) {
            centerIcon.setVisibility(View.GONE);
            showView(deviceIcon);
            showView(contentView);
        } else {
            contentView.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            showView(centerIcon);
        }
        // Unlike refreshViews, this hides the progress bar even when progress is disabled.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void startProgress() {
        if(progressEnabled) {
            // Resets the percent before showing the bar, so it starts empty instead of at the
            // value left by the last transfer.
            progressBar.setProgressPercent(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setDeviceIcon(DiscoveredDevice device) {
        boolean isOffline = device.isOffline();
        boolean isRemote = device.isRemote();
        // The checks run in a fixed order: offline wins over remote, and both win over the
        // device's kind. So an offline remote device gets style 2, or 7 when disabled. Each branch
        // picks one style for disabled and one for enabled.
        int style;
        if (isOffline) {
            style = device.disabled ? 7 : 2;
        } else if (isRemote) {
            style = device.disabled ? 8 : 3;
        } else if (device.isPhone()) {
            style = device.disabled ? 10 : 4;
        } else if (device.isPad()) {
            style = device.disabled ? 11 : 5;
        } else if (device.isTv()) {
            style = device.disabled ? 12 : 6;
        } else if (device.isLaptop()) {
            style = device.disabled ? 13 : 17;
        } else if (device.isWatch()) {
            style = device.disabled ? 14 : 18;
        } else if (device.isCar()) {
            style = device.disabled ? 15 : 19;
        } else {
            // A device of none of the listed kinds is either a speaker (20, or 16 when disabled)
            // or gets the generic style 1, or 9 when disabled.
            style = device.isSpeaker() ? (device.disabled ?
                    16 : 20)
                    : (device.disabled ? 9 : 1);
        }
        // Example: a disabled offline device gives 7, which sets only centerIcon, the icon
        // refreshViews shows alone while the device is idle.
        setDeviceStyle(style);
    }

    @Override
    public void setDeviceStatus(DiscoveredDevice device) {
        // A null device is treated as disabled and idle, so refreshViews will show only the
        // centered icon.
        this.disabled = device == null || device.disabled;
        this.busy = device != null && device.isBusy();
        // The flags are stored before delegating, so any overridden method the superclass reaches
        // from here reads the new values rather than the previous device's.
        super.setDeviceStatus(device);
    }

    @Override
    protected void setDeviceStyle(int iconStyle) {
        // Styles 7, 8 and 9 change only centerIcon; styles 4 to 6 and 17 to 20 change only
        // deviceIcon, and the remaining styles change both.
        // Only style 0 touches iconView and the name. Unlisted styles such as 1 and 10 take the
        // default icon, so a disabled phone (10) shows ic_device_default.
        switch (iconStyle) {
            case 0:
                // Resource id 0 blanks each image, and the empty text clears the name, leaving the
                // card empty.
                deviceIcon.setImageResource(0);
                centerIcon.setImageResource(0);
                iconView.setImageResource(0);
                nameView.setText("");
                break;
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Cases that set both icons leave the card ready for either branch of
                // refreshViews, which shows deviceIcon or centerIcon depending on the flags.
                deviceIcon.setImageResource(R.drawable.ic_device_offline);
                centerIcon.setImageResource(R.drawable.ic_device_offline_disabled);
                break;
            case 3:
            case 11:
                deviceIcon.setImageResource(R.drawable.ic_device_remote);
                centerIcon.setImageResource(R.drawable.ic_device_remote_disabled);
                break;
            case 4:
                deviceIcon.setImageResource(R.drawable.ic_device_phone);
                break;
            case 5:
                deviceIcon.setImageResource(R.drawable.ic_device_pad);
                break;
            case 6:
            case 17:
            case 18:
            case 19:
            case 20:
                deviceIcon.setImageResource(R.drawable.ic_device_tv);
                break;
            case 7:
                // Styles 7 to 9 leave deviceIcon as it was; it stays hidden while the device is
                // disabled and idle.
                centerIcon.setImageResource(R.drawable.ic_device_offline_disabled);
                break;
            case 8:
                centerIcon.setImageResource(R.drawable.ic_device_remote_disabled);
                break;
            case 9:
                centerIcon.setImageResource(R.drawable.ic_device_default_disabled);
                break;
            default:
                deviceIcon.setImageResource(R.drawable.ic_device_default);
                centerIcon.setImageResource(R.drawable.ic_device_default_disabled);
                break;
        }
    }

    @Override
    protected void setDeviceType(int style) {
        // Each case returns at once, so no case falls through. Type -1 only swaps the background
        // and leaves the type icon and progress color as they were.
        switch (style) {
            case -1:
                rootView.setBackgroundResource(R.drawable.bg_device_type_none);
                return;
            case 0:
                // Type 0 sets the busy icon only while busy; otherwise the type icon keeps
                // whatever image it had before.
                if (busy) {
                    iconView.setImageResource(R.drawable.ic_device_busy);
                }
                rootView.setBackgroundResource(R.drawable.bg_device_type_0);
                this.progressBar.setProgressColor(R.color.progress_device_type_0);
                return;
            case 1:
                rootView.setBackgroundResource(R.drawable.bg_device_type_1);
                iconView.setImageResource(R.drawable.ic_device_type_1);
                this.progressBar.setProgressColor(R.color.progress_device_type_1);
                return;
            case 2:
                rootView.setBackgroundResource(R.drawable.bg_device_type_2);
                iconView.setImageResource(R.drawable.ic_device_type_2);
                this.progressBar.setProgressColor(R.color.progress_device_type_2);
                return;
            case 3:
                rootView.setBackgroundResource(R.drawable.bg_device_type_3);
                iconView.setImageResource(R.drawable.ic_device_type_3);
                this.progressBar.setProgressColor(R.color.progress_device_type_3);
                return;
            case 4:
                rootView.setBackgroundResource(R.drawable.bg_device_type_4);
                iconView.setImageResource(R.drawable.ic_device_type_4);
                this.progressBar.setProgressColor(R.color.progress_device_type_4);
                return;
            case 5:
                rootView.setBackgroundResource(R.drawable.bg_device_type_5);
                iconView.setImageResource(R.drawable.ic_device_type_5);
                this.progressBar.setProgressColor(R.color.progress_device_type_5);
                return;
            case 6:
                rootView.setBackgroundResource(R.drawable.bg_device_type_6);
                iconView.setImageResource(R.drawable.ic_device_type_6);
                this.progressBar.setProgressColor(R.color.progress_device_type_6);
                return;
            case 7:
                rootView.setBackgroundResource(R.drawable.bg_device_type_7);
                iconView.setImageResource(R.drawable.ic_device_type_7);
                this.progressBar.setProgressColor(R.color.progress_device_type_7);
                return;
            case 8:
                rootView.setBackgroundResource(R.drawable.bg_device_type_8);
                iconView.setImageResource(R.drawable.ic_device_type_8);
                this.progressBar.setProgressColor(R.color.progress_device_type_8);
                return;
            case 9:
                rootView.setBackgroundResource(R.drawable.bg_device_type_9);
                iconView.setImageResource(R.drawable.ic_device_type_9);
                this.progressBar.setProgressColor(R.color.progress_device_type_9);
                return;
            case 10:
                rootView.setBackgroundResource(R.drawable.bg_device_type_10);
                iconView.setImageResource(R.drawable.ic_device_type_10);
                this.progressBar.setProgressColor(R.color.progress_device_type_10);
                return;
            case 11:
                rootView.setBackgroundResource(R.drawable.bg_device_type_11);
                iconView.setImageResource(R.drawable.ic_device_type_11);
                this.progressBar.setProgressColor(R.color.progress_device_type_11);
                return;
            case 12:
                rootView.setBackgroundResource(R.drawable.bg_device_type_12);
                iconView.setImageResource(R.drawable.ic_device_type_12);
                this.progressBar.setProgressColor(R.color.progress_device_type_12);
                return;
            case 13:
                rootView.setBackgroundResource(R.drawable.bg_device_type_13);
                iconView.setImageResource(R.drawable.ic_device_type_13);
                this.progressBar.setProgressColor(R.color.progress_device_type_13);
                return;
            case 14:
                rootView.setBackgroundResource(R.drawable.bg_device_type_14);
                iconView.setImageResource(R.drawable.ic_device_type_14);
                this.progressBar.setProgressColor(R.color.progress_device_type_14);
                return;
            case 15:
                rootView.setBackgroundResource(R.drawable.bg_device_type_15);
                iconView.setImageResource(R.drawable.ic_device_type_15);
                this.progressBar.setProgressColor(R.color.progress_device_type_15);
                return;
            case 16:
                rootView.setBackgroundResource(R.drawable.bg_device_type_16);
                iconView.setImageResource(R.drawable.ic_device_type_16);
                this.progressBar.setProgressColor(R.color.progress_device_type_16);
                return;
            case 17:
                rootView.setBackgroundResource(R.drawable.bg_device_type_17);
                iconView.setImageResource(R.drawable.ic_device_type_17);
                this.progressBar.setProgressColor(R.color.progress_device_type_17);
                return;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                rootView.setBackgroundResource(R.drawable.bg_device_type_18_to_24);
                iconView.setImageResource(R.drawable.ic_device_type_18_to_24);
                this.progressBar.setProgressColor(R.color.progress_device_type_18_to_24);
                return;
            case 25:
                rootView.setBackgroundResource(R.drawable.bg_device_type_25);
                iconView.setImageResource(R.drawable.ic_device_type_25);
                this.progressBar.setProgressColor(R.color.progress_device_type_25);
                return;
            default:
                // Any other type, such as 26 or -2, reuses the type 1 background and icon but
                // takes the default progress color rather than type 1's.
                rootView.setBackgroundResource(R.drawable.bg_device_type_1);
                iconView.setImageResource(R.drawable.ic_device_type_1);
                this.progressBar.setProgressColor(R.color.progress_device_type_default);
                return;
        }
    }

    @Override
    protected void showSuccess() {
        successIcon.setImageResource(R.drawable.ic_send_success);

        // The fade lasts 500 ms and targets only the success icon plus the icons visible for the
        // current disabled flag, so other views change without animation.
        Transition transition = new Fade();
        transition.setDuration(500).addTarget(successIcon);
        if(disabled){
            transition.addTarget(centerIcon);
        } else {
            transition.addTarget(iconView).addTarget(deviceIcon);
        }
        // The delayed transition must begin before the visibility changes below, because it
        // records the current scene and animates the changes made after it.
        TransitionManager.beginDelayedTransition((ViewGroup) rootView, transition);
        // Hides the content and both device icons; iconView's visibility is not changed here.
        deviceIcon.setVisibility(View.GONE);
        successIcon.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        centerIcon.setVisibility(View.GONE);
    }
}
