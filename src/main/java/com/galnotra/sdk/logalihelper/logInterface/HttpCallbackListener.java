/*
 * initFail takes no argument, so implementers cannot tell one error from another.
 */
package com.galnotra.sdk.logalihelper.logInterface;

import org.json.JSONObject;

/**
 * Result of a log-backend HTTP request: initSuccess with the reply object, initFail on any error.
 */
public interface HttpCallbackListener {

    void initSuccess(JSONObject result);

    void initFail();
}
