/*
 * Resolves a remote device to a connection, opening a channel only as a last resort. A device that
 * already has an id is reported as connecting and then connected straight away. Otherwise the
 * DeviceManager device list is searched for an entry whose Bluetooth address property equals the
 * btMac extra. A match is reported the same way, using a RemoteDevice rebuilt to carry the found
 * id. With no match, or a null or empty list, a Bluetooth channel is requested from the service's
 * dispatcher and only onConnecting is reported. connect runs this lookup on a fresh single-thread
 * executor, keeping the blocking wait off the caller's thread.
 */
package app.connection;

import android.os.Bundle;
import android.text.TextUtils;

import app.channel.dispatch.ChannelCreateListener;
import app.channel.dispatch.ChannelDispatcher;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.constant.ConnectMediumType;
import com.xiaomi.continuity.netbus.BtLinkAddress;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.MediumType;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nfc.task.ShareTask;

class LyraConnection extends ChannelConnection {
    public LyraConnection(ShareTask shareTask, String serviceName) {
        super(shareTask, serviceName);
    }

    private void connectViaBluetooth(Bundle bundle) {
        boolean isPc = bundle.getBoolean("is_pc", false);
        // Targets pcmanager when is_pc is set, otherwise the dispatcher's package name. The
        // listener is cast to ChannelCreateListener, so a listener of another type throws
        // ClassCastException here.
        getChannelManager().createChannelByAddress(isPc ? "pcmanager" : ChannelDispatcher.packageName, createBtAddress(bundle),
                createChannelOptions(ConnectMediumType.BLUETOOTH), (ChannelCreateListener) getListener());
        // onConnecting receives null because this path has no RemoteDevice to pass.
        onConnecting(null);
    }

    private ClientChannelOptionsV2 createChannelOptions(int mediumType) {
        MiShareLogger.debug("LyraConnection", "createBleConnection ");
        ClientChannelOptionsV2 clientChannelOptionsV2 = new ClientChannelOptionsV2();
        // The medium type must match the one set on the address in createBtAddress.
        clientChannelOptionsV2.setConnectMediumType(mediumType);
        // Trust level 48 and a 15000 ms timeout apply to every channel made here.
        clientChannelOptionsV2.setTrustLevel(48);
        clientChannelOptionsV2.setTimeout(15000);
        return clientChannelOptionsV2;
    }

    private LinkAddress createBtAddress(Bundle bundle) {
        return new BtLinkAddress.Builder().setMediumType(MediumType.BLUETOOTH).setBt(new BtLinkAddress.Bt(bundle.getString("btMac"))).build();
    }

    private void doConnect(RemoteDevice remoteDevice) {
        String deviceId = remoteDevice.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            MiShareLogger.debug("LyraConnection", "doConnect: deviceId = " + deviceId);
            onConnecting(remoteDevice);
            onConnected(null, remoteDevice);
            return;
        }
        Bundle extras = remoteDevice.getExtras();
        MiShareLogger.debug("LyraConnection", "getAllDeviceList start");
        // Waits on the device list with await(100L). A null or empty result falls through to the
        // Bluetooth path.
        List list = (List) DeviceManager.getInstance(getAppContext()).getAllDeviceList().await(100L).getData();
        if (list == null || list.isEmpty()) {
            MiShareLogger.debug("LyraConnection", "getAllDeviceList end deviceCount: 0");
        } else {
            MiShareLogger.debug("LyraConnection", "getAllDeviceList end deviceCount: " + list.size());
            String string = extras.getString("btMac");
            Iterator it = list.iterator();
            // Look for a nearby device whose Bluetooth address matches the requested one
            boolean found = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                DeviceInfo deviceInfo = (DeviceInfo) it.next();
                // Compares btMac with each device's PropBtAddr property and stops at the first
                // match.
                if (string.equals(NetworkingManager.getInstance(getAppContext()).getStringProperty(
                        deviceInfo.getDeviceId(), PropertyType.PropBtAddr.toInteger()))) {
                    deviceId = deviceInfo.getDeviceId();
                    MiShareLogger.debug("LyraConnection", "find nearby device " + deviceId);
                    found = true;
                    break;
                }
            }
            if (found) {
                // The earlier check means the id was empty on entry, so the device is rebuilt with
                // its original extras plus the found id.
                if (TextUtils.isEmpty(remoteDevice.getDeviceId())) {
                    remoteDevice = new RemoteDevice.Builder().putExtras(remoteDevice.getExtras()).setDeviceId(deviceId).build();
                }
                MiShareLogger.debug("LyraConnection", "device is pc: " + DeviceUtil.isPcManagerDevice(remoteDevice));
                onConnecting(remoteDevice);
                onConnected(null, remoteDevice);
                return;
            }
        }
        MiShareLogger.debug("LyraConnection", "unable to find nearby device , fallback bt connect");
        connectViaBluetooth(extras);
    }

    @Override
    public void onConfirm(ConfirmInfoV2 confirmInfoV2) {
        // Confirmations on this connection are always passed on as non-advance.
        handleConfirm(false, confirmInfoV2);
    }

    @Override
    public void connect(RemoteDevice remoteDevice) {
        // A new executor per call; shutdown still lets the submitted task finish, then the thread
        // ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> doConnect(remoteDevice));
        executor.shutdown();
    }
}
