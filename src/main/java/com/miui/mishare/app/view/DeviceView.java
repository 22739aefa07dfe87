package com.miui.mishare.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.mishare.connectivity.R;

import app.device.DiscoveredDevice;

/**
 * One device tile of the share sheet: icon, name, a ring that shows the send progress and a
 * success mark. The tile inflates getLayout() into itself; subclasses pick the layout and may
 * restyle the parts. setDeviceStatus binds a device and shows its send state: 2 sending, 5 done,
 * anything else (1 idle, 3 failed, 4 cancelled) the idle look.
 */
public abstract class DeviceView extends FrameLayout {
    protected static final int STATE_SENDING = 2;
    protected static final int STATE_DONE = 5;


    protected ImageView deviceIcon;
    protected TextView nameView;
    protected CircleProgressBar progressBar;
    protected ImageView successIcon;
    /**
     * Whether the tile has a progress ring to drive.
     */
    protected boolean progressEnabled;

    private DiscoveredDevice device;
    private int shownState = -1;

    public DeviceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        deviceIcon = findViewById(R.id.device_icon);
        nameView = findViewById(R.id.device_name);
        progressBar = findViewById(R.id.device_progress);
        successIcon = findViewById(R.id.device_success_icon);
        progressEnabled = progressBar != null;
    }

    /**
     * The layout inflated into the tile.
     */
    protected abstract int getLayout();

    /**
     * Whether the tile announces its state changes for accessibility: by default while a screen
     * reader (touch exploration) is on.
     */
    protected boolean getTTSEnable() {
        AccessibilityManager manager =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public DiscoveredDevice getDevice() {
        return device;
    }

    /**
     * Binds the device: name, icon, type colours, then the parts for its send state. A repeated
     * bind with the same state only refreshes the parts.
     */
    public void setDeviceStatus(DiscoveredDevice device) {
        this.device = device;
        if (device == null) {
            setDeviceStyle(0);
            resetViews();
            shownState = -1;
            return;
        }
        if (nameView != null) {
            nameView.setText(device.deviceName == null ? "" : device.deviceName);
        }
        setDeviceIcon(device);
        setDeviceType(device.disabled ? -1 : (device.sameAccount ? 1 : 0));
        setEnabled(!device.disabled);
        int state = device.state;
        if (state == shownState) {
            refreshViews();
            return;
        }
        shownState = state;
        if (state == STATE_SENDING) {
            startProgress();
        } else if (state == STATE_DONE) {
            showSuccess();
        } else {
            resetViews();
        }
        announce(state);
    }

    /**
     * Shows the progress of the running send, 0 to 1.
     */
    public void setProgress(float percent) {
        if (progressEnabled && progressBar != null) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgressPercent(percent);
        }
    }

    private void announce(int state) {
        if (!getTTSEnable() || device == null) {
            return;
        }
        String name = TextUtils.isEmpty(device.deviceName) ? "" : device.deviceName;
        switch (state) {
            case STATE_SENDING:
                announceForAccessibility(getContext().getString(R.string.device_state_sending, name));
                break;
            case STATE_DONE:
                announceForAccessibility(getContext().getString(R.string.device_state_sent, name));
                break;
            default:
                break;
        }
    }

    /**
     * Clears the send state: progress back to 0 and no success mark.
     */
    protected void resetState() {
        if (progressBar != null) {
            progressBar.reset();
        }
        if (successIcon != null) {
            successIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a part that was hidden, fading it in.
     */
    protected void showView(View view) {
        if (view == null || view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Re-applies the current state's visibility to the parts.
     */
    protected void refreshViews() {
        if (progressEnabled && shownState != STATE_SENDING) {
            progressBar.setVisibility(View.GONE);
        }
        if (successIcon != null && shownState != STATE_DONE) {
            successIcon.setVisibility(View.GONE);
        }
        if (deviceIcon != null) {
            deviceIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back to the idle look: icon shown, no progress, no success mark.
     */
    protected void resetViews() {
        resetState();
        showView(deviceIcon);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress ring from 0.
     */
    protected void startProgress() {
        if (!progressEnabled) {
            return;
        }
        if (successIcon != null) {
            successIcon.setVisibility(View.GONE);
        }
        progressBar.setProgressPercent(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the icon for the device's kind (phone, pad, TV, PC ...).
     */
    protected void setDeviceIcon(DiscoveredDevice device) {
        int style;
        if (device.isOffline()) {
            style = 2;
        } else if (device.isPad()) {
            style = 5;
        } else if (device.isLaptop()) {
            style = 17;
        } else if (device.isPhone()) {
            style = 4;
        } else {
            style = 1;
        }
        setDeviceStyle(style);
    }

    /**
     * Applies an icon style: 0 clears the tile, 2 offline, 4 phone, 5 pad, 17 computer,
     * others the default device icon.
     */
    protected void setDeviceStyle(int style) {
        if (deviceIcon == null) {
            return;
        }
        switch (style) {
            case 0:
                deviceIcon.setImageDrawable(null);
                if (nameView != null) {
                    nameView.setText("");
                }
                break;
            case 2:
                deviceIcon.setImageResource(R.drawable.ic_device_offline);
                break;
            case 4:
                deviceIcon.setImageResource(R.drawable.ic_device_phone);
                break;
            case 5:
                deviceIcon.setImageResource(R.drawable.ic_device_pad);
                break;
            case 17:
                deviceIcon.setImageResource(R.drawable.ic_device_pc);
                break;
            default:
                deviceIcon.setImageResource(R.drawable.ic_device_default);
                break;
        }
    }

    /**
     * Tints the tile by type: -1 disabled (dimmed), 1 a device of the same account, other values
     * a device of another account.
     */
    protected void setDeviceType(int type) {
        setAlpha(type == -1 ? 0.3f : 1f);
        if (progressBar != null) {
            // The bar takes a colour resource.
            progressBar.setProgressColor(type == -1 ? R.color.progress_device_type_0
                    : (type == 1 ? R.color.progress_device_type_1 : R.color.progress_device_type_default));
        }
    }

    /**
     * Replaces the progress ring with the success mark.
     */
    protected void showSuccess() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (successIcon != null) {
            showView(successIcon);
        }
    }
}
