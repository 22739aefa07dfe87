/*
 * Client-side channel connection that opens a channel to a remote device through the channel
 * manager and forwards each confirm request with a false flag. connect hands the device to
 * createBasicConnection. That method resolves the app package for the device and asks the channel
 * manager to create the channel with fixed options and the inherited listener. It then reports
 * connecting.
 */
package app.connection;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.constant.ConnectMediumType;

import app.channel.dispatch.ChannelCreateListener;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import nfc.task.ShareTask;

class LyraBasicConnection extends ChannelConnection {
    public LyraBasicConnection(ShareTask shareTask, String packageName) {
        super(shareTask, packageName);
    }

    private void createBasicConnection(RemoteDevice device) {
        MiShareLogger.debug("LyraBasicConnection", "createBasicConnection");
        String appPackageName = DeviceUtil.getAppPackageName(device);
        // The inherited listener is cast to ChannelCreateListener, so it must implement that type
        // or this call throws ClassCastException.
        getChannelManager().createChannelByDevice(
                appPackageName, device.getDeviceId(),
                buildChannelOptions(),
                (ChannelCreateListener) getListener());
        notifyConnecting(device);
    }




    private ClientChannelOptionsV2 buildChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(ConnectMediumType.NONE);
        options.setTrustLevel(48);
        options.setTimeout(15000);
        return options;
    }

    @Override
    public void onConfirm(ConfirmInfoV2 info) {
        notifyConfirm(false, info);
    }

    @Override
    public void connect(RemoteDevice device) {
        createBasicConnection(device);
    }
}
