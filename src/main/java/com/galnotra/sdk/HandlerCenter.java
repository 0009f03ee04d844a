/*
 * Maps fixed integer keys to protocol handler classes; the lazy registry calls create to build the
 * handler for a key, and getHandler reaches it through get. create returns null for any key
 * without a case.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * 协议处理器中心（SDK 进程）：按编号懒创建各请求处理器，SdkRuntime.getHandler(i) 由此取得。
 */
public class HandlerCenter extends LazyRegistry<BaseProtoHandler> {

    /**
     * Keys are sparse: gaps such as 4, 5 and 7 to 9 have no handler here.
     */
    public static final int LOGIN_HANDLER = 0;
    public static final int REGISTER_HANDLER = 1;
    public static final int BIND_HANDLER = 2;
    public static final int REQUEST_SENDER = 3;
    public static final int ACCOUNT_API = 6;
    public static final int ACCOUNT_REQUESTER = 10;
    public static final int FACE_VERIFY_HANDLER = 11;
    public static final int TRACE_LOG_HANDLER = 14;
    public static final int THIRD_PAY_HANDLER = 18;
    public static final int REAL_NAME_VERIFIER = 19;
    public static final int CHECK_ACCOUNT_HANDLER = 20;
    public static final int VERIFY_CODE_HANDLER = 21;

    @Override
    public BaseProtoHandler create(int key) {
        // Each call builds a new handler; any reuse is up to the registry that calls create.
        switch (key) {
            case LOGIN_HANDLER:
                return new LoginHandler();
            case REGISTER_HANDLER:
                return new RegisterHandler();
            case BIND_HANDLER:
                return new BindHandler();
            case REQUEST_SENDER:
                return new RequestSender();
            case ACCOUNT_API:
                return new AccountApi();
            case ACCOUNT_REQUESTER:
                return new AccountRequester();
            case FACE_VERIFY_HANDLER:
                return new FaceVerifyHandler();
            case TRACE_LOG_HANDLER:
                return new TraceLogHandler();
            case THIRD_PAY_HANDLER:
                return new ThirdPayHandler();
            case REAL_NAME_VERIFIER:
                return new RealNameVerifier();
            case CHECK_ACCOUNT_HANDLER:
                return new CheckAccountHandler();
            case VERIFY_CODE_HANDLER:
                return new VerifyCodeHandler();
            default:
                return null;
        }
    }

    public BaseProtoHandler getHandler(int key) {
        return get(key);
    }

    /**
     * Handler 14 sends no requests of its own; LLog uses it only for
     * {@link BaseProtoHandler#reportTraceLog(String, String, int, String)}.
     */
    static class TraceLogHandler extends BaseProtoHandler {
        /**
         * Empty, so any results for this handler are dropped.
         */
        @Override
        public void onResult(int code, Map<String, String> params, Bundle bundle, boolean status, int errCode, JSONObject data) {
        }
    }
}
