/*
 * Parcelable holding a single syncCloud flag, written as a version int followed by one byte.
 * Reading expects an int length before that payload. After reading, it moves the parcel to the end
 * of the stated length, so any bytes a writer appended after the flag are skipped.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * ServiceInfoOption is associated with the service and used to describe the feature of the
 * service
 */
public class ServiceInfoOption implements android.os.Parcelable {
    private static final String TAG = "networking-ServiceInfoOption";

    /**
     * Version written ahead of the payload; the reader passes the version it finds to the parcel
     * constructor.
     */
    private static final int localVer = 0;

    private boolean syncCloud;

    public final static Parcelable.Creator<ServiceInfoOption> CREATOR =
            new Parcelable.Creator<ServiceInfoOption>() {

                @Override
                public ServiceInfoOption createFromParcel(Parcel src) {
                    final int len = src.readInt();
                    final int begin = src.dataPosition();
                    final int oldVer = src.readInt();
                    final ServiceInfoOption option = new ServiceInfoOption(src, oldVer);
                    src.setDataPosition(begin + len);
                    return option;
                }

                @Override
                public ServiceInfoOption[] newArray(int size) {
                    return new ServiceInfoOption[size];
                }
            };

    public ServiceInfoOption() {
        this.syncCloud = false;
    }

    public ServiceInfoOption(Parcel src, int oldVer) {
        // Any nonzero byte reads as true.
        this.syncCloud = src.readByte() != 0;
    }

    public ServiceInfoOption(ServiceInfoOption src) {
        this.syncCloud = src.syncCloud;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSyncCloud() {
        return syncCloud;
    }

    public void setSyncCloud(boolean syncCloud) {
        this.syncCloud = syncCloud;
    }

    @Override
    public String toString() {
        return "ServiceInfoOption{" +
                "syncCloud=" + syncCloud +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ParcelableUtil receives the payload writer. The payload is the version int, then 1 or 0
        // for syncCloud.
        ParcelableUtil.writeToParcel(dest, flags, (den, denFlags) -> {
            dest.writeInt(localVer);
            dest.writeByte(syncCloud ? (byte) 1 : (byte) 0);
        });
    }
}
