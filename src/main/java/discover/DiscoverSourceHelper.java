/*
 * Merges reports of one device that arrive from different discover sources. For each device key it
 * keeps a TreeSet of SourcedDevice ordered by device id and then by source, and treats the first
 * element as the primary device shown to callers. A Lyra report is keyed by its own id and records
 * an alias from its union id, so a non-Lyra report whose device id is that union id is filed under
 * the Lyra key. The listener hears when merging or re-keying retires a shown device, and when
 * removing a source exposes the next one. The sets are changed in place; DeviceListManager calls
 * in under its lock.
 */
package discover;

import android.text.TextUtils;

import com.miui.mishare.DiscoverSource;
import com.miui.mishare.RemoteDevice;

import app.lyra.LyraManager;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DiscoverSourceHelper {
    /**
     * Union device id to Lyra device id. Lyra reports add entries here, and removing that Lyra
     * report takes its entry out again.
     */
    private final Map deviceIdAliases = new ConcurrentHashMap<>();

    /**
     * Device key to the TreeSet of SourcedDevice entries for that device; a key is removed when
     * its set becomes empty.
     */
    private final Map devicesById = new ConcurrentHashMap<>();
    private final DiscoverSourceListener listener;

    public interface DiscoverSourceListener {
        void onRestoreDevice(RemoteDevice device);

        void onRemoveDevice(RemoteDevice device);
    }
    
    private void addDiscoverSource(RemoteDevice device) {
        String deviceKey = getDeviceKey(device);
        TreeSet<SourcedDevice> devices = (TreeSet<SourcedDevice>) this.devicesById.get(deviceKey);
        if (devices == null) {
            devices = new TreeSet();
        }
        DiscoverSource discoverSource = DeviceUtil.getDiscoverSource(device);
        SourcedDevice sourcedDevice = new SourcedDevice(device, discoverSource);
        MiShareLogger.debug("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(device, "addDiscoverSource: " + discoverSource));
        // TreeSet.add keeps an existing element that compares equal, so the matching entry is
        // dropped first and the new device object takes its place.
        devices.removeIf(d -> isSameSource(sourcedDevice, d));
        devices.add(sourcedDevice);
        this.devicesById.put(deviceKey, devices);
    }

    private static boolean isSameSource(SourcedDevice device, SourcedDevice other) {
        return other.equals(device);
    }

    private static void addPrimaryToList(ArrayList<RemoteDevice> list, String key, TreeSet<SourcedDevice> devices) {
        if (devices != null && !devices.isEmpty()) {
            list.add(devices.first().getDevice());
        }
    }


    private RemoteDevice getPrimaryDevice(RemoteDevice remoteDevice) {
        String deviceKey = getDeviceKey(remoteDevice);
        TreeSet<SourcedDevice> deviceSet = (TreeSet<SourcedDevice>) this.devicesById.get(deviceKey);
        // With no set for the key, the device itself counts as primary, so a first report is its
        // own latest source.
        return (deviceSet == null || deviceSet.isEmpty()) ? remoteDevice : deviceSet.first().getDevice();
    }

    private String getDeviceKey(RemoteDevice remoteDevice) {
        String deviceId = remoteDevice.getDeviceId();
        // Non-Lyra devices go through the alias map. Example: after a Lyra report with id L1 and
        // union id U1, a non-Lyra report with id U1 is keyed L1 and joins the same set.
        if (!DeviceUtil.isLyraConnection(remoteDevice)) {
            String alias = (String) this.deviceIdAliases.get(deviceId);
            return TextUtils.isEmpty(alias) ? deviceId : alias;
        }
        return deviceId;
    }


    private boolean isStrictlyLatestSource(RemoteDevice remoteDevice, RemoteDevice otherDevice) {
        // Strict form of isLatestSource, used after a removal: it holds only when the removed
        // report's source sorted ahead of the new primary's.
        return remoteDevice.equals(otherDevice) && DeviceUtil.getDiscoverSource(remoteDevice).compareTo(DeviceUtil.getDiscoverSource(otherDevice)) < 0;
    }

    private void removeDeviceAlias(RemoteDevice remoteDevice) {
        if (!DeviceUtil.isLyraConnection(remoteDevice)) {
            return;
        }
        String unionDeviceId = DeviceUtil.getUnionDeviceId(remoteDevice);
        String deviceId = remoteDevice.getDeviceId();
        if (TextUtils.isEmpty(unionDeviceId) || TextUtils.isEmpty(deviceId)) {
            return;
        }
        this.deviceIdAliases.remove(unionDeviceId);
    }

    private void removeDiscoverSource(RemoteDevice remoteDevice) {
        String deviceKey = getDeviceKey(remoteDevice);
        TreeSet<SourcedDevice> deviceSet = (TreeSet<SourcedDevice>) this.devicesById.get(deviceKey);
        if (deviceSet != null && !deviceSet.isEmpty()) {
            DiscoverSource discoverSource = DeviceUtil.getDiscoverSource(remoteDevice);
            MiShareLogger.debug("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, "removeFromIdDeviceMap: " + discoverSource));
            // TreeSet.remove matches by compareTo, so any entry with the same device id and source
            // is removed.
            deviceSet.remove(new SourcedDevice(remoteDevice, discoverSource));
            if (deviceSet.isEmpty()) {
                this.devicesById.remove(deviceKey);
            } else {
                this.devicesById.put(deviceKey, deviceSet);
            }
        }
    }

    private boolean isLatestSource(RemoteDevice remoteDevice) {
        RemoteDevice primaryDevice = getPrimaryDevice(remoteDevice);
        // True when the report equals the current primary and its source sorts no later than the
        // primary's.
        return remoteDevice.equals(primaryDevice) && DeviceUtil.getDiscoverSource(remoteDevice).compareTo(DeviceUtil.getDiscoverSource(primaryDevice)) <= 0;
    }

    protected RemoteDevice addDevice(RemoteDevice remoteDevice) {
        MiShareLogger.warn("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, " add device"));
        boolean isLyra = DeviceUtil.isLyraConnection(remoteDevice);
        // Checked before the report is stored, so a report whose source sorts behind an existing
        // primary returns null even though it is still added to the set.
        boolean onlyAllowLyra = isLatestSource(remoteDevice);
        
        if (isLyra) {
            addDiscoverSource(remoteDevice);
            addDeviceAlias(remoteDevice);
        } else {
            boolean supportLyraScan = remoteDevice.getExtras().getBoolean("key_support_lyra_scan");
            boolean isLyraSupported = LyraManager.isSupportLyraScan();
            // When both this device and the remote side support Lyra scanning, a non-Lyra report
            // is neither stored nor shown, leaving the device to its Lyra report.
            if (isLyraSupported && supportLyraScan) {
                MiShareLogger.warn("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, "remoteSupportLyraScan, but is not from Lyra"));
                onlyAllowLyra = false;
            } else {
                addDiscoverSource(remoteDevice);
            }
        }
        if (onlyAllowLyra) {
            // The primary after insertion, which may differ from the argument when another entry
            // sorts first.
            return getPrimaryDevice(remoteDevice);
        }
        return null;
    }

    // Maps the union device id to the Lyra device id and moves devices already stored under the union id.
    private void addDeviceAlias(RemoteDevice remoteDevice) {
        if (!DeviceUtil.isLyraConnection(remoteDevice)) {
            return;
        }
        String unionDeviceId = DeviceUtil.getUnionDeviceId(remoteDevice);
        String deviceId = remoteDevice.getDeviceId();
        if (TextUtils.isEmpty(unionDeviceId) || TextUtils.isEmpty(deviceId)) {
            return;
        }
        this.deviceIdAliases.put(unionDeviceId, deviceId);
        // Entries filed under the union id before the alias existed are no longer reached by
        // getDeviceKey. Their primary is moved to the Lyra key, the old set is dropped, and the
        // listener reports that device lost.
        TreeSet<SourcedDevice> deviceSet = (TreeSet<SourcedDevice>) this.devicesById.get(unionDeviceId);
        if (deviceSet != null && !deviceSet.isEmpty()) {
            RemoteDevice primaryDevice = deviceSet.first().getDevice();
            addDiscoverSource(primaryDevice);
            this.devicesById.remove(unionDeviceId);
            this.listener.onRemoveDevice(primaryDevice);
        }
    }

    public DiscoverSourceHelper(DiscoverSourceListener discoverSourceListener) {
        this.listener = discoverSourceListener;
    }

    /**
     * Drops aliases too, so later reports start with no merging.
     */
    protected void clearAll() {
        this.devicesById.clear();
        this.deviceIdAliases.clear();
    }

    protected ArrayList<RemoteDevice> getAllDevices() {
        ArrayList<RemoteDevice> arrayList = new ArrayList<>();
        // One primary device per key, collected into a new list, so callers such as
        // removeAllDevices can remove devices while iterating.
        this.devicesById.forEach((BiConsumer<? super String, ? super TreeSet>) (key, devices) -> addPrimaryToList(arrayList, key, (TreeSet<SourcedDevice>) devices));
        return arrayList;
    }

    /**
     * True when no source remains under the device's key; each remaining source is logged
     * otherwise.
     */
    protected boolean isIdDeviceEmpty(RemoteDevice remoteDevice) {
        boolean empty;
        String deviceKey = getDeviceKey(remoteDevice);
        TreeSet deviceSet = (TreeSet) this.devicesById.get(deviceKey);
        if (deviceSet == null || deviceSet.isEmpty()) {
            empty = true;
        } else {
            empty = false;
        }
        if (!empty) {
            Iterator it = deviceSet.iterator();
            while (it.hasNext()) {
                RemoteDevice device = ((SourcedDevice) it.next()).getDevice();
                MiShareLogger.debug("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, "isIdDeviceEmpty： " + DeviceUtil.getDiscoverSource(device)));
            }
        } else {
            MiShareLogger.debug("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, "isIdDeviceEmpty canbe remove"));
        }
        return empty;
    }

    protected boolean removeDevice(RemoteDevice remoteDevice) {
        MiShareLogger.warn("LyraDiscoverSourceHelper", DeviceUtil.buildDeviceDebugInfo(remoteDevice, " remove device"));
        removeDiscoverSource(remoteDevice);
        // Taken right after the removal and before any re-keying below, and returned unchanged.
        boolean result = isIdDeviceEmpty(remoteDevice);
        if (!result) {
            RemoteDevice primaryDevice = getPrimaryDevice(remoteDevice);
            // If the removed report was Lyra and the remaining primary is not, the Lyra-keyed set
            // is dropped, the listener reports the removed device lost, and the primary is
            // re-filed alone under its own id.
            if (DeviceUtil.isLyraConnection(remoteDevice) && !DeviceUtil.isLyraConnection(primaryDevice)) {
                this.devicesById.remove(remoteDevice.getDeviceId());
                this.listener.onRemoveDevice(remoteDevice);
                TreeSet treeSet = new TreeSet();
                treeSet.add(new SourcedDevice(primaryDevice, DeviceUtil.getDiscoverSource(primaryDevice)));
                this.devicesById.put(primaryDevice.getDeviceId(), treeSet);
            }
            // When the removed report sorted ahead of the remaining primary, the primary is
            // announced again through onRestoreDevice.
            if (isStrictlyLatestSource(remoteDevice, primaryDevice)) {
                this.listener.onRestoreDevice(primaryDevice);
            }
        }
        // A removed Lyra report drops its union-id alias, so later non-Lyra reports with that id
        // are keyed by their own id, where the primary was re-filed above.
        removeDeviceAlias(remoteDevice);

        return (result);
    }

}
