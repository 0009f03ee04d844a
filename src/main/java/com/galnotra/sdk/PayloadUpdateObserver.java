/*
 * Dispatches update code 319 to one of two overridable hooks, both empty by default.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 将更新码 319 的结果分发为 json 或 map 回调
 */
public class PayloadUpdateObserver extends ThreadedUpdateListener {

  public void onMapUpdate(final Map<String, String> dst, int reqcode) {
  }

  public void onJsonUpdate(final JSONObject src) {
  }

  @Override
  public void onUpdate(int code, Object[] argv) {

    switch (code) {
      case 319:

        // A three-element success array gives null JSON.
        if (argv == null || argv.length < 3) {
          break;
        }

        // A non-Boolean argv[0] makes this cast throw; on success argv[3] goes to onJsonUpdate, on
        // failure argv[1] (null unless it is a Map) and the Integer argv[2] go to onMapUpdate.
        boolean isSuccess = (boolean) argv[0];
        if (isSuccess) {
          onJsonUpdate((argv.length > 3 ? (JSONObject) argv[3] : null));
        }
        else {
          if (argv[1] instanceof Map) {
            onMapUpdate((Map<String, String>) argv[1], (Integer) argv[2]);
          }
          else {
            onMapUpdate(null, (Integer) argv[2]);
          }
        }
      default:
        break;
    }

  }
}
