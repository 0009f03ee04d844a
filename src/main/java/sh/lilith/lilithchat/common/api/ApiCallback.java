/*
 * Delivers the answer of an uncached API request to its caller.
 */
package sh.lilith.lilithchat.common.api;

import org.json.JSONObject;

/** The answer of an uncached API call: its data (never null), the error code (0 is success) and message. */
public interface ApiCallback {
    void onResponse(JSONObject response, int errCode, String errMsg);
}
