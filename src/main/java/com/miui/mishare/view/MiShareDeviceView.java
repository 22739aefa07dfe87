/*
 * Device view that supplies its own layout resource and enables TTS only when it has a context and
 * FocusNotificationHelper.isNewNotificationUi reports true for it.
 */
package com.miui.mishare.view;

import android.content.Context;

import com.miui.mishare.app.view.DeviceView;
import com.miui.mishare.connectivity.R;

import app.util2.FocusNotificationHelper;

public class MiShareDeviceView extends DeviceView {
    public MiShareDeviceView(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_mishare_device_view;
    }

    @Override
    protected boolean getTTSEnable() {
        Context context = getContext();
        return context != null && FocusNotificationHelper.isNewNotificationUi(context);
    }
}
