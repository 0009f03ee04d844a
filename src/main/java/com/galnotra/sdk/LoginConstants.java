/*
 * Integer and string keys shared by the SDK's broadcasts, intents and results.
 */
package com.galnotra.sdk;

public class LoginConstants {

    /**
     * Values for the broadcast "type" extra; LoginBroadcaster sends TYPE_ACCOUNT, TYPE_PAY and
     * TYPE_EXIT.
     */
    public interface BroadcastType {
        int TYPE_LOGIN = 1;
        int TYPE_LOGOUT = 2;
        int TYPE_ACCOUNT = 3;
        int TYPE_PAY = 4;
        int TYPE_SHARE = 5;
        int TYPE_EXIT = 6;
    }

    public interface IntentKeys {
        String ACTION_TYPE_KEY = "ACTION_TYPE";
        String FROM_TYPE_KEY = "FROM_TYPE";
        String LOGIN_TYPE_KEY = "login_type";
        String LOGIN_INFO_KEY = "login_info";

        int REQUEST_CODE = 10101;
    }

    public interface ResultCode {

        int RESULT_SUCCESS = 1;
        int RESULT_FAILURE = 2;
        int RESULT_CANCEL = 3;
        int RESULT_ERROR = 4;
    }

}
