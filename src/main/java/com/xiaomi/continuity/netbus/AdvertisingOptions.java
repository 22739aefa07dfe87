/*
 * Holds the option types for advertising: a data type enum backed by an int with string
 * conversion, two plain enums for frequency and transmit power, and bit flags held as int
 * constants.
 */
package com.xiaomi.continuity.netbus;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class AdvertisingOptions {

    public static enum AdvertisingDataType implements Type {
        NONE(0),
        NORMAL(1),
        COMMAND(2);

        /**
         * Maps a raw integer to a constant through the shared Type helper, which works with each
         * constant's mType as returned by getType.
         */
        public static AdvertisingDataType valueOf(int type) {
            return Type.getType(values(), type);
        }

        /**
         * Single table behind both fromString and toString, so a new constant needs an entry here
         * or it reads back as NONE and prints as unknown.
         */
        private static final Map<AdvertisingDataType, String> mDataTypeDescMap = new HashMap<AdvertisingDataType, String>() {
            {
                put(NONE, "none");
                put(NORMAL, "normal");
                put(COMMAND, "command");
            }
        };

        /**
         * Matching ignores case by lowering the input first, e.g. "Command" becomes "command" and
         * yields COMMAND; null, empty or unmatched text all give NONE.
         */
        public static AdvertisingDataType fromString(String desc) {
            if (TextUtils.isEmpty(desc)) {
                return NONE;
            }

            String lowerCaseDesc = desc.toLowerCase();
            for (Map.Entry<AdvertisingDataType, String> entry : mDataTypeDescMap.entrySet()) {
                if (lowerCaseDesc.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }

            return NONE;
        }

        /**
         * A null argument finds no entry in the HashMap and yields "unknown", as would any
         * constant missing from the table.
         */
        public static String toString(AdvertisingDataType type) {
            String desc = mDataTypeDescMap.get(type);
            if (desc == null) {
                desc = "unknown";
            }

            return desc;
        }

        private final int mType;

        AdvertisingDataType(int type) {
            this.mType = type;
        }

        @Override
        public int getType() {
            return mType;
        }
    }

    public static enum AdvertisingFrequency {
        NONE,
        LOW,
        MEDIUM,
        MEDIUM_HIGH,
        HIGH,
        Super,
    }

    public static enum AdvertisingTxPower {
        NONE,
        ULTRA_LOW,
        LOW,
        MEDIUM,
        HIGH,
    }

    /**
     * Each flag is a separate bit, so several combine into one int, e.g. NFC_RCV | NFC_SEND = 0b11
     * = 3, and a single flag is tested with a bitwise AND.
     */
    public static class AdvertisingExtFlag {

        @Retention(RetentionPolicy.SOURCE)
        public @interface AdvertisingExtFlagTypes {
        }

        public static final int NONE = 0;

        public static final int NFC_RCV = 0b1;

        public static final int NFC_SEND = 0b10;

        public static final int NFC_APPLE = 0b100;

        public static final int NFC_MI = 0b1000;

        public static final int BLE_FILTER = 0b10000;

        public static final int WIFI_AWARE_SAME_ACCOUNT_TRIGGER = 0b100000;
    }
}
