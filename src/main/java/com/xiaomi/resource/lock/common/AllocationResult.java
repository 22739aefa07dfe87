/*
 * Holds the outcome of one allocation request for a business id: who asked, which id currently
 * holds the resource, the granted Resource if any and an integer result code. Fields are filled
 * through the setters after construction, and toString renders all of them for logging.
 */
package com.xiaomi.resource.lock.common;

public class AllocationResult  {

    private String bizId;
    private String curBizId;
    private String serviceName;
    private String packageName;
    /**
     * No constructor or setter here assigns source, so it keeps its default 0 and toString prints
     * source='0'.
     */
    private int source;
    private Resource availableResource;
    private int resultCode;

    /**
     * Leaves availableResource null and resultCode at its default 0; callers fill in the rest
     * through the setters.
     */
    public AllocationResult(String bizId) {
        this.bizId = bizId;
    }

    public AllocationResult(String bizId,  Resource availableResource) {
        this.bizId = bizId;
        this.availableResource = availableResource;
        // Explicitly sets code 0, which is the same value the one-argument constructor gets by
        // default.
        this.resultCode = 0;
    }

    public String getCurBizId() {
        return curBizId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setAvailableResource(Resource availableResource) {
        this.availableResource = availableResource;
    }


    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setCurBizId(String curBizId) {
        this.curBizId = curBizId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "AllocationResult{" +
                "bizId='" + bizId + '\'' +
                ", curBizId='" + curBizId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", source='" + source + '\'' +
                ", availableResource=" + availableResource +
                ", resultCode=" + resultCode +
                '}';
    }

}
