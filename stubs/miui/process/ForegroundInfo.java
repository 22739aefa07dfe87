// Stand-in for miui.process.ForegroundInfo (vendor framework, not on this machine): the foreground app record that the process service sends to listeners.
package miui.process;

import android.os.Parcel;
import android.os.Parcelable;

public class ForegroundInfo implements Parcelable {
    /**
     * Only the package name is parceled in this stub, while the vendor class also carries the
     * foreground uid and last foreground package.
     */
    public String mForegroundPackageName;

    public ForegroundInfo() {
    }

    public ForegroundInfo(Parcel in) {
        mForegroundPackageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mForegroundPackageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForegroundInfo> CREATOR = new Creator<ForegroundInfo>() {
        @Override
        public ForegroundInfo createFromParcel(Parcel in) {
            return new ForegroundInfo(in);
        }

        @Override
        public ForegroundInfo[] newArray(int size) {
            return new ForegroundInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ForegroundInfo{mForegroundPackageName=" + mForegroundPackageName + '}';
    }
}
