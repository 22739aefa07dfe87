/*
 * Gson model of one rule entry: lists of rule strings under grab_all and yield_all, plus grabNone
 * and yieldNone lists.
 */
package com.xiaomi.resource.lock.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResourceRules {

    @SerializedName("grab_all")
    private List<String> grabAllList;
    private List grabNoneList;
    @SerializedName("yield_all")
    private List<String> yieldAllList;
    private List yieldNoneList;

    /**
     * Has no initializer, so this returns null when the key is absent;
     * ConflictRulesUtils.orDefault can supply a fallback.
     */
    public List getGrabAllList() {
        return grabAllList;
    }

    public List getGrabNoneList() {
        return grabNoneList;
    }

    public List getYieldAllList() {
        return yieldAllList;
    }

    public List getYieldNoneList() {
        return yieldNoneList;
    }

    @Override
    public String toString() {
        return "ResourceRules{" +
                "grabAllList=" + grabAllList +
                ", grabNoneList=" + grabNoneList +
                ", yieldAllList=" + yieldAllList +
                ", yieldNoneList=" + yieldNoneList +
                '}';
    }
}
