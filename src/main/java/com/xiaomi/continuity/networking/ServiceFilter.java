/*
 * Builds a service filter from a JSON string and serializes it back. It holds three integer lists
 * for medium, device and trusted types, plus a ServiceName parsed from a string. Absent keys leave
 * a field null. toJsonString omits null or empty lists and a null name, so an empty list comes
 * back as null after a round trip.
 */
package com.xiaomi.continuity.networking;

import com.xiaomi.continuity.ServiceName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFilter {
    private List<Integer> mediumTypeFilter;
    private List<Integer> deviceTypeFilter;
    private List<Integer> trustedTypeFilter;
    private ServiceName serviceFilter;

    public ServiceFilter() {
    }

    /**
     * Keys are read in the order device, trusted, serviceFilter, medium, and a JSONException stops
     * parsing at that step. Example: with "trustedTypeFilter": "x", deviceTypeFilter is filled,
     * but serviceFilter and mediumTypeFilter stay null. Text that is not a JSON object leaves all
     * four null.
     */
    public ServiceFilter(String strFilter) {
        //兼容传空的情况
        if (strFilter == null) {
            strFilter = "{}";
        }

        try {
            JSONObject jobj = new JSONObject(strFilter);
            if (jobj.has("deviceTypeFilter")) {
                JSONArray jarr = jobj.getJSONArray("deviceTypeFilter");
                if (jarr != null) {
                    deviceTypeFilter = new ArrayList<>();
                    int size = jarr.length();
                    for (int i = 0; i < size; i++) {
                        // optInt turns an entry that is not a number into 0, so [1, "a", 3]
                        // becomes [1, 0, 3].
                        int type = jarr.optInt(i);
                        deviceTypeFilter.add(type);
                    }
                }
            }

            if (jobj.has("trustedTypeFilter")) {
                JSONArray jarr = jobj.getJSONArray("trustedTypeFilter");
                if (jarr != null) {
                    trustedTypeFilter = new ArrayList<>();
                    int size = jarr.length();
                    for (int i = 0; i < size; i++) {
                        int type = jarr.optInt(i);
                        trustedTypeFilter.add(type);
                    }
                }
            }

            if (jobj.has("serviceFilter")) {
                String serviceFilterjs = jobj.optString("serviceFilter", "");
                serviceFilter = ServiceName.parse(serviceFilterjs);
            }

            if (jobj.has("mediumTypeFilter")) {
                JSONArray jarr = jobj.getJSONArray(("mediumTypeFilter"));
                if (jarr != null) {
                    mediumTypeFilter = new ArrayList<>();
                    int size = jarr.length();
                    for (int i = 0; i < size; i++) {
                        int type = jarr.optInt(i);
                        mediumTypeFilter.add(type);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Getters return the stored list itself, and setters keep the caller's list, so later changes
     * on either side are shared.
     */
    public List<Integer> getDeviceTypeFilter() {
        return deviceTypeFilter;
    }

    public List<Integer> getMediumTypeFilter() {
        return mediumTypeFilter;
    }

    public ServiceName getServiceFilter() {
        return serviceFilter;
    }

    public List<Integer> getTrustedTypeFilter() {
        return trustedTypeFilter;
    }

    public void setDeviceTypeFilter(List<Integer> deviceTypeFilter) {
        this.deviceTypeFilter = deviceTypeFilter;
    }

    public void setMediumTypeFilter(List<Integer> mediumTypeFilter) {
        this.mediumTypeFilter = mediumTypeFilter;
    }

    public void setServiceFilter(ServiceName serviceFilter) {
        this.serviceFilter = serviceFilter;
    }

    public void setTrustedTypeFilter(List<Integer> trustedTypeFilter) {
        this.trustedTypeFilter = trustedTypeFilter;
    }

    /**
     * The name is written in its toMergeString form. If a JSONException occurs, it is swallowed
     * and the keys written before it are returned.
     */
    public String toJsonString() {
        JSONObject jobj = new JSONObject();

        try {
            if (deviceTypeFilter != null && deviceTypeFilter.size() > 0) {
                JSONArray jarr = new JSONArray();
                for (Integer type : deviceTypeFilter) {
                    // The cast unboxes each element, so a null element throws NullPointerException
                    // out of this method, past the JSONException catch.
                    jarr.put((int) type);
                }
                jobj.put("deviceTypeFilter", jarr);
            }

            if (trustedTypeFilter != null && trustedTypeFilter.size() > 0) {
                JSONArray jarr = new JSONArray();
                for (Integer type : trustedTypeFilter) {
                    jarr.put((int) type);
                }
                jobj.put("trustedTypeFilter", jarr);
            }

            if (serviceFilter != null) {
                jobj.put("serviceFilter", serviceFilter.toMergeString());
            }

            if (mediumTypeFilter != null && mediumTypeFilter.size() > 0) {
                JSONArray jarr = new JSONArray();
                for (Integer type : mediumTypeFilter) {
                    jarr.put((int) type);
                }
                jobj.put("mediumTypeFilter", jarr);
            }
        } catch (JSONException e) {
        }

        return jobj.toString();
    }
}
