package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.util.Objects;

/**
 * Topic Config.
 */
public class TopicConfig implements Parcelable {

    /**
     * The parcel holds a payload length, then the version and fields. After reading, the position
     * jumps to startPos plus length, so fields appended by a newer writer are skipped. Example:
     * length 20 read at startPos 4 leaves the position at 24.
     */
    public static final Creator<TopicConfig> CREATOR = new Creator<TopicConfig>() {
        @Override
        public TopicConfig createFromParcel(Parcel in) {
            // layout: payload length, then version and payload
            int length = in.readInt();
            int startPos = in.dataPosition();
            int version = in.readInt();
            TopicConfig ret = new TopicConfig(in, version);
            int nowPos = startPos + length;
            in.setDataPosition(nowPos);
            return ret;
        }

        @Override
        public TopicConfig[] newArray(int size) {
            return new TopicConfig[size];
        }
    };
    private static final int localVer = 0;
    private String mTopicName;

    public TopicConfig(String topicName) {
        this.mTopicName = topicName;
    }

    /**
     * Reads only the topic name. The caller must already have consumed the version, which this
     * constructor ignores.
     */
    public TopicConfig(Parcel dataIn, int version) {
        mTopicName = dataIn.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Use this method to get topic.
     *
     * @return mTopicName the string type name of the topic.
     */

    public String getTopicName() {
        return mTopicName;
    }

    /**
     * Use this method to set topic name.
     *
     * @param topicName the string type name of the topic.
     */
    public void setTopicName(String topicName) {
        Objects.requireNonNull(topicName);
        this.mTopicName = topicName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtil.writeToParcel(out, flags, (dataOut, flags1) -> {
            // The version must be written first because createFromParcel reads it before the topic
            // name.
            dataOut.writeInt(localVer);
            dataOut.writeString(mTopicName);
        });
    }
}
