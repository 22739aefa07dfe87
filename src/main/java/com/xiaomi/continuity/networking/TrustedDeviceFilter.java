/*
 * Collects options for a trusted-device query and turns them into a JSON filter string.
 */
package com.xiaomi.continuity.networking;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedDeviceFilter {
    private List<Integer> typeFilter;
    private String servicesFilter;
    private boolean syncCloud = false;
    private boolean containsOffline = false;

    /**
     * set  devices that support contains offline or not
     */
    public void setContainsOffline(boolean containsOffline) {
        this.containsOffline = containsOffline;
    }

    /**
     * set the device types to filter by
     */
    public void setDeviceType(List<Integer> type) {
        this.typeFilter = type;
    }

    public void setServiceFitler(String serviceFilter) {
        this.servicesFilter = serviceFilter;
    }

    /**
     * set devices that support in the cloud or not
     */
    public void setSyncCloud(boolean syncCloud) {
        this.syncCloud = syncCloud;
    }

    /**
     * typeFilter appears only when non-empty and serviceFilter only when set, while both booleans
     * are always written. With nothing set the result is
     * {"syncCloud":false,"containsOffline":false}. The service string goes under the key
     * serviceFilter. If a JSONException occurs, it is swallowed and the partial object is
     * returned.
     */
    public String toFilterString() {
        JSONObject jobj = new JSONObject();

        try {
            if (typeFilter != null && typeFilter.size() > 0) {
                JSONArray jarr = new JSONArray();
                for (Integer type : typeFilter) {
                    jarr.put((int) type);
                }
                jobj.put("typeFilter", jarr);
            }

            if (servicesFilter != null) {
                jobj.put("serviceFilter", servicesFilter);
            }

            jobj.put("syncCloud", syncCloud);
            jobj.put("containsOffline", containsOffline);
        } catch (JSONException e) {
        }

        return jobj.toString();
    }
}
