/*
 * DeviceCacheService subclass whose createDeviceView hook builds a MiShareDeviceView for each
 * context it is given.
 */
package com.miui.mishare.view;

import android.content.Context;

import app.devicecache.DeviceCacheService;

import com.miui.mishare.app.view.DeviceView;

public class MiShareDeviceViewFactory extends DeviceCacheService {
    public MiShareDeviceViewFactory(Context context) {
        super(context);
    }

    @Override
    protected DeviceView createDeviceView(Context context) {
        return new MiShareDeviceView(context);
    }
}
