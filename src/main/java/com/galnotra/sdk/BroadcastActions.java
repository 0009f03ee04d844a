/*
 * Collects the SDK's shared constants under one namespace: flag and result codes, request paths
 * and parameter keys, config and preference key strings, payment parameters and event numbers.
 * ApiEndpoints is the only part with behaviour. Its static initializer fills a map from integer
 * request codes to API paths, and it keeps a mutable static environment number. Its host, port and
 * diagnostic-path helpers choose between two answers by asking StrategyFactory whether the
 * SdkFlag.TYPE_DEBUG switch is on. It also builds query strings, resolves URL hosts to IP strings
 * and derives a LoginType from request parameters. PrefKeys builds several keys from SdkRuntime's
 * package name when the class loads, so SdkRuntime must be ready before PrefKeys is first touched.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.logalihelper.PreferenceStore;
import android.content.Context;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final, with only nested types and no members of its own, so it is never instantiated and serves
 * purely as a namespace; callers write BroadcastActions.ApiEndpoints.LOGIN_PATH and so on.
 */
public final class BroadcastActions {
    /**
     * Interface fields are implicitly public static final, so each of these groups is a set of
     * compile-time constants that javac inlines into callers; changing a value needs callers
     * recompiled too.
     */
    public interface ModeFlags
    {
        int SDK_MODE_DYNAMIC = 1;
        int SDK_MODE_STATIC = 0;
    }

    /**
     * Only the values 0 and 1 are defined, so any other status integer falls outside this set.
     */
    public interface StatusFlags
    {
        int SDK_STATUS_INVALID = 0;
        int SDK_STATUS_VALID   = 1;
    }

    public interface ToggleFlags
    {
        int TOGGLE_ON = 1;
        int TOGGLE_OFF = 0;
    }

    /**
     * Each value is identical to the number in its name, so the name adds no mapping beyond the
     * literal.
     */
    public interface RequestCodes
    {
        int REQUEST_CODE_100001 = 100001;
        int REQUEST_CODE_100002	= 100002;
    }

    /**
     * Pairs a string key with an integer version 1, kept in one interface so both travel together.
     */
    public interface LoginInterfaceKeys
    {
        String LOGIN_INTERFACE_KEY     = "loginInterface";
        int    LOGIN_INTERFACE_VERSION = 1;
    }

    /**
     * Parameter names follow the OAuth 1.0a flow: the authenticate page is opened with
     * oauth_token, and the redirect back carries oauth_token and oauth_verifier, while
     * oauth_token_secret and user_id are read from the access-token exchange that
     * TWITTER_ACCESS_TOKEN_PATH (code 306) fronts.
     */
    public interface TwitterOauthKeys {
        String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";

        String OAUTH_TOKEN  = "oauth_token";

        String OAUTH_VERIFIER = "oauth_verifier";

        String OAUTH_TOKEN_SECRET = "oauth_token_secret";

        String  USER_ID = "user_id";

    }

    /**
     * Groups the HTTPS request paths, request and response key names, the code-to-path table, the
     * current environment, and the helpers that pick hosts and ports according to the debug
     * switch.
     */
    public static final class ApiEndpoints
    {
        /**
         * Log tag passed to LLog.w when URL encoding fails inside buildRequestParams.
         */
        public static final String TAG                     = "HttpsConstants";

        public static final String PLATFORM_RES_HOST       = "platform-res.vendor.example";

        /**
         * Fallback returned by getPort whenever the debug switch is off or no custom port was
         * stored.
         */
        public static final int HTTPS_PORT                 = 443;

        /**
         * LILITH_CLOUD_DIAGNOSE_PATH returns the same literals instead of referring to these
         * constants, so editing one of them does not change the other.
         */
        public static final String DIAG_PATH               = "/gear/diag";
        public static final String DIAG_TEST_PATH          = "/gear/diag_test";

        /**
         * setEnvironment accepts only ENV_ONE and ENV_TWO; ENV_ZERO is the starting value and
         * cannot be set again through that method.
         */
        public static final int    ENV_ZERO                = 0;
        public static final int    ENV_ONE                 = 1;
        public static final int    ENV_TWO                 = 2;

        /**
         * DEV_PORT_KEY is the preference name that getPort reads when the debug switch is on.
         */
        public static final String DEV_HOST_KEY            = "lilith_dev_host";
        public static final String DEV_PORT_KEY            = "lilith_dev_port";

        // https接口路径
        public static final String LOGIN_PATH = "/v2/api/sdk/login"; //login api路径，请求号1
        public static final String REGISTER_PATH = "/v2/api/sdk/register"; //register api路径，请求号2
        public static final String BIND_V2_PATH = "/v2/api/sdk/lilith_account/bind_v2"; //请求号3
        /**
         * Same path string as BIND_V2_PATH, so request codes 3 and 11 in pathByCode resolve to one
         * endpoint.
         */
        public static final String BIND_V2_PATH_ALT = "/v2/api/sdk/lilith_account/bind_v2"; //请求号11
        public static final String BIND_PATH = "/v2/api/sdk/account/bind"; //请求号312
        public static final String ASSOCIATE_PATH = "/v2/api/sdk/account/associate"; //其他账号关联到本账号, 请求号5
        public static final String SEND_CODE_LOGIN_PATH = "/v2/api/sdk/send_code/login"; //请求号20
        /**
         * Request codes 20 and 23 both use SEND_CODE_LOGIN_PATH, while this associate variant is
         * reached only through code 22.
         */
        public static final String SEND_CODE_ASSOCIATE_PATH = "/v2/api/sdk/send_code/associate"; //请求号22
        public static final String SEND_CODE_FIND_PASS_PATH = "/v2/api/sdk/send_code/find_pass"; // 请求号21
        public static final String PAY_APPLY_PATH = "/v2/api/sdk/pay/apply"; //预支付接口请求 请求号40
        /**
         * Has no entry in pathByCode, so callers reach it by the constant rather than by a request
         * code; the same holds for several paths below, such as SERVER_LIST_PATH, SHARELINK_PATH
         * and SDK_LATEST_PATH.
         */
        public static final String PAY_PURCHASE_PATH = "/v2/api/sdk/pay/purchase";
        /**
         * Lacks the /v2 prefix, as do VERIFY_SMS_CODE_PATH and HEART_BEAT_PATH; pathByCode still
         * maps it under code 60 with the prefix-free string.
         */
        public static final String FIND_PASS_CHECK_PATH = "/api/sdk/find_pass/check"; //请求号60
        public static final String FIND_PASS_RESET_PATH = "/v2/api/sdk/find_pass/reset"; //请求号4
        public static final String RESET_QUICK_PATH = "/v2/api/sdk/account/reset_quick";
        public static final String VERSION_PATH = "/v2/api/sdk/version"; // SDK升级接口，请求号319
        public static final String SERVER_LIST_PATH = "/serverlist.txt";
        public static final String GET_REQUESTS_PATH = "/v2/api/sdk/relation/get_requests";
        public static final String QUERY_APPUID_PATH = "/v2/api/sdk/account/query_appuid"; // 请求号41
        public static final String GET_IDS_BY_FBIDS_PATH = "/v2/api/sdk/relation/get_ids_by_fbids";
        public static final String UPDATE_RN_INFO_PATH = "/v2/api/sdk/account/update_rn_info"; //请求号300, 实名认证
        public static final String REMOVE_RN_INFO_PATH = "/v2/api/sdk/account/remove_rn_info"; //请求号302,  清除实名认证信息
        public static final String UNBIND_PATH = "/v2/api/sdk/account/unbind";  //  解绑，请求号 6
        public static final String SEND_CODE_FIND_PASSWORD_PATH = "/v2/api/sdk/send_code/find_password"; //请求号24
        public static final String RESET_PASSWORD_PATH = "/v2/api/sdk/find_pass/reset_password"; //请求号7
        public static final String CONSUME_POINTS_PATH = "/v2/api/sdk/pay/consume_lilith_points";
        public static final String QUERY_POINTS_PATH = "/v2/api/sdk/pay/query_lilith_points";
        public static final String UPDATE_ALIPAY_PATH = "/v2/api/sdk/account/update_alipay_info"; // 请求号301
        public static final String CHECK_CHARGE_LIMIT_PATH = "/v2/api/sdk/account/check_charge_limit"; // 请求号303
        public static final String CAPTCHA_PATH = "/v2/api/sdk/account/captcha"; // 请求号304
        public static final String TWITTER_REQUEST_TOKEN_PATH = "/v2/api/sdk/account/twitter_request_token"; // 请求号305
        public static final String TWITTER_ACCESS_TOKEN_PATH = "/v2/api/sdk/account/twitter_access_token"; // 请求号306
        public static final String PAY_EXTENSION_PATH = "/v2/api/sdk/pay/extension"; // 请求号313
        public static final String RESET_AUTO_LOGIN_PATH = "/v2/api/sdk/find_pass/reset_auto_login"; // 请求号9
        public static final String SHARELINK_PATH = "/sharelink";
        public static final String USER_UPDATE_PATH = "/api/v1/push/user_update"; // 请求号500
        public static final String SDK_LATEST_PATH = "/sdk_latest.json";

        public static final String CHECK_ACCOUNT_PATH = "/v2/api/sdk/lilith_account/check_account"; // 请求号 307
        public static final String LILITH_SEND_CODE_PATH = "/v2/api/sdk/lilith_account/send_code"; // 请求号 308
        public static final String LILITH_VERIFY_CODE_PATH = "/v2/api/sdk/lilith_account/verify_code"; // 请求号 309
        public static final String LILITH_CODE_RESET_PASS_PATH = "/v2/api/sdk/lilith_account/code_reset_pass"; // 请求号 310
        public static final String LILITH_OLDPASS_SET_PASS_PATH = "/v2/api/sdk/lilith_account/oldpass_set_pass"; //请求号311

        public static final String SEND_CODE_TEST_PATH = "/v2/api/sdk/send_code/test"; //请求号10
        public static final String VERIFY_SMS_CODE_PATH = "/api/sdk/send_code/verify_sms_code"; // 请求号318
        /**
         * Two heart-beat paths exist: this prefix-free one is served under code 316, and
         * HEART_BEAT_PATH_ALT with /v2 under code 42.
         */
        public static final String HEART_BEAT_PATH = "/api/sdk/account/heart_beat"; // 请求号316
        public static final String RN_AUTH_VIETNAM_PATH = "/v2/api/sdk/rn_auth/vietnam"; // 320
        public static final String HEART_BEAT_PATH_ALT = "/v2/api/sdk/account/heart_beat"; // 请求号42
        public static final String VIP_RED_POINT_PATH = "/public/v1/vip/red_point"; // 请求号317

        // --------------------- https 参数 KEY ----------------------------------
        public static final String PLAYER_ID_KEY = "player_id";
        public static final String ACCOUNT_KEY = "account";
        public static final String PASS_KEY = "pass";
        public static final String OLD_PASS_KEY = "old_pass";
        public static final String TYPE_KEY = "type";
        public static final String AUTH_TYPE_KEY = "auth_type";
        public static final String APP_UID_KEY = "app_uid";
        public static final String TOKEN_SECRET_KEY = "token_secret";
        public static final String HAS_PASS_KEY = "has_pass";
        public static final String APP_TOKEN_KEY = "app_token";
        public static final String VERIFIER_KEY = "verifier";
        public static final String RESULT_KEY = "result";
        public static final String PAY_TYPE_KEY = "pay_type";
        public static final String TOKEN_KEY = "token";
        /**
         * Several _ALT and _ALT2 keys repeat a string already defined above, for example
         * RESULT_KEY and RESULT_KEY_ALT are both "result"; equal values make them interchangeable
         * in any map lookup.
         */
        public static final String RESULT_KEY_ALT = "result";
        public static final String DEVELOPER_PAYLOAD_KEY = "developer_payload";

        public static final String SMS_TOKEN_KEY = "sms_token";
        public static final String MSG_KEY = "msg";
        public static final String APP_ID_KEY = "app_id";
        public static final String LILITH_HOST_KEY = "lilith_host";
        public static final String CODE_KEY = "code";
        public static final String GAME_ID_KEY = "game_id";
        public static final String CAPTCHA_ID_KEY = "captcha_id";
        public static final String DATA_KEY = "data";
        public static final String USER_NAME_KEY = "user_name";
        public static final String CHANNEL_ID_KEY = "channel_id";

        public static final String HAS_PASS_KEY_ALT = "has_pass";

        public static final String IS_REG_KEY = "is_reg";

        public static final String ANDROID_ID_KEY = "android_id";

        public static final String HAS_APP_UID_KEY = "has_app_uid";

        public static final String ID_KEY = "id";

        public static final String GOOGLE_AID_KEY = "google_aid";

        public static final String DATA_KEY_ALT = "data";
        public static final String CODE_KEY_ALT = "code";

        public static final String OS_TYPE_KEY = "os_type";
        public static final String FACE_WB_APP_ID_KEY = "face_wb_app_id";
        public static final String CONTEXT_KEY = "context";

        public static final String OS_VERSION_KEY = "os_version";
        public static final String FACE_PRE_APPLY_PARAMS_KEY = "face_pre_apply_params";
        public static final String ASSOC_TYPE_KEY = "assoc_type";
        public static final String TYPE_KEY_ALT = "type";

        public static final String APP_VERSION_KEY = "app_version";
        public static final String ACTION_KEY = "action";
        public static final String PLAT_TYPE_KEY = "plat_type";
        public static final String DEVICE_MODEL_KEY = "device_model";
        public static final String ACTION_DATA_KEY = "action_data";
        public static final String DEVICE_ID1_KEY = "device_id1";
        public static final String DEVICE_ABI_KEY = "device_abi";
        public static final String FACE_KEY = "face";
        public static final String DEVICE_ID2_KEY = "device_id2";
        public static final String SDK_VERSION_KEY = "sdk_version";
        public static final String QCLOUD_FACE_APP_ID_KEY = "qcloud_face_app_id";
        public static final String THIRD_PARTY_OPEN_ID_KEY = "third_party_open_id";
        public static final String ENV_ID_KEY = "env_id";
        public static final String ONLINE_LIMIT_KEY = "online_limit";
        public static final String THIRD_PARTY_ACCESS_TOKEN_KEY = "third_party_access_token";
        public static final String APP_UID_KEY_ALT = "app_uid";
        public static final String EULA_VERSION_KEY = "eula_version"; //协议版本
        public static final String USER_EXTRA_KEY = "user_extra";
        public static final String APP_TOKEN_KEY_ALT = "app_token";
        public static final String PACK_NAME_KEY = "pack_name"; //应用包名
        public static final String UID_KEY = "uid";
        public static final String LANG_KEY = "lang";
        public static final String ACCESS_TOKEN_KEY = "access_token";
        public static final String VERSION_KEY = "version";
        public static final String IS_REG_KEY_ALT = "is_reg";
        public static final String TOKEN_KEY_ALT = "token";
        public static final String ID_KEY_ALT = "id";
        public static final String REQ_ID_KEY = "req_id";
        public static final String BINDINGS_KEY = "bindings";
        public static final String PAGE_KEY = "page";
        public static final String PHONE_KEY = "phone";
        public static final String ACTIVATION_CODE_KEY = "activation_code";
        public static final String EMAIL_KEY = "email";
        public static final String FB_IDS_KEY = "fb_ids";
        public static final String REGION_KEY_ALT = "region";
        public static final String IDENTITY_CODE_KEY = "identity_code";
        public static final String UPGRADE_KEY = "upgrade";
        public static final String BIRTHDAY_KEY = "birthday";
        public static final String NOTIFY_KEY = "notify";
        public static final String NAME_KEY = "name";
        public static final String MSG_KEY_ALT = "msg";
        public static final String SEX_KEY = "sex";
        public static final String URL_KEY = "url";
        public static final String IDENTITY_PLACE_KEY = "identity_place";
        public static final String SERVER_LIST_KEY = "server_list";
        public static final String IDENTITY_DATE_KEY = "identity_date";
        public static final String IS_CODE_NECESSARY_KEY = "is_code_necessary";
        public static final String IDENTITY_EMAIL_KEY = "identity_email";
        public static final String CODE_URL_KEY = "code_url";
        public static final String IDENTITY_PHONE_KEY = "identity_phone";
        public static final String ERROR_KEY = "error";
        public static final String REST_POINTS_KEY = "rest_points";

        public static final String CODE_KEY_ALT2 = "code";
        public static final String ALIPAY_ACCOUNT_KEY = "alipay_account";
        public static final String MESSAGE_KEY = "message";
        public static final String QQ_NICKNAME_KEY = "qq_nickname"; //QQ昵称
        public static final String LILITH_BINDINGS_KEY = "lilith_bindings";
        public static final String WX_NICKNAME_KEY = "wx_nickname"; //微信昵称
        public static final String WB_NICKNAME_KEY = "wb_nickname"; //微博昵称
        public static final String ID_KEY_ALT2 = "id";
        public static final String FB_NICKNAME_KEY = "fb_nickname"; //FB昵称
        public static final String PLAYER_ID_KEY_ALT = "player_id";
        public static final String GPL_NICKNAME_KEY = "gpl_nickname"; //GPlus昵称
        public static final String IDENTITY_KEY = "identity";
        public static final String CAPTCHA_TYPE_KEY = "captcha_type";
        public static final String IS_ADULT_KEY = "is_adult";
        public static final String CAPTCHA_TICKET_KEY = "captcha_ticket";
        public static final String IS_RN_KEY = "is_rn";
        public static final String CAPTCHA_RANDSTR_KEY = "captcha_randstr";
        public static final String MAINT_KEY = "maint";
        public static final String EXT_KEY = "ext";
        public static final String IS_MAINT_KEY = "is_maint";
        public static final String POOL_ID_KEY = "pool_id";
        public static final String BUTTON_KEY = "button";
        public static final String LANG_KEY_ALT = "lang";
        public static final String CHARGE_LIMIT_KEY = "charge_limit";
        public static final String AMOUNT_KEY = "amount";
        public static final String IS_SAFE_KEY = "is_safe";
        public static final String NOTIFY_URL_KEY = "notify_url";
        public static final String LIMIT_DEVICES_KEY = "limit_devices";
        public static final String VERIFY_SERVICE_TYPE_KEY = "verify_service_type";
        public static final String IP_KEY = "ip";
        public static final String NOTIFY_RESULT_KEY = "notify_result";
        public static final String OPEN_ID_KEY = "open_id";
        public static final String TOKEN_KEY_ALT2 = "token";
        public static final String LILITH_ID_KEY = "lilith_id";
        // --------------------- end https 参数 KEY ----------------------------------

        public static final Set<Integer> codeSet = new HashSet<>();
        /**
         * Filled exactly once by the static block below when ApiEndpoints loads; a code with no
         * entry yields null from get, so callers must handle that case. Being a public HashMap,
         * any caller can also add or replace entries at runtime.
         */
        public static final Map<Integer, String> pathByCode =  new HashMap<Integer, String>();
        static {
            pathByCode.put(1, LOGIN_PATH);
            pathByCode.put(2, REGISTER_PATH);
            pathByCode.put(3, BIND_V2_PATH);
            // Example: pathByCode.get(3) and pathByCode.get(11) return the same bind_v2 path
            // string.
            pathByCode.put(11, BIND_V2_PATH_ALT);
            pathByCode.put(312, BIND_PATH);
            pathByCode.put(20, SEND_CODE_LOGIN_PATH);
            pathByCode.put(40, PAY_APPLY_PATH);
            pathByCode.put(21, SEND_CODE_FIND_PASS_PATH); // 忘记密码
            pathByCode.put(60, FIND_PASS_CHECK_PATH); // 忘记密码
            pathByCode.put(4, FIND_PASS_RESET_PATH);
            pathByCode.put(22, SEND_CODE_ASSOCIATE_PATH);
            pathByCode.put(5, ASSOCIATE_PATH);
            // Code 23 maps to the same path as code 20, so both send the login code request.
            pathByCode.put(23, SEND_CODE_LOGIN_PATH);
            pathByCode.put(24, SEND_CODE_FIND_PASSWORD_PATH); // 忘记密码
            pathByCode.put(300, UPDATE_RN_INFO_PATH);
            pathByCode.put(320, RN_AUTH_VIETNAM_PATH);
            // Code 42 selects the /v2 heart beat, whereas code 316 further down selects the
            // prefix-free one.
            pathByCode.put(42, HEART_BEAT_PATH_ALT);
            pathByCode.put(302, REMOVE_RN_INFO_PATH);
            pathByCode.put(6, UNBIND_PATH);
            pathByCode.put(7, RESET_PASSWORD_PATH); // 重置密码
            pathByCode.put(301, UPDATE_ALIPAY_PATH);
            pathByCode.put(303, CHECK_CHARGE_LIMIT_PATH);
            pathByCode.put(304, CAPTCHA_PATH);
            pathByCode.put(305, TWITTER_REQUEST_TOKEN_PATH); // twitter token
            pathByCode.put(306, TWITTER_ACCESS_TOKEN_PATH); // twitter token
            pathByCode.put(41, QUERY_APPUID_PATH); // 查询appuid
            pathByCode.put(313, PAY_EXTENSION_PATH); //  支付扩展接口
            // The only code in the 500 range; it selects a push user-update path that sits outside
            // the /v2/api/sdk tree.
            pathByCode.put(500, USER_UPDATE_PATH);
            pathByCode.put(307, CHECK_ACCOUNT_PATH);
            pathByCode.put(308, LILITH_SEND_CODE_PATH);
            pathByCode.put(309, LILITH_VERIFY_CODE_PATH);
            pathByCode.put(310, LILITH_CODE_RESET_PASS_PATH);
            pathByCode.put(311, LILITH_OLDPASS_SET_PASS_PATH);
            pathByCode.put(9, RESET_AUTO_LOGIN_PATH);
            pathByCode.put(10, SEND_CODE_TEST_PATH); // 测试验证码
            pathByCode.put(318, VERIFY_SMS_CODE_PATH);
            pathByCode.put(317, VIP_RED_POINT_PATH);
            pathByCode.put(316, HEART_BEAT_PATH);
            pathByCode.put(319, VERSION_PATH);
        }

        /**
         * Shared mutable state read through getEnvironment; it starts at ENV_ZERO and only
         * setEnvironment moves it to 1 or 2.
         */
        public static int environment = 0;// 默认为0
        // 设置环境
        public static boolean setEnvironment(int environment){
            // Example: setEnvironment(2) stores 2 and returns true, while setEnvironment(0) or
            // setEnvironment(5) leaves the field as it was and returns false.
            if (environment == ENV_ONE || environment == ENV_TWO){
                // The parameter shadows the static field, so the field has to be written through
                // the class name.
                ApiEndpoints.environment = environment;
                return true;
            }
            return false;
        }
        // 获取当前环境编号
        public static int getEnvironment(){
            return environment;
        }
        public static final List<String> getHostList(){
            // Builds a fresh list on every call, so callers may change the returned list without
            // touching the shared host list.
            List<String> hostList = new ArrayList<>();
            // With the debug switch on, the list holds one test host; otherwise it holds every
            // entry of ServerAddresses.GLOBAL_HOST_LIST in that list's order.
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                hostList.add("apptest.vendor.example");
            } else {
                hostList.addAll(ServerAddresses.GLOBAL_HOST_LIST);
            }
            return hostList;
        }

        // debug模式下优先使用本地配置的端口
        public static final int getPort(){
            // The stored port is consulted only in debug mode; with the switch off the method
            // returns HTTPS_PORT without reading preferences.
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                // Reads through PreferenceStore using SdkRuntime's context, with 0 as the default
                // when nothing was saved under DEV_PORT_KEY.
                int port = PreferenceStore.getInstance(SdkRuntime.getInstance().getContext()).getInt(DEV_PORT_KEY, 0);
                // Zero means unset. Example: a stored 8443 is returned as is, while a missing
                // entry reads as 0 and falls through to 443.
                if (port != 0) {
                    return port;
                }
            }
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return HTTPS_PORT;
        }

        /**
         * Named like a constant but evaluated on every call, so the answer follows the debug
         * switch at the moment of the call; it pairs with LILITH_CLOUD_TEST_PORT.
         */
        public static final String LILITH_CLOUD_TEST_HOST() {
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                return "203.0.113.10";
            }
            return "led.vendor.example";
        }

        /**
         * Debug mode gives 4000 and otherwise 443, matching the two branches of
         * LILITH_CLOUD_TEST_HOST.
         */
        public static final int LILITH_CLOUD_TEST_PORT()
        {
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                return 4000;
            }
            return 443;
        }

        /**
         * Debug mode gives 8882 and otherwise 80; it pairs with LILITH_CLOUD_ALT_TEST_HOST.
         */
        public static final int LILITH_CLOUD_AltTEST_PORT()
        {
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                return 8882;
            }

            return 80;
        }

        /**
         * Returns one fixed IP string in debug mode and a different fixed IP string otherwise.
         */
        public static final String LILITH_CLOUD_ALT_TEST_HOST() {
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                return "203.0.113.20";
            }
            return "203.0.113.30";
        }

        /**
         * Returns the same host name whichever way the debug switch is set.
         */
        public static final String LILITH_CLOUD_ALI_HOST() {
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return "apptest.vendor.example";
        }

        /**
         * Returns 11090 in both modes.
         */
        public static final int LILITH_CLOUD_ALI_PORT()
        {
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return 11090;
        }

        /**
         * Switches between the test and normal diagnostic paths, which hold the same strings as
         * DIAG_TEST_PATH and DIAG_PATH.
         */
        public static final String LILITH_CLOUD_DIAGNOSE_PATH() {
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG)) {
                return "/gear/diag_test";
            }
            return "/gear/diag";
        }

        /**
         * Returns an empty string in both modes, as DEFAULT_STRING does.
         */
        public static final String EMPTY_STRING() {
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return "";
        }

        /**
         * Returns 0 in both modes.
         */
        public static final int DEFAULT_INT() {
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return 0;
        }

        public static final String DEFAULT_STRING() {
            StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG);
            return "";
        }

        /**
         * Account-state strings compared against server values; NORMAL is the only one without a
         * timeout or forbidden suffix.
         */
        public static final class AccountState
        {
            public static final String	CHILDREN_TIMEOUT      = "children_timeout";
            public static final String	CHILDREN_FORBIDDEN    = "children_forbidden";
            public static final String 	GUEST_TIMEOUT         = "guest_timeout";
            public static final String	NORMAL	              = "normal";
        }

        // 解析host
        public static List<String> resolveHostAddresses(URL url){
            // Returns an empty list, never null, when the URL is null, the host cannot be resolved
            // or no addresses come back.
            List<String> ipList = new ArrayList<>();
            if(url!=null) {
                try {
                    // InetAddress.getAllByName may do a blocking DNS lookup, so on Android this
                    // must run off the main thread or the platform throws
                    // NetworkOnMainThreadException. A literal IP host is returned without any
                    // lookup.
                    InetAddress[] ia = InetAddress.getAllByName(url.getHost());
                    if (ia != null && ia.length > 0) {
                        for (InetAddress inetAddress : ia) {
                            if (inetAddress != null) {
                                // getHostAddress gives the textual form, dotted for IPv4 and
                                // colon-separated for IPv6, so the list can mix both families.
                                String ip = inetAddress.getHostAddress();
                                ipList.add(ip);
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    // A failed lookup is only printed, and the method still returns whatever the
                    // list holds at that point, which is empty.
                    e.printStackTrace();
                }
            }
            return ipList;
        }

        /**
         * Single-address variant: getByName returns the first address the resolver gives, and the
         * result is null for a null URL or a failed lookup, so callers must check for null.
         */
        public static String resolveHostAddress(URL url){
            String ip = null;
            if(url!=null) {
                String host = url.getHost();
                try {
                    ip = InetAddress.getByName(host).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            return ip;
        }

        /**
         * 构建 requestParams
         */
        public static String buildRequestParams(Map<String,String> params, boolean valuePackagedWithQuotationMarks, boolean turnEscape){
            // Stays null only when params is null; an empty map yields an empty string.
            String result = null;
            if(params!=null){
                // Pairs come out in the map's key iteration order, which a HashMap does not fix;
                // pass a LinkedHashMap or TreeMap when the order matters, for example when the
                // string is signed.
                Set<String> paramNameSet = params.keySet();
                if(paramNameSet!=null){
                    StringBuilder requestParamBuilder = new StringBuilder();
                    // The separator goes before every written name except the first, so there is
                    // never a leading or trailing '&'; null keys are skipped without adding a
                    // separator.
                    boolean first = true;
                    for (String paramName : paramNameSet) {
                        if(paramName!=null) {
                            if (first) {
                                first = false;
                            } else {
                                requestParamBuilder.append("&");
                            }
                            if (turnEscape) {
                                try {
                                    // URLEncoder uses form encoding, so a space becomes '+' rather
                                    // than %20. If encoding ever threw, the name would be missing
                                    // while its '&' was already written.
                                    String encoderParamName = URLEncoder.encode(paramName, "UTF-8");
                                    requestParamBuilder.append(encoderParamName);

                                } catch (UnsupportedEncodingException e) {
                                    LLog.w(TAG, "buildRequestParams:", e);
                                }
                            } else {
                                requestParamBuilder.append(paramName);
                            }
                            // 对请求参数的value做 packaged with quotation marks 处理
                            String paramValue = params.get(paramName);
                            // A null value writes the bare name with no '='. Example, escaping on
                            // and quotes off: {a="1 2", b=null} gives "a=1+2&b", or "b&a=1+2"
                            // depending on iteration order.
                            if (paramValue != null) {
                                requestParamBuilder.append("=");
                                // Quotes wrap the value after encoding, so they themselves are
                                // never percent-encoded; with escaping on, any quote inside the
                                // value becomes %22. Example: {k="x"} with both flags on gives
                                // k="x" with literal quotes.
                                if (valuePackagedWithQuotationMarks) {
                                    requestParamBuilder.append("\"");
                                }
                                if (turnEscape) {
                                    try {
                                        paramValue = URLEncoder.encode(paramValue, "UTF-8");
                                        requestParamBuilder.append(paramValue);
                                    } catch (UnsupportedEncodingException e) {
                                        LLog.w(TAG, "buildRequestParams:", e);
                                    }
                                } else {
                                    requestParamBuilder.append(paramValue);
                                }
                                if (valuePackagedWithQuotationMarks) {
                                    requestParamBuilder.append("\"");
                                }
                            }
                        }
                    }
                    result = requestParamBuilder.toString();
                }
            }
            return result;
        }

        // 构建 query 字符串
        public static String buildQuery(Map<String,String> params){
            // Escaped and unquoted form used for URL queries. Example: {page="2"} gives "page=2".
            return buildRequestParams(params, false, true);
        }

        // 从请求参数解析登录类型
        public static LoginType parseLoginType(Map<String, String> reqParams){
            // A null map skips parsing and returns TYPE_NONE.
            LoginType loginType = LoginType.TYPE_NONE;
            if(reqParams != null){
                int type = -1;
                // A missing key leaves -1. A present but non-numeric or null value makes
                // Integer.parseInt throw NumberFormatException, which this method does not catch.
                if(reqParams.containsKey("type")){
                    String typeString = reqParams.get("type");
                    type = Integer.parseInt(typeString);
                }
                int authType = -1;;
                if(reqParams.containsKey("auth_type")){
                    String authTypeString = reqParams.get("auth_type");
                    authType = Integer.parseInt(authTypeString);
                }
                // The literals "type" and "auth_type" equal TYPE_KEY and AUTH_TYPE_KEY. Example:
                // {type="3"} calls parseValue(3, -1).
                loginType = LoginType.parseValue(type, authType);
            }
            return loginType;
        }
    }

    /**
     * Key names for SDK configuration values. A few equal the meta-data names that third-party
     * Android SDKs define themselves, so both read the same entry.
     */
    public interface ConfigKeys {
        String PLATFORM_APP_ID = "lilith_sdk_app_id";
        String PLATFORM_VERSION_NAME = "lilith_sdk_version_name";
        String PLATFORM_VERSION_CODE = "lilith_sdk_version_code";

        String PLAYPHONE_SECRET_KEY = "lilith_sdk_playphone_secret_key";

        String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";
        String FACEBOOK_APP_INVITE_URL = "lilith_sdk_facebook_app_invite_url";

        String GOOGLE_GMS_VERSION = "com.google.android.gms.version";
        String GOOGLE_SERVER_CLIENT_ID = "lilith_sdk_google_server_client_id";

        String TWITTER_APP_KEY = "com.twitter.sdk.android.CONSUMER_KEY";
        String TWITTER_APP_SECRET = "com.twitter.sdk.android.CONSUMER_SECRET";

        String WECHAT_APP_ID = "lilith_sdk_wechat_app_id";

        String SHOW_AGREEMENT = "lilith_sdk_show_agreement";

        String PROTOCOL_TERMS_URL = "lilith_sdk_protocol_terms_url";

        String PROTOCOL_PRIVATE_URL = "lilith_sdk_protocol_private_url";

        String PROTOCOL_MANAGER_URL = "lilith_sdk_protocol_manager_url";

        String QQ_APP_ID = "lilith_sdk_qq_app_id";

        String WEIBO_APP_KEY = "lilith_sdk_weibo_app_key";

        String WEIBO_REDIRECT_URL = "lilith_sdk_weibo_redirect_url";

        String BAIDU_APP_SECRET_KEY = "lilith_sdk_baidu_app_secret_key";

        String TOUTIAO_APP_ID = "lilith_sdk_toutiao_app_id";

        String KUAISHOU_APP_ID = "lilith_sdk_kuaishou_app_id";

        String KUAISHOU_NAME = "lilith_sdk_kuaishou_name";

        String GDT_APP_ID = "lilith_sdk_gdt_app_id";

        String GDT_APP_SECRET = "lilith_sdk_gdt_app_secret";

        String REYUN_APP_KEY = "lilith_sdk_reyun_app_key";

        String HIDE_LOGO = "lilith_sdk_hide_logo";

        String LOGIN_BG_RES_ID = "lilith_sdk_login_bg_res_id";

        String MAT_AD_ID = "lilith_sdk_mat_ad_id";

        String MAT_CONVERSATION_KEY = "lilith_sdk_mat_conversation_key";

        String THIRD_VERSION = "lilith_third_version";

        String ADJUST_APP_TOKEN =  "lilith_sdk_adjust_app_token";
        String ADJUST_APP_SECRETS =  "lilith_sdk_adjust_app_secrets";

        String APPS_FLYER_TOKEN = "lilith_sdk_apps_flyer_token";

        String IS_VIETNAM_PB = "lilith_sdk_is_vietnam_pb";

        String SWITCH_P_G = "lilith_sdk_switch_p_g";
        String SWITCH_P_ALI = "lilith_sdk_switch_p_ali";
        String SWITCH_P_WT = "lilith_sdk_switch_p_wt";
        String SWITCH_P_MY_CARD = "lilith_sdk_switch_p_my_card";
        String SWITCH_P_HW = "lilith_sdk_switch_p_hw";

        String SWITCHER_LOGIN_LILITH = "lilith_sdk_switcher_login_lilith";
        String SWITCHER_LOGIN_AUTO = "lilith_sdk_switcher_login_auto";
        String SWITCHER_LOGIN_WECHAT = "lilith_sdk_switcher_login_wechat";
        String SWITCHER_LOGIN_FB = "lilith_sdk_switcher_login_fb";
        String SWITCHER_LOGIN_LINE = "lilith_sdk_switcher_login_line";
        String SWITCHER_LOGIN_GOOGLE_PLUS = "lilith_sdk_switcher_login_google_plus";
        String SWITCHER_LOGIN_MOBILE = "lilith_sdk_switcher_login_mobile";
        String SWITCHER_LOGIN_WEIBO = "lilith_sdk_switcher_login_weibo";
        String SWITCHER_LOGIN_QQ = "lilith_sdk_switcher_login_qq";
        String SWITCHER_LOGIN_QUICK = "lilith_sdk_switcher_login_quick";
        String SWITCHER_LOGIN_TWITTER = "lilith_sdk_switcher_login_twitter";
        String SWITCHER_LOGIN_GOOGLE = "lilith_sdk_switcher_login_google";
        String SWITCHER_HIDE_CANCEL_ACCOUNT = "lilith_sdk_switcher_hide_cancel_account";

        String SWITCHER_PAY_ALI = "lilith_sdk_switcher_pay_ali";
        String SWITCHER_PAY_WECHAT = "lilith_sdk_switcher_pay_wechat";
        String SWITCHER_PAY_PAYPAL = "lilith_sdk_switcher_pay_paypal";
        String SWITCHER_PAY_UNION = "lilith_sdk_switcher_pay_union";
        String SWITCHER_PAY_HUAWEI_ABROAD = "lilith_sdk_switcher_pay_huawei_abroad";
        String SWITCHER_PAY_GOOGLE = "lilith_sdk_switcher_pay_google";
        String SWITCHER_PAY_MY_CARD = "lilith_sdk_switcher_pay_my_card";


        String REPORT_TRAC = "lilith_sdk_report_trac"; // 上报开关
        String DIAGNOSE_NETWORK = "lilith_sdk_diagnose_network"; //诊断开关

        String SHOW_PROTOCOL = "lilith_sdk_show_protocol";

        String SHOW_PROTOCOL_EN = "lilith_sdk_show_protocol_en";

        String SHOW_LILITH = "lilith_sdk_show_lilith";

        String IS_DEBUG = "lilith_sdk_is_debug";

        String IS_FOREIGN = "lilith_sdk_is_foreign";

        String ADWORDS_CONVERSION_ID = "lilith_sdk_adwords_conversion_id";
        String ADWORDS_INSTALL_LABEL = "lilith_sdk_adwords_install_label";
        String ADWORDS_PURCHASE_LABEL = "lilith_sdk_adwords_purchase_label";
        String ADWORDS_LAUNCH_LABEL = "lilith_sdk_adwords_launch_label";
            /**
             * Sits alongside IS_VIETNAM_PB as a separate key, so the two flags are read
             * independently.
             */
            String IS_VIETNAM = "lilith_sdk_is_vietnam";

        String IS_FAR_LIGHT = "lilith_sdk_is_far_light";

        String GAME_ID = "lilith_sdk_game_id";

        String ALTENOR_APP_ID = "lilith_sdk_altenor_app_id";//代客服的appId

        String ALTENOR_SECRET = "lilith_sdk_altenor_secret";//代客服的secret

        String ALTENOR_EMAIL_ENABLE = "lilith_sdk_altenor_email_enable";//代客服邮件开关
        String ALTENOR_EMAIL_ADDR = "lilith_sdk_altenor_email_addr";//代客服邮件发送地址
        String ALTENOR_TOKEN = "lilith_sdk_altenor_token";//代客服的token

        String ABROAD_SHOW_PROTOCOL_BEFORE_REGISTER = "lilith_sdk_abroad_show_protocol_before_register";

        String HUAWEI_ABROAD_APP_ID = "lilith_sdk_huawei_abroad_app_id";//国际华为appID

        String PAYSSION_API_KEY = "lilith_sdk_payssion_api_key";

        String SHOW_TERM_VIEW_BY_SERVER = "lilith_sdk_show_term_view_by_server";

        String SHOW_ORI_PROTOCOL = "lilith_sdk_show_ori_protocol";

        String  VIP_VIEW_URL = "lilith_sdk_vip_view_url";

        String  VIP_VIEW_API = "lilith_sdk_vip_view_api";

        String  IS_VEST = "lilith_sdk_is_vest";
    }

    /**
     * Kept apart from ConfigKeys; both keys share the lilith_sdk_report_adjust_ prefix.
     */
    public interface AdjustConfigKeys {
        String ADJUST_ACTIVATION = "lilith_sdk_report_adjust_activation";

        String ADJUST_IS_INDIA =  "lilith_sdk_report_adjust_is_india";
    }

    /**
     * The _ALT codes repeat -1, 0, 1 and 11, and equal ints cannot tell which constant produced a
     * value.
     */
    public interface ResultCodes {
        int SDK_RESULT_1 		    = 1;
        int SDK_RESULT_0 		    = 0;
        int SDK_RESULT_2            = 2;
        int SDK_RESULT_6            = 6;
        int SDK_RESULT_7            = 7;
        int SDK_RESULT_8            = 8;
        int SDK_RESULT_9            = 9;
        int SDK_RESULT_10            = 10;
        int SDK_RESULT_11            = 11;
        int SDK_RESULT_5            = 5;
        int SDK_RESULT_4            = 4;
        int SDK_RESULT_100           = 100;
        int SDK_RESULT_MINUS_1  	= -1;
        int SDK_RESULT_13 		    = 13 ;

        int CODE_MINUS_1_ALT       = -1;
        int CODE_0_ALT 		    = 0;
        int CODE_1_ALT 		    = 1;
        int CODE_11_ALT = 11;
    }

    /**
     * Despite the name, it mixes integer codes, file-name suffixes and key strings. The helpers
     * below join the package name with a suffix.
     */
    public static final class StorageNames {
        public static final int      CODE_1          = 1;
        public static final int      CODE_2          = 2;
        public static final int      CODE_3          = 3;
        public static final int      CODE_4          = 4;

        public static final int      CODE_8          = 8;
        public static final int      CODE_9          = 9;
        /**
         * Marked deprecated, so any remaining use draws a compiler warning while the value 10
         * stays available.
         */
        @Deprecated
        public static final int      CODE_10         = 10;
        public static final int      CODE_11         = 11;
        public static final int      CODE_12         = 12;
        public static final int      CODE_13         = 13;
        public static final int      CODE_14         = 14;
        public static final int      CODE_15         = 15;
        public static final int      CODE_19         = 19;
        public static final int      CODE_20         = 20;
        public static final int      CODE_21         = 21;
        public static final int      CODE_22         = 22;
        public static final int      CODE_23         = 23;
        public static final int      CODE_24         = 24;
        public static final int      CODE_25         = 25;
        public static final int      CODE_26         = 26;
        public static final int      CODE_27         = 27;

        public static final int      CODE_28         = 28;
        public static final int      CODE_29         = 29;
        public static final int      CODE_30         = 30;
        public static final int      CODE_31         = 31;
        public static final int      CODE_32         = 32;
        public static final int      CODE_33         = 33;
        public static final int      CODE_34         = 34;
        public static final int      CODE_35         = 35;
        public static final int      CODE_36         = 36;
        public static final int      CODE_37         = 37;
        public static final int      CODE_38         = 38;
        public static final int      CODE_39         = 39;
        public static final int      CODE_40         = 40;
        public static final int      CODE_41         = 41;
        public static final int      CODE_42         = 42;
        public static final int      CODE_43         = 43;
        public static final int      CODE_44         = 44;
        public static final int      CODE_45         = 45;
        public static final int      CODE_46         = 46;
        public static final int      CODE_47         = 47;
        public static final int      CODE_48         = 48;
        public static final int      CODE_49         = 49;
        public static final int CODE_1014         = 1014;

        public static final int CODE_1_ALT = 1;
        public static final int CODE_2_ALT = 2;
        public static final int CODE_3_ALT = 3;
        public static final int CODE_4_ALT = 4;
        public static final int CODE_1000 = 1000;
        public static final int CODE_1001 = 1001;
        public static final int CODE_1002 = 1002;
        public static final int CODE_1004 = 1004;
        public static final int CODE_1005 = 1005;
        public static final int CODE_1006 = 1006;
        public static final int CODE_1010 = 1010;
        public static final int CODE_1011 = 1011;
        public static final int CODE_1012 = 1012;
        public static final int CODE_1013 = 1013;

        /**
         * Example: package com.a.b gives "com.a.b.lilith.sdk" from getSdkDirName and
         * "com.a.b.lilith.outside" from getOutsideDirName.
         */
        public static final String SDK_DIR_SUFFIX          = ".lilith.sdk";

        public static final String OUTSIDE_DIR_SUFFIX          = ".lilith.outside";

        public static final String ERROR_LOG_SUFFIX = ".lilith.error.log";

        public static final String PRIVACY_TAG_KEY = "com.galnotra.lilithsdk.privacy_tag";
        public static final String USER_BIND_INFO_KEY = "com.galnotra.lilithsdk.user_bind_info";

        public static final int CODE_5 = 5;
        public static final int CODE_6 = 6;
        public static final int CODE_7 = 7;
        public static final int CODE_10000001 = 10000001;
        public static final int CODE_10000002 = 10000002;

        public static final String NAME_KEY = "name";
        public static final String PHONE_NUM_KEY = "phone_num";
        public static final String UID_KEY = "uid";
        public static final String PAY_TYPE_KEY = "pay_type";
        public static final String ITEM_ID_KEY = "item_id";
        public static final String PRICE_KEY = "price";
        public static final String ERR_MSG_KEY = "err_msg";
        public static final String EMPTY_STRING = "";
        public static final String LOGIN_TYPE_KEY = "login_type";
        public static final String TOKEN_KEY = "token";
        public static final String SUCCESS_KEY = "success";
        public static final String TYPE_KEY = "type";
        public static final String PARK_WAY_INFO_KEY = "park_way_info";
        public static final String GOODS_SKUS_KEY = "goods_skus";
        public static final String QRCODE_PATH_KEY = "qrcode_inside_path";
        public static final String ACCOUNT_KEY = "account";
        public static final String IS_VIETNAM_KEY = "is_vietnam";
        public static final String REGION_KEY = "region";


        /**
         * Returns null for a null context, so callers must check before building a path from the
         * result.
         */
        public static final String getSdkDirName(Context context) {
            if (context == null) {
                return null;
            }
            return new StringBuilder(context.getPackageName()).append(StorageNames.SDK_DIR_SUFFIX).toString();
        }


        public static final String getOutsideDirName(Context context) {
            if (context == null) {
                return null;
            }
            return new StringBuilder(context.getPackageName()).append(StorageNames.OUTSIDE_DIR_SUFFIX).toString();
        }
        public static final int CODE_16 = 16;
        public static final int CODE_17 = 17;
        public static final int CODE_18 = 18;
    }

    /**
     * Preference file name and key names. Some keys are fixed strings, and others are prefixed
     * with the host package name.
     */
    public static final class PrefKeys {

        // 登录相关数据（上次登录账号、EULA 版本等）的 SharedPreferences 文件名
        public static final String PREFS_NAME = "lilith_sdk_prefs";

        public static final String IS_IDENTIFY = "is_identify";

        public static final String EULA_VERSION = "eula_version";//EULA的版本号

        public static final String LAST_LOGIN_ID = "last_login_ID";//上次登录的游戏账号ID

        /**
         * Example: id 42 gives "login_success_noticed42". The forward reference to
         * LOGIN_SUCCESS_NOTICED compiles because it is a compile-time constant read inside a
         * method.
         */
        public static final String getNoticedKey(long id)
        {
            return new StringBuilder(LOGIN_SUCCESS_NOTICED).append(id).toString();
        }

        /**
         * UUID_SECONDARY_KEY below holds the same string, so the two keys address one preference
         * entry.
         */
        public static final String UUID_KEY = "uuid";

        public static final String RECORD_SET = "record_set";
        public static final String RECORD_TIMESTAMP = "record_timestamp";
        public static final String IS_EMULATOR = "is_emulator";
        public static final String IS_ODD_DEVICE = "is_odd_device";
        public static final String LOGIN_SUCCESS_NOTICED = "login_success_noticed";

        /**
         * Computed once when PrefKeys loads. SdkRuntime must already return the package name by
         * then, and a null name would be concatenated as the text "null".
         */
        public static final String LAST_LOGIN_ACCOUNT_KEY = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.last_login_account";
        public static final String VERSION_NOTIFY_KEY = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.version_notify";
        public static final String EMULATOR_KEY = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.emulator";
        public static final String SUBSCRIPTIONS_KEY = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.subscriptions";
        /**
         * Unlike its neighbours it has no package-name prefix, so it equals UUID_KEY.
         */
        public static final String UUID_SECONDARY_KEY = "uuid";
        public static final String ODD_DEVICE_KEY = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.odd_device";
    }

    /**
     * String keys naming the payment fields, followed by integer parameter values kept in the same
     * interface.
     */
    public interface PayParams {
        String PAY_NAME = "pay_name";
        String PAY_DESC = "pay_desc";
        String PAY_VALUE = "pay_value";
        String PAY_ITEM_TYPE = "pay_item_type";
        String PAY_ITEM_ID = "pay_item_id";
        String PAY_CURRENCY = "pay_currency";

        int PAY_PARAM_MINUS_1 = -1;
        int PAY_PARAM_2 = 2;
        int PAY_PARAM_3 = 3;
        int PAY_PARAM_4 = 4;
        int PAY_PARAM_15 = 15;
        int PAY_PARAM_1000 = 1000;
        int PAY_PARAM_5 = 5;
        int PAY_PARAM_6 = 6;
        int PAY_PARAM_7 = 7;
        int PAY_PARAM_8 = 8;
        int PAY_PARAM_9 = 9;
        int PAY_PARAM_10 = 10;
        int PAY_PARAM_100 = 100;
        int PAY_PARAM_101 = 101;
    }

    /**
     * Many values coincide with request codes in pathByCode, for example 1 to 11, 20 to 24, 40 to
     * 42, 60, 300 to 320 and 500, so an integer alone does not show which table it belongs to.
     */
    public interface EventCodes {
        int LILITH_EVENT_301 = 301;
        int LILITH_EVENT_302 = 302;
        int LILITH_EVENT_303 = 303;
        int LILITH_EVENT_304 = 304;
        int LILITH_EVENT_305 = 305;
        int LILITH_EVENT_306 = 306;
        int LILITH_EVENT_307 = 307;
        int LILITH_EVENT_308 = 308;
        int LILITH_EVENT_309 = 309;
        int LILITH_EVENT_310 = 310;
        int LILITH_EVENT_311 = 311;
        int LILITH_EVENT_312 = 312;
        int LILITH_EVENT_313 = 313;
        int LILITH_EVENT_314 = 314;
        int LILITH_EVENT_315 = 315;
        int LILITH_EVENT_316 = 316;
        int LILITH_EVENT_317 = 317;
        int LILITH_EVENT_318 = 318;
        int LILITH_EVENT_319 = 319;
        int LILITH_EVENT_320 = 320;
        int LILITH_EVENT_321 = 321;
        int LILITH_EVENT_322 = 322;
        int LILITH_EVENT_323 = 323;
        int LILITH_EVENT_324 = 324;
        int LILITH_EVENT_325 = 325;
        int LILITH_EVENT_326 = 326;
        int LILITH_EVENT_1 = 1;
        int LILITH_EVENT_500 = 500;
        int LILITH_EVENT_2 = 2;
        int LILITH_EVENT_600 = 600;
        int LILITH_EVENT_3 = 3;
        int LILITH_EVENT_601 = 601;
        int LILITH_EVENT_4 = 4;
        int LILITH_EVENT_602 = 602;
        int LILITH_EVENT_5 = 5;
        int LILITH_EVENT_1000 = 1000;
        int LILITH_EVENT_6 = 6;
        int LILITH_EVENT_7 = 7;
        int LILITH_EVENT_8 = 8;
        int LILITH_EVENT_9 = 9;
        int LILITH_EVENT_10 = 10;
        int LILITH_EVENT_11 = 11;
        int LILITH_EVENT_20 = 20;
        int LILITH_EVENT_21 = 21;
        int LILITH_EVENT_22 = 22;
        int LILITH_EVENT_23 = 23;
        int LILITH_EVENT_24 = 24;
        int LILITH_EVENT_40 = 40;
        int LILITH_EVENT_41 = 41;
        int LILITH_EVENT_42 = 42;
        int LILITH_EVENT_60 = 60;
        int LILITH_EVENT_100 = 100;
        int LILITH_EVENT_101 = 101;
        int LILITH_EVENT_102 = 102;
        int LILITH_EVENT_200 = 200;
        int LILITH_EVENT_201 = 201;
        int LILITH_EVENT_300 = 300;
    }
}
