/*
 * Holds one handshake message and converts it to and from JSON strings. Requests carry cmd and
 * params. Responses carry their body under a key named by cmd, and both kinds carry
 * one_hop_version, which toJson always writes as 2. createResponse answers an appData request by
 * putting the app data into a JSON object stored as the body.
 */
package app.onehop2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.tap.PackageUtils;

import app.util2.MiShareLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class OneHopMessage {
	public String cmd;
	public String params;
	public String body;
	public int version;

	public static OneHopMessage create() {
		return new OneHopMessage();
	}

	/**
	 * Mutates and returns the request itself. For any cmd other than appData, the body is the
	 * empty object string {}. A JSON failure is logged and still leaves a body.
	 */
	public static OneHopMessage createResponse(Context context, OneHopMessage req) {
		JSONObject object = new JSONObject();
		try {
			if ("appData".equals(req.cmd)) {
				String appData = PackageUtils.getAppData(context, req.params);
				MiShareLogger.info("OneHopMsg", "handleRequest| appData=" + appData);
				object.put("appData", appData);
			}
		} catch (JSONException e) {
			MiShareLogger.debugWithThrowable("OneHopMsg", "createResponseMSg", e);
		}
		req.body = object.toString();
		return req;
	}

	/**
	 * Missing fields become 0 or empty strings through optInt and optString; only unparsable JSON
	 * returns null.
	 */
	public static OneHopMessage fromRequest(String json) {
		try {
			JSONObject object = new JSONObject(json);

			OneHopMessage message = new OneHopMessage();
			message.version = object.optInt("one_hop_version");
			message.cmd = object.optString("cmd");
			message.params = object.optString("params");
			return message;
		} catch (JSONException e) {
			Log.e("OneHopMsg", "parseFromRequest", e);
			return null;
		}
	}

	/**
	 * Takes the body from the field named by the request's cmd; for example, cmd "appData" reads
	 * the field appData. A missing field gives an empty body.
	 */
	public static OneHopMessage parseResponse(OneHopMessage req, String json) {
		try {
			JSONObject object = new JSONObject(json);

			OneHopMessage message = new OneHopMessage();
			message.version = object.optInt("one_hop_version");
			message.cmd = req.cmd;
			message.body = object.optString(req.cmd);
			return message;
		} catch (JSONException e) {
			Log.e("OneHopMsg", "parseFromRequest", e);
			return null;
		}
	}

	/**
	 * The response form writes body under cmd only when cmd is non-empty. The request form leaves
	 * out an empty cmd or params, so an empty message yields just the version.
	 */
	public JSONObject toJson(boolean isResponse) {
		JSONObject object = new JSONObject();
		try {
			object.put("one_hop_version", 2);

			if (isResponse) {
				if (TextUtils.isEmpty(this.cmd))
					return object;

				object.put(this.cmd, this.body);
			} else {
				if (!TextUtils.isEmpty(this.cmd)) {
					object.put("cmd", this.cmd);
				}

				if (TextUtils.isEmpty(this.params))
					return object;

				object.put("params", this.params);
			}
		} catch (JSONException e) {
			Log.e("OneHopMsg", "toJson error", e);
		}

		return object;
	}

	@Override
	public String toString() {
		return "OneHopMsg{cmd='" + cmd + "', params='" + params + "', body='" + body + "', oneHopVersion=" + version
				+ "}";
	}

}
