/*
 * Holds one trusted device's id, name, type code and two bit masks, one for transport media and
 * one for trust relations, and carries them across process boundaries as a Parcelable. The type
 * code can pack a group number in its top byte over a sub-type in its low bits, and
 * getDeviceGroupType pulls the group back out. The has* methods test the medium and trust masks.
 * The Parcel constructor, reached through CREATOR, reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import android.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class TrustedDeviceInfo implements Parcelable {

    @IntDef(prefix = { "MEDIUM_TYPES_" }, value = {
            MEDIUM_TYPES_WLAN,
            MEDIUM_TYPES_P2P,
            MEDIUM_TYPES_BLE,
            MEDIUM_TYPES_RESTRICTED_WLAN,
            MEDIUM_TYPES_REMOTE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediumTypeFlags {}

    /**
     * Each medium is one distinct bit, so masks combine with OR: WLAN is 128, P2P is 32, BLE is 2,
     * RESTRICTED_WLAN is 65536 and REMOTE is 262144. For example, WLAN | BLE gives 130.
     */
    public static final int MEDIUM_TYPES_WLAN = 1 << 7;
    public static final int MEDIUM_TYPES_P2P = 1 << 5;
    public static final int MEDIUM_TYPES_BLE = 1 << 1;
    public static final int MEDIUM_TYPES_RESTRICTED_WLAN = 1 << 16;
    public static final int MEDIUM_TYPES_REMOTE = 1 << 18;

    @IntDef(prefix = { "DEVICE_TYPE_" }, value = {
            DEVICE_TYPE_PHONE,
            DEVICE_TYPE_PAD,
            DEVICE_TYPE_TV,
            DEVICE_TYPE_PC,
            DEVICE_TYPE_SOUND,
            DEVICE_TYPE_VELA_WEAR,
            DEVICE_TYPE_VELA_SOUND,
            DEVICE_TYPE_MI_AUTOMOTIVE,
            DEVICE_TYPE_ROUTER,
            DEVICE_TYPE_CAMERA,
            DEVICE_TYPE_IPHONE,
            DEVICE_TYPE_IPAD,
            DEVICE_TYPE_IMAC,
            DEVICE_TYPE_MACBOOK,
            DEVICE_TYPE_MAC_STUDIO,
            DEVICE_TYPE_MAC_MINI,
            DEVICE_TYPE_MAC_PRO,
            DEVICE_TYPE_WATCH,
            DEVICE_TYPE_GLASSES,
            DEVICE_TYPE_OTHER_PC,
            DEVICE_TYPE_MIWEAR,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceTypeFlags {}

    /**
     * Shifting by 24 places a group number in the top byte, which gives DEVICE_TYPE_MASK the value
     * 0xFF000000. Plain types such as PC (4) leave that byte at zero, so their group is 0.
     */
    private static final int DEVICE_TYPE_OFFSET = 24;

    /* 高8位为设备分组类型 */
    static final int DEVICE_TYPE_MASK = 0xFF << DEVICE_TYPE_OFFSET;
    /**
     * NONE and CORE share the value 0, and the plain types below 0x01000000 all sit in the low
     * bits with no group set.
     */
    public static final int DEVICE_TYPE_NONE = 0;
    public static final int DEVICE_TYPE_CORE = 0;
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_PAD = 2;
    public static final int DEVICE_TYPE_TV = 3;
    public static final int DEVICE_TYPE_PC = 4;
    public static final int DEVICE_TYPE_SOUND = 5;
    public static final int DEVICE_TYPE_VELA_WEAR = 6;
    public static final int DEVICE_TYPE_VELA_SOUND = 7;
    public static final int DEVICE_TYPE_MI_AUTOMOTIVE = 8;
    public static final int DEVICE_TYPE_ROUTER = 9;
    public static final int DEVICE_TYPE_CAMERA = 10;
    public static final int DEVICE_TYPE_IPHONE = 11;
    public static final int DEVICE_TYPE_IPAD = 12;
    public static final int DEVICE_TYPE_IMAC = 13;
    public static final int DEVICE_TYPE_MACBOOK = 14;
    public static final int DEVICE_TYPE_MAC_STUDIO = 15;
    public static final int DEVICE_TYPE_MAC_MINI = 16;
    public static final int DEVICE_TYPE_MAC_PRO = 17;
    public static final int DEVICE_TYPE_GLASSES = 18;
    public static final int DEVICE_TYPE_WATCH = 19;
    public static final int DEVICE_TYPE_OTHER_PC = 21;
    /**
     * MIWEAR is used as a group number: the four MIWEAR_* constants below shift it into the top
     * byte. It has the same value as PHONE.
     */
    public static final int DEVICE_TYPE_MIWEAR = 1;

    /**
     * Worked value: (1 << 24) | 1 gives 0x01000001, that is 16777217. getDeviceGroupType returns 1
     * for it and its low byte is 1. BLE_WATCH is 16777218, DUAL_BAND is 16777219 and DUAL_WATCH is
     * 16777220.
     */
    public static final int DEVICE_TYPE_MIWEAR_BLE_BAND = (DEVICE_TYPE_MIWEAR << DEVICE_TYPE_OFFSET) | 1;
    public static final int DEVICE_TYPE_MIWEAR_BLE_WATCH = (DEVICE_TYPE_MIWEAR << DEVICE_TYPE_OFFSET) | 2;
    public static final int DEVICE_TYPE_MIWEAR_DUAL_BAND = (DEVICE_TYPE_MIWEAR << DEVICE_TYPE_OFFSET) | 3;
    public static final int DEVICE_TYPE_MIWEAR_DUAL_WATCH = (DEVICE_TYPE_MIWEAR << DEVICE_TYPE_OFFSET) | 4;

    /**
     * The trust kinds are single bits (1 and 2), so a device in both relations stores 3 in
     * mTrustedTypes.
     */
    @TrustedTypeFlags
    public static final int TRUSTED_TYPES_SAME_ACCOUNT = 1;

    @TrustedTypeFlags
    public static final int TRUSTED_TYPES_P2P_GROUP = 1 << 1;

    @IntDef(prefix = { "TRUSTED_TYPES_" }, value = {TRUSTED_TYPES_SAME_ACCOUNT, TRUSTED_TYPES_P2P_GROUP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrustedTypeFlags {}

    /**
     * Stays null until setDeviceId is called or the field is copied or unparceled; equals and
     * hashCode accept null here and in mDeviceName.
     */
    private String mDeviceId;

    private @DeviceTypeFlags int mDeviceType;
    private String mDeviceName;
    /**
     * OR of MEDIUM_TYPES_* bits; 0 means no medium is known.
     */
    private @MediumTypeFlags int mMediumTypes;
    private @TrustedTypeFlags int mTrustedTypes;

    /**
     * Masks off everything but the top byte and shifts it down. For example, 16777218 & 0xFF000000
     * gives 0x01000000, and shifting right by 24 gives 1; a plain type such as 13 yields 0.
     */
    public static int getDeviceGroupType(@DeviceTypeFlags int deviceTypes) {
        return (deviceTypes & DEVICE_TYPE_MASK) >> DEVICE_TYPE_OFFSET;
    }

    /**
     * Leaves the strings null and all ints 0 until the setters fill them.
     */
    public TrustedDeviceInfo() {

    }

    /**
     * Copies all five fields one by one; the Strings are shared references, which is harmless
     * because Strings are immutable.
     */
    public TrustedDeviceInfo(@NonNull TrustedDeviceInfo source) {
        mDeviceId = source.mDeviceId;
        mDeviceType = source.mDeviceType;
        mDeviceName = source.mDeviceName;
        mMediumTypes = source.mMediumTypes;
        mTrustedTypes = source.mTrustedTypes;
    }

    /**
     * The read order (id, type, name, media, trust) must mirror writeToParcel, or the fields would
     * be read from each other's slots.
     */
    public TrustedDeviceInfo(@NonNull Parcel in) {
        mDeviceId = in.readString();
        mDeviceType = in.readInt();
        mDeviceName = in.readString();
        mMediumTypes = in.readInt();
        mTrustedTypes = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        parcel.writeString(mDeviceId);
        parcel.writeInt(mDeviceType);
        parcel.writeString(mDeviceName);
        parcel.writeInt(mMediumTypes);
        parcel.writeInt(mTrustedTypes);
    }

    /**
     * Compares all five fields, and the getClass check means a subclass instance never equals a
     * TrustedDeviceInfo.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrustedDeviceInfo that = (TrustedDeviceInfo) o;
        return mDeviceType == that.mDeviceType && mMediumTypes == that.mMediumTypes &&
                mTrustedTypes == that.mTrustedTypes &&
                Objects.equals(mDeviceId, that.mDeviceId) && Objects.equals(mDeviceName, that.mDeviceName);
    }

    /**
     * Hashes the same five fields that equals compares, so equal objects hash alike; an object
     * changed through a setter while it is in a hash set or map will not be found under its old
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mDeviceId, mDeviceType, mDeviceName, mMediumTypes, mTrustedTypes);
    }

    @NonNull
    @Override
    public String toString() {
        return "TrustedDeviceInfo{"
                + "mDeviceId='"
                + mDeviceId
                + '\''
                + ", mDeviceType="
                + mDeviceType
                + ", mDeviceName='"
                + mDeviceName
                + '\''
                + ", mMediumTypes="
                + mMediumTypes
                + ", mTrustedTypes="
                + mTrustedTypes
                + '}';
    }

    /**
     * Android's Parcelable machinery looks up this static field by name to rebuild instances and
     * arrays.
     */
    public static final Creator<TrustedDeviceInfo> CREATOR = new Creator<TrustedDeviceInfo>() {
        @Override
        public TrustedDeviceInfo createFromParcel(@NonNull Parcel in) {
            return new TrustedDeviceInfo(in);
        }

        @Override
        public TrustedDeviceInfo[] newArray(int size) {
            return new TrustedDeviceInfo[size];
        }
    };

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public @DeviceTypeFlags int getDeviceType() {
        return mDeviceType;
    }

    public int getMediumTypes() {
        return mMediumTypes;
    }

    public @TrustedTypeFlags int getTrustedTypes() {
        return mTrustedTypes;
    }

    /**
     * Requires the BLE bit itself, unlike hasMediumType, which accepts any overlap.
     */
    public boolean hasBle() {
        return (mMediumTypes & MEDIUM_TYPES_BLE) == MEDIUM_TYPES_BLE;
    }

    /**
     * True if any bit overlaps. For example, with media 130 (WLAN | BLE), passing P2P | BLE (34)
     * gives 130 & 34 = 2, which is not zero, so the result is true even though P2P is absent.
     */
    public boolean hasMediumType(@MediumTypeFlags int mediumType) {
        return (mediumType & mMediumTypes) != 0;
    }

    public boolean hasP2p() {
        return (mMediumTypes & MEDIUM_TYPES_P2P) == MEDIUM_TYPES_P2P;
    }

    public boolean hasRestrictedWlan() {
        return (mMediumTypes & MEDIUM_TYPES_RESTRICTED_WLAN) == MEDIUM_TYPES_RESTRICTED_WLAN;
    }

    /**
     * Same any-bit rule: with mTrustedTypes 1, passing 3 returns true.
     */
    public boolean hasTrustedType(@TrustedTypeFlags int trustedType) {
        return (trustedType & mTrustedTypes) != 0;
    }

    public boolean hasWlan() {
        return (mMediumTypes & MEDIUM_TYPES_WLAN) == MEDIUM_TYPES_WLAN;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceType(@DeviceTypeFlags int deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * Replaces the whole mask; to add one medium, pass getMediumTypes() | MEDIUM_TYPES_P2P.
     */
    public void setMediumTypes(@MediumTypeFlags int mediumTypes) {
        mMediumTypes = mediumTypes;
    }

    public void setTrustedTypes(@TrustedTypeFlags int trustedTypes) {
        mTrustedTypes = trustedTypes;
    }
}
