/*
 * Versioned form of the two-payload parcel that adds an int data type from MsgDataType.
 * writeToParcel goes through ParcelableUtil.writeToParcel with a lambda that writes a local
 * version, both payloads under the same length cap, and then the type. CREATOR reads a leading int
 * length and the version before handing the rest to readFromParcel, which must read fields in the
 * lambda's order. Setters return this so calls can be chained, as MsgWrapperController does.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

public class MessageDataV2 implements Parcelable {

    private static final String TAG = "message-center-MessageData";
    /**
     * Exclusive cap shared by read and write: a payload of 1048576 bytes or more travels as an
     * empty array.
     */
    private static final int LENGTH_LIMIT = 1024 * 1024;
    /**
     * Version number written first inside the writer lambda, ahead of every field.
     */
    private static final int localVer = 0;
    public static final Creator<MessageDataV2> CREATOR = new Creator<MessageDataV2>() {
        @Override
        public MessageDataV2 createFromParcel(Parcel in) {
            // Consumes the leading int ahead of the version, so the cursor lands on the version
            // and then on the first payload length.
            int length = in.readInt();
            int startPosition = in.dataPosition();
            int version = in.readInt();
            MessageDataV2 result = new MessageDataV2(in, version);
            return result;
        }

        @Override
        public MessageDataV2[] newArray(int size) {
            return new MessageDataV2[size];
        }
    };

    private byte[] baseData;
    private byte[] extendData;

    /** 数据类型，见 MsgDataType */
    private int msgDataType;

    public MessageDataV2(Parcel in, int version) {
        readFromParcel(in, version);
    }

    public MessageDataV2() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * obtain base data
     *
     * @return base data
     */
    public byte[] getBaseData() {
        return baseData;
    }

    /**
     * obtain extend data
     * @return 发布数据
     */
    public byte[] getExtendData() {
        return extendData;
    }

    /**
     * msgDataType
     *
     * @return 获取数据类型
     */
    @MsgDataType
    public int getMsgDataType() {
        return msgDataType;
    }

    /**
     * Implement reading method
     * @param in Parcel这个类是用于跨进程传输所定义的类对象。
     */
    public void readFromParcel(Parcel in, int version) {
        // Sized the same way as in MessageData: the explicit length sizes the array for
        // readByteArray, and 0, negative or over-cap values give an empty array. msgDataType is
        // read last to match the write order.
        int actualLength = in.readInt();
        if (actualLength > 0 && actualLength < LENGTH_LIMIT) {
            baseData = new byte[actualLength];
        } else {
            baseData = new byte[0];
        }
        in.readByteArray(baseData);

        actualLength = in.readInt();
        if (actualLength > 0 && actualLength < LENGTH_LIMIT) {
            extendData = new byte[actualLength];
        } else {
            extendData = new byte[0];
        }
        in.readByteArray(extendData);
        this.msgDataType = in.readInt();
    }

    /**
     * set base data
     *
     * @param baseData base data
     * @return MessageDataV2
     */
    public MessageDataV2 setBaseData(byte[] baseData) {
        this.baseData = baseData;
        return this;
    }

    /**
     * set extend data
     *
     * @param extendData 发布数据
     * @return MessageDataV2
     */
    public MessageDataV2 setExtendData(byte[] extendData) {
        this.extendData = extendData;
        return this;
    }

    /**
     * 设置数据类型
     *
     * @param msgDataType 设置数据类型
     * @return MessageDataV2
     */
    public MessageDataV2 setMsgDataType(@MsgDataType int msgDataType) {
        this.msgDataType = msgDataType;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (p, f) -> {
            p.writeInt(localVer);
            // A null or oversized payload is swapped for an empty array in the field itself before
            // being written, so serialization changes the object.
            if (baseData == null || baseData.length >= LENGTH_LIMIT) {
                baseData = new byte[0];
            }
            dest.writeInt(baseData.length);
            dest.writeByteArray(baseData);

            if (extendData == null || extendData.length >= LENGTH_LIMIT) {
                extendData = new byte[0];
            }
            dest.writeInt(extendData.length);
            dest.writeByteArray(extendData);

            dest.writeInt(msgDataType);
        });
    }
}
