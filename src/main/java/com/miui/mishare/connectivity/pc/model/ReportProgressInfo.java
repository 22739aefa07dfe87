/*
 * Holds the progress record for one file and maps it to JSON under the lowercase keys in the
 * annotations (srcname, dstpath and so on). Instances come either from the five-argument
 * constructor or from the nested builder. Each builder setter stores one value and returns the
 * builder, so calls chain. build then passes reason, id and code to the constructor and assigns
 * the remaining fields directly. Only code, cur, id, md5 and total have getters, while toString
 * prints every field.
 */
package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

public class ReportProgressInfo {
    @SerializedName("code")
    private int code;
    @SerializedName("cur")
    private long cur;
    @SerializedName("dstname")
    private String dstName;
    @SerializedName("dstpath")
    private String dstPath;
    @SerializedName("id")
    private String id;
    @SerializedName("md5")
    private String md5;
    @SerializedName("reason")
    private String reason;
    @SerializedName("srcname")
    private String srcName;
    @SerializedName("srcpath")
    private String srcPath;
    @SerializedName("total")
    private long total;

    /**
     * Fields mirror the outer class one for one; srcName, srcPath, dstPath and reason have no
     * setter here, so build copies their null defaults.
     */
    public static final class ReportProgressInfoBuilder {
        private int code;
        private long cur;
        private String dstName;
        private String dstPath;
        private String id;
        private String md5;
        private String reason;
        private String srcName;
        private String srcPath;
        private long total;

        public ReportProgressInfoBuilder setCur(long current) {
            this.cur = current;
            return this;
        }

        public ReportProgressInfoBuilder setDstName(String name) {
            this.dstName = name;
            return this;
        }

        public ReportProgressInfoBuilder setId(String fileId) {
            this.id = fileId;
            return this;
        }

        public ReportProgressInfoBuilder setTotal(long totalSize) {
            this.total = totalSize;
            return this;
        }

        public ReportProgressInfo build() {
            // Both names passed as null are overwritten from the builder on the following lines,
            // so the builder's values are the ones kept.
            ReportProgressInfo reportProgressInfo = new ReportProgressInfo(null, null, this.reason, this.id, this.code);
            reportProgressInfo.total = this.total;
            reportProgressInfo.srcName = this.srcName;
            reportProgressInfo.cur = this.cur;
            reportProgressInfo.dstName = this.dstName;
            reportProgressInfo.md5 = this.md5;
            reportProgressInfo.dstPath = this.dstPath;
            reportProgressInfo.srcPath = this.srcPath;
            return reportProgressInfo;
        }

        public ReportProgressInfoBuilder setCode(int statusCode) {
            this.code = statusCode;
            return this;
        }

        public ReportProgressInfoBuilder setMd5(String checksum) {
            this.md5 = checksum;
            return this;
        }
    }

    /**
     * Sets only the two names, reason, id and code; cur and total start at 0, and md5 and both
     * paths start at null.
     */
    public ReportProgressInfo(String sourceName, String targetName, String failReason, String fileId, int statusCode) {
        this.srcName = sourceName;
        this.dstName = targetName;
        this.reason = failReason;
        this.id = fileId;
        this.code = statusCode;
    }

    public int getCode() {
        return this.code;
    }

    public long getCur() {
        return this.cur;
    }

    public String getId() {
        return this.id;
    }

    public String getMd5() {
        return this.md5;
    }

    public long getTotal() {
        return this.total;
    }

    @Override
    public String toString() {
        return "ReportProgressInfo{md5='" + this.md5 + "', srcname='" + this.srcName + "', srcpath='" + this.srcPath + "', dstname='" + this.dstName + "', dstpath='" + this.dstPath + "', reason='" + this.reason + "', id='" + this.id + "', code=" + this.code + ", cur=" + this.cur + ", total=" + this.total + "}";
    }
}
