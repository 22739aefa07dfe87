/*
 * Gson model for the business rules JSON: a version, which RulesManager compares between the asset
 * copy and the stored copy, a description, and two free-form rule maps read from the keys
 * phone_rules and car_rules.
 */
package com.xiaomi.resource.lock.common;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizConfig {

    @SerializedName("version")
    private int version;
    @SerializedName("desc")
    String desc;

    @SerializedName("phone_rules")
    private Map<String, Object> phoneRulesMap = new ConcurrentHashMap<>();
    @SerializedName("car_rules")
    private Map<String, Object> carRulesMap = new ConcurrentHashMap<>();

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BizConfig{" +
                "version='" + version + '\'' +
                ", desc='" + desc + '\'' +
                ", phoneRulesMap=" + phoneRulesMap +
                ", carRulesMap=" + carRulesMap +
                '}';
    }

}
