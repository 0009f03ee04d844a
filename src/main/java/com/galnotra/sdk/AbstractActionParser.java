/*
 * Turns a server result JSON into an ActionData record and, for the face action, into an Intent.
 * parseAction runs first: it reads the action name and, only when that name is non-empty, its
 * action_data object; createFaceIntent then copies two fields of that object into Intent extras.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 框外协议解析
 */
public abstract class AbstractActionParser extends ThreadedUpdateListener {

	public class ActionData {

		public String action;
		public JSONObject actionData;
		public JSONObject result;
		public JSONObject data;

		/**
		 * The second argument is stored in actionData and the fourth in data.
		 */
		public ActionData(String action, JSONObject data, JSONObject result, JSONObject src) {
			this.action = action;
			this.result = result;
			this.data = src;
			this.actionData = data;
		}

		@Override
		public String toString() {
			return "ActionData{" + "action='" + action + '\'' +
					", actionData=" + actionData +
					", result=" + result +
					", data=" + data +
					'}';
		}
	}

	/**
	 * Returns null unless the action is exactly "face" and both result and actionData are
	 * non-null.
	 */
	public Intent createFaceIntent(ActionData actionData) {
		Intent intent = null;

		if (actionData != null && actionData.result != null && actionData.actionData != null
				&& "face".equals(actionData.action)) {
			intent = new Intent();
			// Missing keys become an empty string and 0, as optString and optInt return.
			intent.putExtra("face_action", actionData.actionData.optString("face_action"));
			intent.putExtra("remaining_chance", actionData.actionData.optInt("remaining_chance"));
		}

		return intent;
	}

	public ActionData parseAction(final JSONObject src, JSONObject result) {
		if (result == null) {
			return null;
		}

		String action = result.optString("action");

		JSONObject actionData = null;

		if (!TextUtils.isEmpty(action)) {
			actionData = result.optJSONObject("action_data");
		}

		return new ActionData(action, actionData, result, src);
	}
}
