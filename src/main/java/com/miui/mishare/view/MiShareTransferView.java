/*
 * A MiShareView variant that sends held ClipData to a device picked from the list. setClipData
 * stores the content; when the base view reports a selection, onDeviceSelected sets the inherited
 * sendState and handleDevice either shows an offline toast or calls sendToDevice. sendToDevice
 * packs the clip into a MiShareTask, passes it to taskSender, then updates the device's state and
 * refreshes the list.
 */
package com.miui.mishare.view;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.Toast;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.app.view.MiShareView;
import com.miui.mishare.connectivity.R;

import app.device.DiscoveredDevice;
import app.devicecache.DeviceCacheService;
import app.util2.MiShareLogger;

public class MiShareTransferView extends MiShareView {
    private ClipData clipData;

    public MiShareTransferView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void handleDevice(DiscoveredDevice discoveredDevice) {
        if (discoveredDevice == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
        } else {
            sendToDevice(discoveredDevice);
        }
    }

    private void sendToDevice(DiscoveredDevice discoveredDevice) {
        if (discoveredDevice == null) {
            MiShareLogger.warn("MiShareTransferView", "sendToDevice device is null");
            return;
        }
        // With no clip or zero items no task is sent, and the device state is set to 1 instead of
        // sendState before the refresh.
        if (this.clipData == null || this.clipData.getItemCount() == 0) {
            MiShareLogger.warn("MiShareTransferView", "sendToDevice clipData is null or empty");
            discoveredDevice.state = 1;
            deviceListController.refresh();
            return;
        }
        MiShareTask miShareTask = new MiShareTask();
        miShareTask.device = discoveredDevice.device;
        miShareTask.clipData = this.clipData;
        miShareTask.taskId = discoveredDevice.taskId;
        // count is the clip's item count, so a clip of 3 items gives count 3.
        miShareTask.count = this.clipData.getItemCount();
        taskSender.sendTask(miShareTask, false);
        // Uses the sendState that onDeviceSelected set just before, 5 on that path.
        discoveredDevice.state = sendState;
        deviceListController.refresh();
    }

    @Override // com.miui.mishare.app.view.MiShareView
    protected int getLayoutId() {
        return R.layout.view_mishare_transfer;
    }

    @Override // com.miui.mishare.app.view.MiShareView
    protected DeviceCacheService getMiShareDeviceAdapter() {
        return new MiShareDeviceViewFactory(getContext());
    }

    @Override // com.miui.mishare.app.view.MiShareView
    protected void init(Context context) {
        // Set before super.init so the base class reads false during its own initialisation.
        enabledOnInit = false;
        super.init(context);
    }

    /**
     * Empty override: configuration changes do nothing in this view.
     */
    @Override // com.miui.mishare.app.view.MiShareView
    protected void onConfigurationChanged(Configuration configuration) {
    }

    @Override // com.miui.mishare.app.view.MiShareView
    protected void onDeviceSelected(DiscoveredDevice discoveredDevice) {
        if (discoveredDevice == null) {
            MiShareLogger.warn("MiShareTransferView", "send device is null");
            return;
        }
        sendState = 5;
        handleDevice(discoveredDevice);
    }

    @Override // com.miui.mishare.app.view.MiShareView
    protected boolean isTransferView() {
        return true;
    }

    public void setClipData(ClipData clipData) {
        this.clipData = clipData;
    }
}
