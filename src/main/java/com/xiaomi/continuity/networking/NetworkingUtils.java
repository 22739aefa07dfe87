package com.xiaomi.continuity.networking;

import android.util.JsonReader;

import com.xiaomi.continuity.netbus.utils.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;

public class NetworkingUtils {
    private static final String TAG = "NetworkingUtils";
    public static class MiwearServiceInfo {
        private long capability;

        public long getCapability() {
            return this.capability;
        }
        public void setCapability(long capability) {
            this.capability = capability;
        }
    }

    /**
     * Bytes are decoded with the platform default charset. Data that is not a JSON object, or a
     * capability that is not a number, is caught like an IOException: the info is then returned
     * with capability left as set, which is 0 if not yet read. If "capability" repeats, the last
     * value wins.
     */
    public static MiwearServiceInfo parseMiwearServiceData(byte[] data) {
        Objects.requireNonNull(data);
        NetworkingUtils.MiwearServiceInfo info = new MiwearServiceInfo();
        try {
            String infoStr = new String(data);
            JsonReader jsonReader = new JsonReader(new StringReader(infoStr));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if (jsonReader.nextName().equals("capability")) {
                    info.setCapability(jsonReader.nextLong());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            Log.i(TAG, "parse miwear service info: " + e.getMessage());
        }
        return info;
    }
}
