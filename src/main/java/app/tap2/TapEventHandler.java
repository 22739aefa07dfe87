/*
 * Decides whether a discovery or NFC event about a device should start a connection. NFC reads
 * from onNfcEvent and the netbus discovery actions all pass through handleDiscEvent, which updates
 * a map of known devices keyed by device id, kept in insertion order. It returns true only when an
 * event is recorded as new and the interaction controller has no session running. Lost events and
 * a lost NFC medium remove entries; unknown actions change nothing and return false.
 */
package app.tap2;

import android.text.TextUtils;

import com.miui.mishare.connectivity.OneHopInteraction;
import com.xiaomi.continuity.netbus.DeviceInfo;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public class TapEventHandler {
    final Map discoveredDevices = new LinkedHashMap();
    private final OneHopInteraction taskController;

    public TapEventHandler(OneHopInteraction taskController) {
        this.taskController = taskController;
    }

    public boolean onNfcEvent(DeviceInfo deviceInfo) {
        // Null info or a device type not classed as hyper-connect is rejected here, before the
        // event is routed as an apple_nfc_read action.
        if (deviceInfo == null || !DeviceUtil.isHyperConnectDeviceType(deviceInfo.getDeviceType())) {
            MiShareLogger.warn("LaryTapEventHandler", "handleNfcEvent| invalid device info");
            return false;
        }
        return handleDiscEvent("apple_nfc_read", deviceInfo);
    }

    public boolean handleDiscEvent(String action, DeviceInfo deviceInfo) {
        String eventLog = null;
        // An empty action or a missing device id ends early with false and leaves the map
        // unchanged.
        if (TextUtils.isEmpty(action) || deviceInfo == null || TextUtils.isEmpty(deviceInfo.getDeviceId())) {
            MiShareLogger.warn("LaryTapEventHandler", "handleDiscEvent| invalid event param");
            return false;
        }
        String deviceId = deviceInfo.getDeviceId();
        boolean triggerConnect = false;
        // Looked up before the switch; only the changed action uses it, to tell a new NFC medium
        // from one already recorded.
        DeviceInfo device = (DeviceInfo) this.discoveredDevices.get(deviceId);
        switch (action) {
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_CHANGED":
                // The flag with value 8 is treated as the NFC medium, as the logs show; for
                // example, a mask of 9 has it (9 & 8 = 8) and a mask of 1 does not.
                if ((deviceInfo.getDiscoveryMediumTypes() & 8) != 0) {
                    if (device == null) {
                        eventLog = "handleDiscEvent| new nfc medium found";
                    } else {
                        MiShareLogger.info("LaryTapEventHandler", "handleDiscEvent| nfc medium already exist, ignore");
                    }
                } else if (this.discoveredDevices.containsKey(deviceId)) {
                    MiShareLogger.warn("LaryTapEventHandler", "handleDiscEvent| nfc medium lost");
                    this.discoveredDevices.remove(deviceId);
                }
                break;
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND":
                if ((deviceInfo.getDiscoveryMediumTypes() & 8) != 0) {
                    // Unlike the changed action, found overwrites an existing entry and triggers
                    // again even if the device is already known.
                    eventLog = "handleDiscEvent| new nfc device found";
                } else {
                    MiShareLogger.warn("LaryTapEventHandler", "handleDiscEvent| found device but no nfc param");
                }
                break;
            case "apple_nfc_read":
                if (DeviceUtil.isHyperConnectDeviceType(deviceInfo.getDeviceType())) {
                    eventLog = "handleNfcEvent| new apple nfc device found";
                } else {
                    MiShareLogger.warn("LaryTapEventHandler", "handleNfcEvent| invalid nfc read event, ignore");
                }
                break;
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_LOST":
                // Removes the entry only; eventLog stays null, so a lost event never triggers a
                // connect.
                this.discoveredDevices.remove(deviceId);
                break;
            default:
                break;
        }
        // only a newly found nfc device is recorded and counts as a valid event
        if (eventLog != null) {
            MiShareLogger.info("LaryTapEventHandler", eventLog);
            // The entry is stored even when the session check below then rejects the connect, so a
            // repeated changed event for this device is ignored afterwards.
            this.discoveredDevices.put(deviceId, deviceInfo);
            triggerConnect = true;
        }
        // An ongoing session on the controller vetoes any new connect, even for a freshly recorded
        // device.
        if (triggerConnect && this.taskController.hasSession()) {
            MiShareLogger.error("LaryTapEventHandler", "handleDiscEvent| last task ongoing, should ignore");
            triggerConnect = false;
        }
        MiShareLogger.info("LaryTapEventHandler", "handleDiscEvent| valid=" + triggerConnect + ", action=" + action);
        return triggerConnect;
    }
}
