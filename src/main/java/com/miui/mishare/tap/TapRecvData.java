/*
 * A tap item received from a remote device, filled in all at once from the constructor arguments.
 * It adds no fields, so its parcel layout is exactly TapData's, and its own CREATOR only makes the
 * rebuilt object a TapRecvData.
 */
package com.miui.mishare.tap;

import android.content.Context;
import android.os.Parcel;

import com.miui.mishare.RemoteDevice;

public class TapRecvData extends TapData {
    public TapRecvData(Context context, String packageName, String action,
                       String title,
                       String subtitle, String text, String content, String link, RemoteDevice remoteDevice) {
        // The base constructor stores the package and loads its icon before the remaining fields
        // are assigned directly.
        super(context, packageName);
        this.text = text;
        this.packageName = packageName;
        this.action = action;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.link = link;
        this.remoteDevice = remoteDevice;
    }

    protected TapRecvData(Parcel in) {
        super(in);
    }

    public static final Creator<TapRecvData> CREATOR = new Creator<TapRecvData>() {
        @Override
        public TapRecvData createFromParcel(Parcel in) {
            return new TapRecvData(in);
        }

        @Override
        public TapRecvData[] newArray(int size) {
            return new TapRecvData[size];
        }
    };

}
