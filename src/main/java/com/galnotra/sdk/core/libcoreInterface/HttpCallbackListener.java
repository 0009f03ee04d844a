/*
 * Callback for an HTTP request: it delivers the response as a JSONObject on success, or signals
 * failure with no detail.
 */
package com.galnotra.sdk.core.libcoreInterface;

import org.json.JSONObject;

public interface HttpCallbackListener {
    void success(JSONObject json);

    void fail();
}
