/*
 * Parcelable value object for a service: its name, its package name and an opaque byte payload.
 * The object is written to a Parcel as name, package, data in that order, and the Parcel
 * constructor reads back in the same order. equals and hashCode treat null and empty payloads as
 * equal. The copy constructor duplicates the payload array, while the getter and setter share the
 * caller's array.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * 服务信息
 */
public class BusinessServiceInfo implements Parcelable {
    private String serviceName;

    private String packageName;

    private byte[] serviceData;

    public static final Creator<BusinessServiceInfo> CREATOR = new Creator<BusinessServiceInfo>() {
        @Override
        public BusinessServiceInfo createFromParcel(Parcel in) {
            return new BusinessServiceInfo(in);
        }

        @Override
        public BusinessServiceInfo[] newArray(int size) {
            return new BusinessServiceInfo[size];
        }
    };

    /**
     * The reads must mirror writeToParcel's order; a null array written there comes back as null
     * here.
     */
    public BusinessServiceInfo(Parcel in) {
        serviceName = in.readString();
        packageName = in.readString();
        serviceData = in.createByteArray();
    }

    /**
     * 深拷贝，构造对象
     *
     * @param info 拷贝对象
     */
    public BusinessServiceInfo(BusinessServiceInfo info) {
        this.packageName = info.packageName;
        this.serviceName = info.getServiceName();
        // A null or empty source payload becomes a fresh empty array, so a copy never holds null
        // data.
        if (info.serviceData == null || info.serviceData.length == 0) {
            this.serviceData = new byte[0];
        } else {
            // The copy owns its own array, so changes to the source bytes do not show up in the
            // copy.
            this.serviceData = Arrays.copyOf(info.serviceData, info.serviceData.length);
        }
    }

    public BusinessServiceInfo() {}

    private static boolean equalsArray(byte[] arr1, byte[] arr2) {
        if (arr1 == arr2) {
            return true;
        }
        // 处理空数组情况,等价比较为true
        if ((arr1 == null || arr1.length == 0) && (arr2 == null || arr2.length == 0)) return true;
        return Arrays.equals(arr1, arr2);
    }

    /**
     * 获取打包题序信息
     *
     * @return 描述的特殊对象类型的bitmap
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 描述是否与其他对象相等
     *
     * @param o 其他对象
     * @return 相等返回true；不相等返回false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessServiceInfo that = (BusinessServiceInfo) o;
        return Objects.equals(serviceName, that.serviceName)
                && Objects.equals(packageName, that.packageName)
                && equalsArray(serviceData, that.serviceData);
    }

    /**
     * 获取包名
     *
     * @return 包名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 获取服务自定义信息
     *
     * @return 服务自定义信息
     */
    public byte[] getServiceData() {
        // Returns the internal array itself; writes to it change this object.
        return serviceData;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * 描述对象的hash值
     *
     * @return hash值
     */
    @Override
    public int hashCode() {
        int result;
        result = Objects.hash(serviceName, packageName);
        // null与空数组按相等处理，hash值需一致
        result = 31 * result + Arrays.hashCode(serviceData == null ? new byte[0] : serviceData);
        return result;
    }

    /**
     * 设置包名
     *
     * @param packageName 包名
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 设置服务自定义信息
     *
     * @param serviceData 服务自定义信息
     */
    public void setServiceData(byte[] serviceData) {
        // Stores the reference without copying; later changes to the caller's array affect this
        // object.
        this.serviceData = serviceData;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 获取字符串格式的对象
     *
     * @return 字符串格式的对象
     */
    @Override
    public String toString() {
        return "BusinessServiceInfo{" +
                "serviceName='" + serviceName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", serviceData=" + Arrays.toString(serviceData) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: name, package, data.
        dest.writeString(serviceName);
        dest.writeString(packageName);
        dest.writeByteArray(serviceData);
    }
}
