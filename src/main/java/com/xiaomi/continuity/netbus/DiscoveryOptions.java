/*
 * Groups the option types used by device discovery: the kind of data sent, the scan frequency, how
 * range is sensed, extension flag bits and the automatic scan period. DiscoveryDataType and
 * DiscoveryAutoScanPeriod carry explicit int codes through the Type interface and map to lowercase
 * names in both directions. DiscoveryFrequency and DiscoveryRangeStrategy are plain enums with no
 * code. DiscoveryExtFlag holds int bit flags that may be combined.
 */
package com.xiaomi.continuity.netbus;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备发现相关的参数类
 */
public class DiscoveryOptions {

    /**
     * 发现数据类型
     */
    public enum DiscoveryDataType implements Type {
        /**
         * 空类型
         */
        NONE(0),
        /**
         * 普通数据类型
         */
        NORMAL(1),
        /**
         * 命令数据
         */
        COMMAND(2);

        /**
         * Enum constants are created before static fields, so NONE, NORMAL and COMMAND already
         * exist when this map is filled.
         */
        private static final Map<DiscoveryDataType, String> mDataTypeDescMap = new HashMap<DiscoveryDataType, String>() {{
            put(NONE, "none");
            put(NORMAL, "normal");
            put(COMMAND, "command");
        }};

        private final int mType;

        /**
         * Looks up a constant by its explicit code by passing all constants and the code to
         * Type.getType.
         */
        public static DiscoveryDataType valueOf(int type) {
            return Type.getType(values(), type);
        }

        DiscoveryDataType(int type) {
            this.mType = type;
        }

        /**
         * Null or empty text gives NONE without a scan. Otherwise the input is lower-cased, so
         * "Command" returns COMMAND, and any name not in the map also gives NONE.
         */
        public static DiscoveryDataType fromString(String desc) {
            if (TextUtils.isEmpty(desc)) {
                return NONE;
            }

            String tmpDesc = desc.toLowerCase();
            for (Map.Entry<DiscoveryDataType, String> entry : mDataTypeDescMap.entrySet()) {
                if (tmpDesc.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
            return NONE;
        }

        /**
         * A null type reaches HashMap.get, which accepts a null key and returns null here, so the
         * result is "unknown".
         */
        public static String toString(DiscoveryDataType type) {
            String desc = mDataTypeDescMap.get(type);
            if (desc == null) {
                return "unknown";
            }
            return desc;
        }

        /**
         * Returns the code given in the constructor, from 0 to 2, which valueOf(int) matches
         * against.
         */
        @Override
        public int getType() {
            return mType;
        }
    }

    /**
     * Discovery调度频率
     */
    public enum DiscoveryFrequency {
        /**
         * 非规范值。
         */
        NONE,
        /**
         * BG频率扫描。
         */
        BACKGROUND,
        /**
         * Low频率扫描。
         */
        LOW,
        /**
         * Middle频率扫描。
         */
        MEDIUM,
        /**
         * High频率扫描。
         */
        HIGH,
    }

    /**
     * Discovery 过程中 距离感知方式
     */
    public enum DiscoveryRangeStrategy {
        /**
         * Unlike the coded enums in this class, this enum has no int code and no name map.
         */
        NONE,
        NOTIFICATION,
        PASSIVE
    }

    /**
     * Control flags for discovery capability.
     */
    public static class DiscoveryExtFlag
    {
        public static final int NONE = 0;
        /**
         * BLE filter setting. \b
         */
        public static final int BLE_FILTER = 0b10;

        /**
         * flag = true lets these values be OR'ed together. BLE_FILTER is bit 1, with value 2, and
         * bit 0 has no constant, so NONE (0) means no flags are set.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(
                value = {
                        NONE,
                        BLE_FILTER,
                },
                flag = true
        )
        public @interface DiscoveryExtFlagTypes{}
    }

    /**
     * 自动扫描周期
     */
    public enum DiscoveryAutoScanPeriod implements Type {
        /**
         *  关闭自动扫描
         */
        NONE(0),
        /**
         * 低速扫描
         */
        LOW(1),
        /**
         * 中速扫描
         */
        MEDIUM(2),
        /**
         * 高速扫描
         */
        HIGH(3);

        /**
         * Built the same way as the data-type map: it is filled after the four constants exist and
         * holds one lowercase name for each.
         */
        private static final Map<DiscoveryAutoScanPeriod, String> mDiscoveryAutoScanPeriodMap = new HashMap<DiscoveryAutoScanPeriod, String>() {{
            put(NONE, "none");
            put(LOW, "low");
            put(MEDIUM, "medium");
            put(HIGH, "high");
        }};

        public static DiscoveryAutoScanPeriod valueOf(int type) {
            return Type.getType(values(), type);
        }

        private final int mType;

        DiscoveryAutoScanPeriod(int type) {
            this.mType = type;
        }

        /**
         * As with DiscoveryDataType.fromString, null, empty or unknown text gives NONE, the value
         * that switches automatic scanning off. For example, "HIGH" lower-cases to "high" and
         * returns HIGH.
         */
        public static DiscoveryAutoScanPeriod fromString(String desc) {
            if (TextUtils.isEmpty(desc)) {
                return NONE;
            }

            String tmpDesc = desc.toLowerCase();
            for (Map.Entry<DiscoveryAutoScanPeriod, String> entry : mDiscoveryAutoScanPeriodMap.entrySet()) {
                if (tmpDesc.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
            return NONE;
        }

        /**
         * A null type or a constant missing from the map gives "unknown" rather than null.
         */
        public static String toString(DiscoveryAutoScanPeriod type) {
            String desc = mDiscoveryAutoScanPeriodMap.get(type);
            if (desc == null) {
                return "unknown";
            }
            return desc;
        }

        /**
         * Codes 0 to 3 follow declaration order, and valueOf(int) matches against them.
         */
        @Override
        public int getType() {
            return mType;
        }
    }
}
