/*
 * Builds the https and wss endpoint strings for a peer at hostname:port, and the version list sent
 * in handshake JSON. fileId is appended as given, with no URL encoding.
 */
package filetransfer.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class WebSocketUrls {

    static String downloadUrl(String hostname, int port, String fileId) {
        return "https://" + hostname + ":" + port + "/download?taskId=" + fileId;
    }

    static String thumbnailPath(String fileId) {
        return "/thumbnail?taskId=" + fileId;
    }

    static String thumbnailUrl(String hostname, int port, String fileId) {
        return "https://" + hostname + ":" + port + thumbnailPath(fileId);
    }

    static String websocketUrl(String hostname, int port) {
        return "wss://" + hostname + ":" + port + "/websocket";
    }

    /**
     * Adds "versions": [1], replacing any existing versions key in json.
     */
    static void putVersions(JSONObject json) throws JSONException {
        JSONArray versions = new JSONArray();
        versions.put(1);
        json.put("versions", versions);
    }
}
