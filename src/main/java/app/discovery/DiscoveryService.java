package app.discovery;

import android.content.Context;

import com.miui.mishare.app.view.DeviceView;

import app.device.DiscoveredDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Device list behind the share sheet (not an Android service): it keeps the discovered devices in
 * the order they were first found, one device view per device, and tells its listener when the
 * list changes. Devices are keyed by their address (the device id), so a repeated report updates
 * the entry and its view in place. Subclasses say which view a device gets; DeviceCacheService
 * puts a release delay in front of onDeviceFound. Calls are expected on the main thread.
 */
public abstract class DiscoveryService {
    private final LinkedHashMap<String, DiscoveredDevice> devices = new LinkedHashMap<>();
    private final LinkedHashMap<String, DeviceView> views = new LinkedHashMap<>();
    private boolean discovering;
    private OnDeviceListChangedListener listener;

    /**
     * Makes the view that shows one device.
     */
    protected abstract DeviceView createDeviceView(Context context);

    /**
     * Adds the device, or replaces the entry with the same address, and shows its state in the
     * device's view (made on first sight with the given context).
     */
    public void onDeviceFound(DiscoveredDevice device, Context context) {
        if (device == null || device.address == null) {
            return;
        }
        devices.put(device.address, device);
        DeviceView view = views.get(device.address);
        if (view == null && context != null) {
            view = createDeviceView(context);
            views.put(device.address, view);
        }
        if (view != null) {
            view.setDeviceStatus(device);
        }
        notifyChanged();
    }

    /**
     * Drops the device and its view. An unknown id changes nothing.
     */
    public void onDeviceLost(String deviceId) {
        if (deviceId == null) {
            return;
        }
        views.remove(deviceId);
        if (devices.remove(deviceId) != null) {
            notifyChanged();
        }
    }

    /**
     * Empties the list and ends the discovering state.
     */
    public void reset() {
        boolean hadDevices = !devices.isEmpty();
        devices.clear();
        views.clear();
        discovering = false;
        if (hadDevices) {
            notifyChanged();
        }
    }

    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    /**
     * A copy of the list, in first-found order.
     */
    public List<DiscoveredDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public DiscoveredDevice getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public DeviceView getDeviceView(String deviceId) {
        return views.get(deviceId);
    }

    public void setOnDeviceListChangedListener(OnDeviceListChangedListener listener) {
        this.listener = listener;
    }

    private void notifyChanged() {
        OnDeviceListChangedListener current = listener;
        if (current != null) {
            current.onDeviceListChanged();
        }
    }

    public interface OnDeviceListChangedListener {
        void onDeviceListChanged();
    }
}
