/*
 * Carries one message id through a Parcel in a versioned layout. writeToParcel hands
 * ParcelableUtil.writeToParcel a lambda that writes a version int and then the id. CREATOR reads a
 * leading size int, then the version, then the id, and moves the read position to the start plus
 * that size. Builder fills a single instance through the private setter.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

public class PayloadInfo implements Parcelable {
    public static final Creator<PayloadInfo> CREATOR = new Creator<PayloadInfo>() {
        @Override
        public PayloadInfo createFromParcel(Parcel in) {
            // The size counts the bytes that follow it. With a size of 8, the version and id ints
            // fill exactly that span.
            final int parcelableSize = in.readInt();
            final int startPosition = in.dataPosition();
            int softwareVersion = in.readInt();
            // softwareVersion is passed in, but the constructor reads only the id whatever its
            // value.
            PayloadInfo info = new PayloadInfo(in, softwareVersion);
            // Jumping to start plus size leaves the parcel positioned after this object's data,
            // even when the writer put more fields than this reader consumes.
            in.setDataPosition(startPosition + parcelableSize);
            return info;
        }

        @Override
        public PayloadInfo[] newArray(int size) {
            return new PayloadInfo[size];
        }
    };
    /**
     * Version number written ahead of the id. The reader currently accepts any value.
     */
    private static final int localVer = 0;
    private int mMsgId;

    public PayloadInfo(Parcel in, int softwareVersion) {
        mMsgId = in.readInt();
    }

    public PayloadInfo() {
        this.mMsgId = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public int getMsgId() {
        return mMsgId;
    }

    @Override
    public String toString() {
        return "PayloadInfo{" +
                "mMsgId=" + mMsgId +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        ParcelableUtil.writeToParcel(out, flags, (p, f) -> {
            out.writeInt(localVer);
            out.writeInt(mMsgId);
        });
    }

    private void setMsgId(int msgId) {
        mMsgId = msgId;
    }

    /**
     * build returns the same instance every time, so a setter called after build also changes
     * objects already handed out.
     */
    public static class Builder {
        private final PayloadInfo mInfo = new PayloadInfo();

        public PayloadInfo build() {
            return mInfo;
        }

        public PayloadInfo.Builder setMsgId(int msgId) {
            mInfo.setMsgId(msgId);
            return this;
        }
    }
}
