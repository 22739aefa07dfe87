/*
 * A Parcelable lock request: the asker (business id, package, service, source), the required
 * Resource, six lists of conflict policy rule strings, a timeout, a remote device id and a profile
 * Bundle. writeToParcel and the Parcel constructor must keep the same field order, because reading
 * is positional. requireTimestamp, listener, hasResolvedConflict and noDecision are never
 * parcelled, so a copy rebuilt from a Parcel has timestamp 0, a null listener and both flags
 * false.
 */
package com.xiaomi.resource.lock.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable lock request, documented in full at the package line.
 */
public class Call implements Parcelable {

    /**
     * Android's Parcel looks up this static field to rebuild a Call; both methods delegate to the
     * protected Parcel constructor or plain array creation.
     */
    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };

    private String bizId;
    private String packageName;
    private String serviceName;
    private int source;
    private Resource requiredResource;
    /**
     * The raw lists go out through writeStringList and come back through createStringArrayList, so
     * they must hold Strings; a null list is written as length -1 and comes back as null.
     */
    private List grabConflictPolicyRules;
    private List yieldConflictPolicyRules;
    private List grabAllConflictPolicyRules;
    private List grabNoneConflictPolicyRules;
    private List yieldAllConflictPolicyRules;
    private List yieldNoneConflictPolicyRules;
    private long requestTimeout;
    /**
     * Set only by the public constructor, on the side that builds the request.
     */
    private long requireTimestamp;
    private String remoteDeviceId;
    private Bundle profileBundle;
    private CallListener listener;
    private boolean hasResolvedConflict;
    private boolean noDecision;

    /**
     * Reads in exactly the order writeToParcel writes. The Resource uses Resource's class loader
     * and the Bundle uses Call's loader; requireTimestamp is not read and stays 0.
     */
    protected Call(Parcel in) {
        bizId = in.readString();
        packageName = in.readString();
        serviceName = in.readString();
        source = in.readInt();
        // readParcelable reads the class name that writeParcelable stored, then rebuilds the
        // object with Resource.CREATOR; a null resource comes back as null.
        requiredResource = in.readParcelable(Resource.class.getClassLoader());
        grabConflictPolicyRules = in.createStringArrayList();
        yieldConflictPolicyRules = in.createStringArrayList();
        grabAllConflictPolicyRules = in.createStringArrayList();
        grabNoneConflictPolicyRules = in.createStringArrayList();
        yieldAllConflictPolicyRules = in.createStringArrayList();
        yieldNoneConflictPolicyRules = in.createStringArrayList();
        requestTimeout = in.readLong();
        remoteDeviceId = in.readString();
        profileBundle = in.readBundle(getClass().getClassLoader());
    }

    /**
     * Keeps the caller's list and Bundle objects as they are, not copies, so later changes to them
     * show through in this Call and in what it later writes.
     */
    public Call(String bizId, String packageName, String serviceName, int source, Resource requiredResource,
                List grabConflictPolicyRules, List yieldConflictPolicyRules,
                List grabAllConflictPolicyRules, List grabNoneConflictPolicyRules,
                List yieldAllConflictPolicyRules, List yieldNoneConflictPolicyRules,
                long requestTimeout, String remoteDeviceId, Bundle bundle) {
        this.bizId = bizId;
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.source = source;
        this.requiredResource = requiredResource;
        this.grabConflictPolicyRules = grabConflictPolicyRules;
        this.yieldConflictPolicyRules = yieldConflictPolicyRules;
        this.grabAllConflictPolicyRules = grabAllConflictPolicyRules;
        this.grabNoneConflictPolicyRules = grabNoneConflictPolicyRules;
        this.yieldAllConflictPolicyRules = yieldAllConflictPolicyRules;
        this.yieldNoneConflictPolicyRules = yieldNoneConflictPolicyRules;
        this.requestTimeout = requestTimeout;
        this.remoteDeviceId = remoteDeviceId;
        this.profileBundle = bundle;
        // The stamp is taken at construction, so it records when the request object was built, not
        // when it was sent.
        this.requireTimestamp = System.currentTimeMillis();
    }

    public long getRequireTimestamp() {
        return requireTimestamp;
    }

    public boolean getNoDecision() {
        return noDecision;
    }

    /**
     * Local flag only; it is not written to the parcel, so it does not reach the other process.
     */
    public void setNoDecision(boolean noDecision) {
        this.noDecision = noDecision;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Call{" +
                "bizId='" + bizId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", source=" + source +
                ", requiredResource=" + requiredResource +
                ", grabConflictPolicyRules=" + grabConflictPolicyRules +
                ", yieldConflictPolicyRules=" + yieldConflictPolicyRules +
                ", grabAllConflictPolicyRules=" + grabAllConflictPolicyRules +
                ", grabNoneConflictPolicyRules=" + grabNoneConflictPolicyRules +
                ", yieldAllConflictPolicyRules=" + yieldAllConflictPolicyRules +
                ", yieldNoneConflictPolicyRules=" + yieldNoneConflictPolicyRules +
                ", requestTimeout=" + requestTimeout +
                ", requireTimestamp=" + requireTimestamp +
                ", remoteDeviceId='" + remoteDeviceId + '\'' +
                ", profileBundle=" + profileBundle +
                ", listener=" + listener +
                ", hasResolvedConflict=" + hasResolvedConflict +
                ", noDecision=" + noDecision +
                '}';
    }

    /**
     * The write order is the wire format: bizId, packageName, serviceName, source, resource, the
     * rule lists grab, yield, grabAll, grabNone, yieldAll, yieldNone, then the timeout, the remote
     * device id and the bundle. A new field must go into the same position here and in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bizId);
        dest.writeString(packageName);
        dest.writeString(serviceName);
        dest.writeInt(source);
        // Passes flags 0 for the nested resource rather than forwarding the incoming flags.
        dest.writeParcelable(requiredResource, 0);
        dest.writeStringList(grabConflictPolicyRules);
        dest.writeStringList(yieldConflictPolicyRules);
        dest.writeStringList(grabAllConflictPolicyRules);
        dest.writeStringList(grabNoneConflictPolicyRules);
        dest.writeStringList(yieldAllConflictPolicyRules);
        dest.writeStringList(yieldNoneConflictPolicyRules);
        dest.writeLong(requestTimeout);
        dest.writeString(remoteDeviceId);
        dest.writeBundle(profileBundle);
    }
}
