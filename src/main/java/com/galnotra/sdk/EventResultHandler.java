/*
 * Turns status updates for codes 4, 7, 310 and 311 into success or failure callbacks. Other codes,
 * and args with fewer than three entries, are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

public class EventResultHandler extends ThreadedUpdateListener {
	public void onSuccess(int requestCode, int status, Map<String, String> data) {}

	public void onFailure(int requestCode, int status, Map<String, String> data) {}
	
	@Override
	public final void onUpdate(int code, Object[] args) {
		switch (code) {
		case 4:
		case 7:
		case 310:
		case 311: {
			// Expects args as {Boolean, Integer, Map}; for example, {false, 1, map} calls
			// onFailure(code, 1, map).
			if (args != null && args.length >= 3) {
				boolean success = (Boolean) args[0];
				if (success) {
					onSuccess(code, (Integer) args[1], (Map<String, String>) args[2]);
				} else {
					onFailure(code, (Integer) args[1], (Map<String, String>) args[2]);
				}
			}
		}
			break;
		}
	}
}
