/*
 * Holds one device's name with the time it was last set, and judges its age against the
 * DeviceDbSchema thresholds.
 */
package app.devicename;

public class DeviceModel {

    /**
     * 设备 id
     */
    public final String deviceId;

    /**
     * 设备名
     */
    public String name;

    /**
     * 设备信息更新时间
     */
    public long updateTime;

    public DeviceModel(String deviceId, String name) {
        this(deviceId, name, System.currentTimeMillis());
    }

    public DeviceModel(String deviceId, String name, long updateTime) {
        this.deviceId = deviceId;
        this.name = name;
        this.updateTime = updateTime;
    }

    /**
     * True when older than 90 days before DeviceDbSchema's start time; needsUpdate uses one day
     * before that start instead.
     */
    public boolean isExpired() {
        return updateTime < DeviceDbSchema.getExpiryThreshold();
    }

    public boolean needsUpdate() {
        return updateTime < DeviceDbSchema.getUpdateThreshold();
    }

    public void updateName(String name) {
        // Changing the name always refreshes updateTime, which makes needsUpdate false.
        this.name = name;
        this.updateTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "DeviceModel{" +
                ", deviceId='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
