/*
 * Versioned send options that add an int send type after the device list. writeToParcel goes
 * through ParcelableUtil.writeToParcel, whose lambda writes the local version, two ints, the
 * device list via writeSerializable, and then the send type. CREATOR reads a leading int length
 * and the version, and the Parcel constructor reads the remaining fields in that order.
 * readStringList decodes the serialized list with a restricted set of classes. Setters return this
 * for chaining, and MsgWrapperController dispatches to publishV2 when handed an instance of this
 * class.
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

public class MessageOptionsV2 implements Parcelable {

    private static final String TAG = "message-center-MessageOptionsV2";
    /**
     * Written first inside the writer lambda; the reader receives it as the version argument.
     */
    private static final int localVer = 0;
    public static final Creator<MessageOptionsV2> CREATOR = new Creator<MessageOptionsV2>() {
        @Override
        public MessageOptionsV2 createFromParcel(Parcel in) {
            // Reads the int that precedes the version, leaving the cursor on the version and then
            // on trustedTypes.
            int length = in.readInt();
            int startPosition = in.dataPosition();
            int version = in.readInt();
            MessageOptionsV2 result = new MessageOptionsV2(in, version);
            return result;
        }

        @Override
        public MessageOptionsV2[] newArray(int size) {
            return new MessageOptionsV2[size];
        }
    };

    private int trustedTypes;
    private int dataDispatch;
    private List<String> deviceListFilter;

    /** send 版本 */
    private int sendType = 0;

    /**
     * Read order must match the lambda in writeToParcel: trustedTypes, dataDispatch, device list,
     * sendType.
     */
    public MessageOptionsV2(Parcel in, int version) {
        trustedTypes = in.readInt();
        dataDispatch = in.readInt();
        deviceListFilter = readStringList(in);
        sendType = in.readInt();
    }

    public MessageOptionsV2() {

    }

    /**
     * Reverses writeSerializable: a null class name returns null. Otherwise the bytes are
     * deserialized with only String, String[] and java.util collection classes allowed, and the
     * result must be a List of Strings or nulls. Any stream or class error becomes a
     * BadParcelableException naming the class.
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
            Object value = ois.readObject();
            if (!(value instanceof List)) {
                throw new BadParcelableException("Serializable is not a List: " + name);
            }
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof String)) {
                    throw new BadParcelableException("List element is not a String: " + name);
                }
            }
            return (List<String>) value;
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
     * @return MessageOptionsV2
     */
    public MessageOptionsV2 setDataDispatch(int dataDispatch) {
        this.dataDispatch = dataDispatch;
        return this;
    }

    /**
     * set device list
     *
     * @param deviceList device list
     * @return MessageOptionsV2
     */
    public MessageOptionsV2 setDeviceListFilter(List<String> deviceList) {
        this.deviceListFilter = deviceList;
        return this;
    }

    /**
     * 发送协议版本
     *
     * @param sendType 设置send版本
     * @return 对象
     */
    public MessageOptionsV2 setSendType(int sendType) {
        this.sendType = sendType;
        return this;
    }

    /**
     * set trustedTypes
     *
     * @param trustedTypes {@link TrustedTypes}
     * @return MessageOptionsV2
     */
    public MessageOptionsV2 setTrustedTypes(@TrustedTypes int trustedTypes) {
        this.trustedTypes = trustedTypes;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (out, innerFlags) -> {
            // The version precedes all fields so CREATOR can read it before the constructor takes
            // over.
            dest.writeInt(localVer);
            dest.writeInt(trustedTypes);
            dest.writeInt(dataDispatch);
            // A list that is not Serializable fails this cast. A null list travels as a null name.
            dest.writeSerializable((Serializable) deviceListFilter);
            dest.writeInt(sendType);
        });
    }
}
