/*
 * Carries two byte payloads across process boundaries as an Android Parcelable. CREATOR builds
 * instances through readFromParcel, and writeToParcel emits the same layout, so the two must keep
 * their field order in step. Each payload is written as an explicit int length followed by
 * writeByteArray. On either side, a null or oversized payload becomes an empty array.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageData implements Parcelable {
    private static final String TAG = "message-center-MessageData";
    /**
     * Exclusive upper bound on payload size in both directions: 1048575 bytes pass, while 1048576
     * bytes are sent or read as an empty array.
     */
    private static final int LENGTH_LIMIT = 1024 * 1024;
    public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
        @Override
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }

        @Override
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    };

    byte[] baseData;
    byte[] extendData;

    public MessageData(Parcel in) {
        readFromParcel(in);
    }

    public MessageData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * obtain base data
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
     * Implement reading method
     * @param in Parcel这个类是用于跨进程传输所定义的类对象。
     */
    public void readFromParcel(Parcel in) {
        // The explicit length sizes the target array, and readByteArray then fills that array. A
        // length of 0, a negative value or one at or over the limit yields an empty array; for
        // example, a written length of 3 gives new byte[3].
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
    }

    /**
     * set base data
     *
     * @param baseData base data
     */
    public void setBaseData(byte[] baseData) {
        this.baseData = baseData;
    }

    /**
     * set extend data
     *
     * @param extendData 发布数据
     */
    public void setExtendData(byte[] extendData) {
        this.extendData = extendData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Replaces the field itself, so after writing, getBaseData returns an empty array instead
        // of null or the oversized data.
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
    }
}
