/*
 * Identifies a discovery source by an int code plus a service id, and makes it usable as a
 * collection key. Equality, hashing and ordering all use the same two fields, so it behaves
 * consistently in hash-based and sorted collections. Both fields are parceled, the int first, so
 * it can cross process boundaries.
 */
package com.miui.mishare;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DiscoverSource implements Parcelable, Comparable<DiscoverSource> {
    public static final Creator<DiscoverSource> CREATOR = new Creator<DiscoverSource>() {

        @Override // android.os.Parcelable.Creator
        public DiscoverSource createFromParcel(Parcel parcel) {
            return new DiscoverSource(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DiscoverSource[] newArray(int size) {
            return new DiscoverSource[size];
        }
    };
    private int source;
    private final String serviceId;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public DiscoverSource(int newSource, String newServiceId) {
        this.source = newSource;
        this.serviceId = newServiceId;
    }

    protected DiscoverSource(Parcel parcel) {
        this.source = parcel.readInt();
        this.serviceId = parcel.readString();
    }

    @Override
    public int compareTo(DiscoverSource discoverSource) {
        int compare = Integer.compare(this.source, discoverSource.source);
        return compare == 0 ? this.serviceId.compareTo(discoverSource.serviceId) : compare;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain DiscoverSource.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DiscoverSource discoverSource = (DiscoverSource) obj;
        return this.source == discoverSource.source && Objects.equals(this.serviceId, discoverSource.serviceId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances always get equal
        // hashes.
        return Objects.hash(this.source, this.serviceId);
    }

    @Override
    public String toString() {
        return "DiscoverSource{mSource=" + this.source + ", mServiceId='" + this.serviceId + "'}";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.source);
        parcel.writeString(this.serviceId);
    }
}
