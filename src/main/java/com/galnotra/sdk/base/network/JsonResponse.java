/*
 * Turns a raw backend body into an immutable response. Both parse entry points share parseBody for
 * the empty and non-JSON checks. They then differ only in where code and msg are read, and both
 * finish in build, which picks the data object. A null return means the body could not be read at
 * all, which callers must tell apart from a parsed failure code.
 */
package com.galnotra.sdk.base.network;

import android.text.TextUtils;

import com.galnotra.sdk.common.util.LLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed answer of the SDK backend.
 * <p>
 * Format 1 ({@link #parseData}): {"code": 0, "msg": "...", "data": {...}}.
 * Format 2 ({@link #parseDataV2}): {"result": {"code": 0, "msg": "..."}, "data": {...}}.
 * <p>
 * Code 0 means success. {@link #getResult()} is the object holding code and msg (the whole body in
 * format 1). {@link #getData()} is the "data" object; a body without one (typically an error
 * answer) is returned whole, so callers can still read its "code", "msg" or "result".
 */
public class JsonResponse {
    private static final String TAG = "JsonResponse";

    private final String path;
    private final int errCode;
    private final String errMsg;
    private final JSONObject data;
    private final JSONObject result;

    private JsonResponse(String path, int errCode, String errMsg, JSONObject data, JSONObject result) {
        this.path = path;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
        this.result = result;
    }

    /**
     * Parses a format 1 body; an empty or non-JSON body, or one without "code", gives null.
     */
    public static JsonResponse parseData(String path, String body) {
        JSONObject root = parseBody(path, body);
        // The body must be a JSON object with a "code" key, or the result is null.
        if (root == null || !root.has("code")) {
            return null;
        }
        return build(path, root, root);
    }

    /**
     * Parses a format 2 body; an empty or non-JSON body, or one without a "result" object, gives
     * null.
     */
    public static JsonResponse parseDataV2(String path, String body) {
        JSONObject root = parseBody(path, body);
        JSONObject result = root == null ? null : root.optJSONObject("result");
        if (result == null) {
            return null;
        }
        return build(path, root, result);
    }

    private static JsonResponse build(String path, JSONObject root, JSONObject result) {
        // A missing or unreadable "code" gives -1, so isSuccess is false rather than defaulting to
        // success. For example, a format 2 result of {"msg":"x"} yields code -1 and msg "x".
        int code = result.optInt("code", -1);
        String msg = result.optString("msg", "");
        JSONObject data = root.optJSONObject("data");
        // Falling back to the whole root means getData is never null for a parsed response. In
        // format 2 that root still holds "result" as well.
        if (data == null) {
            data = root;
        }
        return new JsonResponse(path, code, msg, data, result);
    }

    private static JSONObject parseBody(String path, String body) {
        // TextUtils.isEmpty treats null and "" alike, so both log a warning and give null.
        if (TextUtils.isEmpty(body)) {
            LLog.w(TAG, "empty response of " + path);
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            LLog.w(TAG, "bad response of " + path + ": " + body);
            return null;
        }
    }

    public boolean isSuccess() {
        return errCode == 0;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "JsonResponse{path=" + path + ", code=" + errCode + ", msg=" + errMsg + ", data=" + data + "}";
    }
}
