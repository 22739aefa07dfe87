/*
 * Gson model for resource_rules.json: a version that RulesManager compares against the stored
 * copy, a description, and a map from key to ResourceRules read from the JSON key rules.
 */
package com.xiaomi.resource.lock.common;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceConfig {

    @SerializedName("version")
    private int version;
    @SerializedName("desc")
    String desc;

    @SerializedName("rules")
    private Map<String, ResourceRules> conflictRulesMap = new ConcurrentHashMap<>();


    /**
     * Returns the live map held by this config, not a copy.
     */
    public Map getConflictRulesMap() {
        return conflictRulesMap;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "ResourceConfig{" +
                "version='" + version + '\'' +
                ", desc='" + desc + '\'' +
                ", conflictRulesMap=" + conflictRulesMap +
                '}';
    }
}
