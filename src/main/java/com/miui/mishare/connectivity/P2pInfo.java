/*
 * Carries what a peer needs to reach this device: id, MAC, port, frequency, a ConnectionConfig,
 * hotspot SSID and passphrase, a key and a transfer mode. It travels between devices as UTF-8 JSON
 * bytes (toBytes and parseBytes) and between processes as a Parcel. toBytes leaves out empty
 * strings and zero numbers, and parseBytes fills in defaults, so a round trip can change values.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.miui.mishare.connectivity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.mishare.ConnectionConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pInfo implements Parcelable {
    private String deviceId;

    private int frequency;
    public String macAddress;

    private int port;

    private ConnectionConfig connectionConfig;

    public String password;

    public String ssid;

    public String key;

    public int transferMode;

    public P2pInfo(String deviceId, String macAddress, int port, int frequency,
                   ConnectionConfig connectionConfig,
                   String ssid, String password, int transferMode) {
        this.deviceId = deviceId;
        // macAddress must not be null; it is lower-cased here, but parseBytes stores the received
        // value as it is.
        this.macAddress = macAddress.toLowerCase();
        this.port = port;
        this.frequency = frequency;
        this.connectionConfig = connectionConfig;
        this.ssid = ssid;
        this.password = password;
        this.transferMode = transferMode;
    }

    /**
     * Starts from default field values, so malformed bytes leave nulls and zeros, including a null
     * connectionConfig.
     */
    public P2pInfo(byte[] msg) {
        parseBytes(msg);
    }

    /**
     * Absent string keys become "" and absent numbers become 0. Absent G and M become 1 and absent
     * P becomes 2. For example, {"id":"a","port":8000} gives mac "", freq 0, G 1, M 1, P 2. When
     * "key" or "transfer_mode" is absent, the field keeps its previous value.
     */
    public void parseBytes(byte[] msg) {
        try {
            JSONObject json = new JSONObject(new String(msg, StandardCharsets.UTF_8));
            deviceId = json.optString("id");
            macAddress = json.optString("mac");
            port = json.optInt("port");
            frequency = json.optInt("freq");
            connectionConfig = new ConnectionConfig.Builder()
                    .setGuidingNetworkType(json.optInt("G", 1))
                    .setMainNetworkType(json.optInt("M", 1))
                    .setProtocolType(json.optInt("P", 2))
                    .build();
            if (json.has("key")) {
                key = json.optString("key");
            }
            ssid = json.optString("ssid");
            password = json.optString("psk");
            if (json.has("transfer_mode")) {
                transferMode =
                        json.optInt("transfer_mode", 0);
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, before any field is set, so bad
            // input leaves the object unchanged.
            return;
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side would shift
     * every later value.
     */
    protected P2pInfo(Parcel in) {
        deviceId = in.readString();
        macAddress = in.readString();
        port = in.readInt();
        frequency = in.readInt();
        connectionConfig = in.readParcelable(ConnectionConfig.class.getClassLoader());
        ssid = in.readString();
        password = in.readString();
        key = in.readString();
        transferMode = in.readInt();
    }

    public static final Creator<P2pInfo> CREATOR = new Creator<P2pInfo>() {
        @Override
        public P2pInfo createFromParcel(Parcel in) {
            return new P2pInfo(in);
        }

        @Override
        public P2pInfo[] newArray(int size) {
            return new P2pInfo[size];
        }
    };

    public String getDeviceId() {
        return deviceId;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPort() {
        return port;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public boolean hasDeviceId() {
        return !TextUtils.isEmpty(deviceId);
    }

    /**
     * Returns UTF-8 JSON, or null on a JSONException. connectionConfig must be non-null here.
     */
    public byte[] toBytes() {
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(deviceId)) {
                json.put("id", deviceId);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                json.put("mac", macAddress);
            }
            if (port != 0) {
                json.put("port", port);
            }
            if (frequency != 0) {
                json.put("freq", frequency);
            }
            // A zero type is omitted, and parseBytes then fills in its default, so for example G 0
            // on the sender arrives as G 1.
            if(connectionConfig.getGuidingNetworkType() != 0) {
                json.put("G", connectionConfig.getGuidingNetworkType());
            }
            if(connectionConfig.getMainNetworkType() != 0) {
                json.put("M", connectionConfig.getMainNetworkType());
            }
            if(connectionConfig.getProtocolType() != 0) {
                json.put("P", connectionConfig.getProtocolType());
            }
            if (!TextUtils.isEmpty(ssid)) {
                json.put("ssid", ssid);
            }
            if (!TextUtils.isEmpty(password)) {
                json.put("psk", password);
            }
            if (!TextUtils.isEmpty(key)) {
                json.put("key", key);
            }
            // Written even when 0, unlike the other numbers, so the receiver always overwrites its
            // transfer mode.
            json.put("transfer_mode", transferMode);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "P2pInfo { id=" + deviceId + ", mac=" + macAddress + ", port=" + port + ", " +
                "freq=" + frequency +
                ", config=" + connectionConfig +
                ",ssid=" + ssid +
                ",psk=" + password +
                ",transferMode=" + transferMode + " } ";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(macAddress);
        dest.writeInt(port);
        dest.writeInt(frequency);
        dest.writeParcelable(connectionConfig, flags);
        dest.writeString(ssid);
        dest.writeString(password);
        // Always written so that the Parcel constructor stays aligned
        dest.writeString(key);
        dest.writeInt(transferMode);
    }
}
