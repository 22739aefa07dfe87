/*
 * Different-account strategy that LyraShare uses when Lyra scanning is not supported. Every
 * ShareStrategy and DiscoveryListener method declared here has an empty body, so control calls
 * from LyraShare and discovery callbacks have no effect. The only work is the constructor passing
 * the context and device callback to ShareStrategy.
 */
package app.lyra;

import android.content.Context;

import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DevicePositionInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;
import com.xiaomi.continuity.netbus.DiscoveryListener;

class NoopLyraDiscovery extends ShareStrategy implements DiscoveryListener {
    public NoopLyraDiscovery(Context context, DeviceListener deviceCallback) {
        // Only forwards to ShareStrategy; no listener is registered anywhere in this class.
        super(context, deviceCallback);
    }

    @Override
    public void onDevicePositionChanged(String groupId, String deviceId, DevicePositionInfo devicePositionInfo) {
    }

    @Override
    public void onDeviceFound(String s, DeviceInfo deviceInfo) {
    }

    @Override
    public void onDeviceLost(String s, DeviceInfo deviceInfo) {
    }

    @Override
    public void onDeviceInfoChanged(String s, int changeMask, DeviceInfo deviceInfo) {
    }

    @Override
    public void onReceiveData(String groupId, String deviceId, DiscoveryData discoveryData) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setState(int connectionState) {
    }

    @Override
    public void setMode(int frequency) {
    }
}
