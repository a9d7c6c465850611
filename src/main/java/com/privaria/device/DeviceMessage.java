package com.privaria.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's answers on its control port: one JSON object a line, such as
 * {"action":"deletefiles","ret":0}.
 */
public class DeviceMessage {
	public interface DeviceMessageCallback {
		void onMessageResult(String msg);
	}

	public static class DeviceMessageResult {
		public String action;
		public int ret;
	}

	// Null when the line is not such an answer.
	public static DeviceMessageResult parse(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			DeviceMessageResult result = new DeviceMessageResult();
			result.action = json.getString("action");
			result.ret = json.getInt("ret");
			return result;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}
}
