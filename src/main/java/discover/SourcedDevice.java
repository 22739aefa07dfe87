/*
 * Pairs a remote device with the discover source that reported it, for storage in the TreeSets of
 * DiscoverSourceHelper. Ordering looks only at the device id and then the source. equals and
 * hashCode compare the whole device and the source, so TreeSet lookups and removeIf can match
 * different entries.
 */
package discover;

import com.miui.mishare.DiscoverSource;
import com.miui.mishare.RemoteDevice;

import java.util.Objects;

public class SourcedDevice implements Comparable {
    private final RemoteDevice device;
    private final DiscoverSource source;

    public SourcedDevice(RemoteDevice remoteDevice, DiscoverSource discoverSource) {
        this.device = remoteDevice;
        this.source = discoverSource;
    }

    @Override
    public int compareTo(Object other) {
        return compareDevice((SourcedDevice) other);
    }

    public int compareDevice(SourcedDevice sourcedDevice) {
        // Example: ids A and B order A first whatever their sources; only equal ids fall back to
        // comparing the sources.
        int compareResult = device.getDeviceId().compareTo(sourcedDevice.device.getDeviceId());
        if (compareResult != 0) {
            return compareResult;
        }
        return source.compareTo(sourcedDevice.source);
    }

    public RemoteDevice getDevice() {
        return device;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SourcedDevice sourcedDevice = (SourcedDevice) other;
        return Objects.equals(device, sourcedDevice.device) && Objects.equals(source, sourcedDevice.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, source);
    }
}
