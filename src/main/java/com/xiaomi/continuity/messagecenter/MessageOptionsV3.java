/*
 * Versioned send options carrying two device lists and a send type. writeToParcel's lambda, run
 * through ParcelableUtil.writeToParcel, writes the local version, trustedTypes, dataDispatch, the
 * filter list, the destination list and sendType. CREATOR reads a leading int length and the
 * version, lets the constructor read the fields in the same order, and then moves the cursor to
 * the start position plus that length. MsgWrapperController dispatches to publishV3 when given an
 * instance of this class.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class MessageOptionsV3 implements Parcelable {

    private static final String TAG = "message-center-MessageOptionsV3";
    /**
     * Emitted first in the writer lambda and passed to the constructor as version.
     */
    private static final int localVer = 0;
    public static final Creator<MessageOptionsV3> CREATOR = new Creator<MessageOptionsV3>() {
        @Override
        public MessageOptionsV3 createFromParcel(Parcel in) {
            int length = in.readInt();
            int startPosition = in.dataPosition();
            int version = in.readInt();
            MessageOptionsV3 result = new MessageOptionsV3(in, version);
            // Jumps past everything inside the declared length, so any bytes after sendType within
            // that span are skipped and the next read starts after this object. For example, a
            // start position of 100 and a length of 40 put the cursor at 140, whatever the
            // constructor consumed.
            in.setDataPosition(startPosition + length);
            return result;
        }

        @Override
        public MessageOptionsV3[] newArray(int size) {
            return new MessageOptionsV3[size];
        }
    };

    private int trustedTypes;
    private int dataDispatch;
    private List<String> deviceListFilter;
    /**
     * Kept separate from deviceListFilter and serialized right after it; either list may be null.
     */
    private List<String> dstDeviceList;

    /** send 版本 */
    private int sendType = 0;

    /**
     * The two lists are read back to back, each as its own class-name-plus-bytes block, so their
     * order here must match writeToParcel.
     */
    public MessageOptionsV3(Parcel in, int version) {
        trustedTypes = in.readInt();
        dataDispatch = in.readInt();
        deviceListFilter = readStringList(in);
        dstDeviceList = readStringList(in);
        sendType = in.readInt();
    }

    public MessageOptionsV3() {

    }

    /**
     * A null name means a null list was written. Otherwise the byte array is deserialized with
     * resolveClass limited to String, String[] and java.util collections. The result is accepted
     * only as a List whose elements are Strings or null. Stream errors and disallowed classes
     * surface as BadParcelableException carrying the name.
     */
    private static List<String> readStringList(Parcel in) {
        String name = in.readString();
        if (name == null) {
            return null;
        }
        byte[] serialized = in.createByteArray();
        if (serialized == null) {
            throw new BadParcelableException("Missing serialized data for " + name);
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                Class<?> clazz = super.resolveClass(desc);
                if (clazz == String.class || clazz == String[].class
                        || (Collection.class.isAssignableFrom(clazz)
                        && clazz.getName().startsWith("java.util."))) {
                    return clazz;
                }
                throw new InvalidClassException(desc.getName(), "unexpected class in string list");
            }
        }) {
            Object list = ois.readObject();
            if (!(list instanceof List)) {
                throw new BadParcelableException("Serializable is not a List: " + name);
            }
            for (Object item : (List<?>) list) {
                if (item != null && !(item instanceof String)) {
                    throw new BadParcelableException("List element is not a String: " + name);
                }
            }
            return (List<String>) list;
        } catch (IOException | ClassNotFoundException e) {
            throw new BadParcelableException("Failed reading Serializable (name = " + name + "): " + e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 数据分发
     *
     * @return data dispatch
     */
    public int getDataDispatch() {
        return dataDispatch;
    }

    /**
     * obatin device list
     *
     * @return 设备列表
     */
    public List<String> getDeviceListFilter() {
        return deviceListFilter;
    }


    /**
     * obatin destination device list
     *
     * @return 设备列表
     */
    public List<String> getDstDeviceList() {
        return dstDeviceList;
    }

    /**
     * 发送协议版本
     *
     * @return send类型
     */
    public int getSendType() {
        return sendType;
    }

    /**
     * trustedTypes
     *
     * @return {@link TrustedTypes}
     */
    public int getTrustedTypes() {
        return trustedTypes;
    }

    /**
     * set data dispatch
     *
     * @param dataDispatch data dispatch
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setDataDispatch(int dataDispatch) {
        this.dataDispatch = dataDispatch;
        return this;
    }

    /**
     * set device list
     *
     * @param deviceList device list
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setDeviceListFilter(List<String> deviceList) {
        this.deviceListFilter = deviceList;
        return this;
    }

    /**
     * set destination device list
     *
     * @param deviceList device list
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setDstDeviceList(List<String> deviceList) {
        this.dstDeviceList = deviceList;
        return this;
    }

    /**
     * 发送协议版本
     *
     * @param sendType 设置send版本
     * @return 对象
     */
    public MessageOptionsV3 setSendType(int sendType) {
        this.sendType = sendType;
        return this;
    }

    /**
     * set trustedTypes
     *
     * @param trustedTypes {@link TrustedTypes}
     * @return MessageOptionsV3
     */
    public MessageOptionsV3 setTrustedTypes(@TrustedTypes int trustedTypes) {
        this.trustedTypes = trustedTypes;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (parcel, parcelFlags) -> {
            dest.writeInt(localVer);
            dest.writeInt(trustedTypes);
            dest.writeInt(dataDispatch);
            dest.writeSerializable((Serializable) deviceListFilter);
            // Serialized after the filter list; the constructor reads the two lists in this same
            // order.
            dest.writeSerializable((Serializable) dstDeviceList);
            dest.writeInt(sendType);
        });
    }
}
