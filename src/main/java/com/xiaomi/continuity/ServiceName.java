/*
 * Value type that identifies a service by an optional package name and a name, and is Parcelable
 * so it can cross binder calls. The parcel order is packageName, then name, matching the Parcel
 * constructor. parse splits a "package:name" string and toMergeString joins the two fields with a
 * colon. equals and hashCode compare both fields, with null counting as equal to null.
 */
package com.xiaomi.continuity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceName implements Parcelable {
    public static final Creator<ServiceName> CREATOR = new Creator<ServiceName>() {
        @Override
        public ServiceName createFromParcel(Parcel source) {
            return new ServiceName(source);
        }

        @Override
        public ServiceName[] newArray(int size) {
            return new ServiceName[size];
        }
    };
    private String packageName;
    private String name;

    public ServiceName(Parcel in) {
        packageName = in.readString();
        name = in.readString();
    }

    public ServiceName(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    /**
     * Leaves packageName null, which toMergeString renders as an empty prefix.
     */
    public ServiceName(String name) {
        this.name = name;
    }

    /**
     * Examples: "pkg:svc" gives package "pkg" and name "svc", and "svc" gives a null package.
     * "a:b:c" keeps only "a" and "b". "pkg:" splits to just "pkg", because split drops trailing
     * empty parts, so "pkg" becomes the name. ":svc" gives an empty package. Null, "", and ":"
     * (which splits to no parts) return null.
     */
    public static ServiceName parse(String packageAndName) {
        if (packageAndName == null || packageAndName.length() == 0) {
            return null;
        }
        String[] parts = packageAndName.split(":");
        if (parts == null || parts.length == 0) {
            return null;
        }
        if (parts.length == 1) {
            if (parts[0].contains(":")) {
                return null;
            }
            return new ServiceName(parts[0]);
        }
        if (parts[0].contains(":") || parts[1].contains(":")) {
            return null;
        }
        return new ServiceName(parts[0], parts[1]);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null package gives ":name". Parsing that back yields an empty package rather than null, so
     * the two objects are not equal.
     */
    public String toMergeString() {
        return (packageName == null ? new StringBuilder() :
                new StringBuilder().append(packageName)).append(":").append(name).toString();
    }

    @Override
    public String toString() {
        return "ServiceName{" +
                "packageName='" + packageName + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(packageName);
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ServiceName that = (ServiceName) object;

        return Objects.equals(packageName, that.packageName) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, name);
    }

    public final static class Builder {
        private String mPackageName;
        private String mName;

        public Builder setPackageName(String packageName) {
            this.mPackageName = packageName;
            return this;
        }

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        /**
         * Fields that were never set stay null in the built ServiceName.
         */
        public ServiceName build() {
            return new ServiceName(mPackageName, mName);
        }

    }

}
