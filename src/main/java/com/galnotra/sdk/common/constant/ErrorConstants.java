/*
 * Integer result codes kept as compile-time constants, read as ErrorConstants.NAME or by
 * implementing the interface. Every code prefixed ERR_SERVER_ is positive. ERR_UNKNOWN and the
 * network, permission, parameter, third-party login, share and pay codes are negative. ERR_SUCCESS
 * is 0.
 */
package com.galnotra.sdk.common.constant;

public interface ErrorConstants {

    /**
     * ERR_UNKNOWN (-1) is distinct from ERR_SERVER_UNKNOWN (1), so a check for one never matches
     * the other.
     */
    int ERR_UNKNOWN = -1;
    int ERR_SUCCESS = 0;

    int ERR_NETWORK = -2;
    int ERR_PERMISSION = -4;
    int ERR_PARAM_NOT_VALID = -5;

    int ERR_LOGIN_THIRD_PARTY_USER_CANCELED = -20;
    int ERR_LOGIN_THIRD_PARTY_USER_AUTH_DENIED = -21;
    int ERR_LOGIN_THIRD_PARTY_NOT_INSTALLED_OR_SUPPORTED = -22;
    int ERR_LOGIN_THIRD_PARTY_REAUTH_REQUIRED = -23;
    int ERR_LOGIN_THIRD_PARTY_APP_MISCONFIG = -24;
    /**
     * Positive even though it lacks the ERR_SERVER_ prefix, so it falls outside the negative group
     * around it.
     */
    int ERR_LOGIN_STATE_INVALID = 11025;

    /**
     * Server codes are not declared in numeric order: 113 comes after 116, and 1001 sits among the
     * 160s. To find an unused value, check the whole list.
     */
    int ERR_SERVER_UNKNOWN = 1;
    int ERR_SERVER_UNDEFINED = 100;

    // 记录不存在
    int ERR_SERVER_RECORD_NOT_FOUND = 101;
    // 用户已注册
    int ERR_SERVER_USER_REGISTERED = 103;
    int ERR_SERVER_CODE_VERIFICATION = 116;
    int ERR_SERVER_VERIFICATION = 113;

    // 手机号已被关联
    int ERR_SERVER_PHONE_ALREADY_ASSOCIATED = 118;

    // 请求参数中缺少已关联账号id
    int ERR_SERVER_NO_ASSOCIATED_ID = 122;

    // 用户已经身份验证
    int ERR_SERVER_IDENTITY_ALREADY = 140;
    // 身份验证用户ID次数受限
    int ERR_SERVER_IDENTITY_USERID_OVER_LIMIT = 141;
    // 身份验证请求ID次数受限
    int ERR_SERVER_IDENTITY_ID_CHECK_TOO_MUCH = 142;
    // 身份认证设备ID异常
    int ERR_SERVER_DEVICE_ID_ODD = 161;
    // 没有平台账号
    int ERR_SERVER_HAS_NO_PLATFORM_ACCOUNT = 164;
    // 关联账号已绑定
    int ERR_SERVER_HAS_BOUND_ALIPAY = 165;

    // 当前平台账号已被封禁
    int ERR_SERVER_USER_FORBIDDEN = 11006;
    int ERR_SERVER_NEVER_REGISTER = 1001;
    // 彩虹糖不足
    int ERR_SERVER_NOT_ENOUGH_VOUCHER = 163;
    // 验证码失败次数受限
    int ERR_SERVER_CAPTCHA_FAIL_LIMIT = 205;

    int ERR_SERVER_ALERT_MSG = 180;

    int ERR_SERVER_DEVICE_IS_EMULATOR = 183;

    int ERR_SERVER_UIN_HAS_BOUND = 12006;

    /**
     * 激活码错误
     */
    int ERR_SERVER_ACTI_CODE_INCORRECT = 150;
    int ERR_SERVER_USER_NOT_REGISTERED = 903;

    int ERR_SERVER_SEND_SMS_FAIL = 132;

    int ERR_SERVER_APP_ACCOUNT_BLOCK = 203;

    int ERR_SERVER_SEND_SMS_LIMIT = 134;

    int ERR_SERVER_USER_CANCENLLING = 144;

    int ERR_SERVER_USER_DEVICEID_USED = 139;

    int ERR_SERVER_VERIFY_FACE_ID = 201;

    int ERR_SERVER_VERIFY_FACE_ID_FAIL = 202;

    int ERR_SERVER_ACC_CREATE_LIMIT = 206;

    int ERR_SERVER_NO_IDENTITY_INFO = 204;

    int ERR_SERVER_IP_CHECK_BLOCK= 207;

    int ERR_SERVER_FACE_ID_IDENTITY = 211;

    int ERR_SERVER_FACE_DEVICE_UNSUPPORTED = 212;

    int ERR_SERVER_FACE_ID_APPLY_LIMIT = 213;


    //需要输入验证码
    int ERR_SERVER_USER_NEED_CAPTCHA = 11027;

    //验证码校验失败
    int ERR_SERVER_USER_CAPTCHA_FAIL  = 11028;

    /**
     * The share codes -67 and -66 lie below the whole pay range of -51 to -40.
     */
    int ERR_SHARE_TO_QQ_USER_CANCEL = -67;
    int ERR_SHARE_TO_QQ_PARAMS_ILLEGAL = -66;

    /**
     * Pay codes run from -40 (user canceled) down to -45, and -50 and -51 follow after a gap.
     */
    int ERR_PAY_THIRD_PARTY_NOT_INSTALLED_OR_SUPPORTED = -45;
    int ERR_PAY_THIRD_PARTY_ITEM_UNAVAILABLE = -44;
    int ERR_PAY_THIRD_PARTY_ITEM_OWNED = -43;
    int ERR_PAY_THIRD_PARTY_PROCESSING = -42;
    int ERR_PAY_THIRD_PARTY_FAILED = -41;
    int ERR_PAY_THIRD_PARTY_USER_CANCELED = -40;

    int ERR_PAY_THIRD_PARTY_REST_POINTS_NOT_ENOUGH = -50;

    int ERR_PAY_UNSAFE_DEVICE = -51;
}
