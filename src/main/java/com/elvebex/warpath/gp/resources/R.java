package com.elvebex.warpath.gp.resources;

public final class R {
    private R() {}

    public static final class string {
        public static final int cbt_tag_name = 0x7f130043;
        public static final int default_web_client_id = 0x7f130073;
        public static final int firebase_database_url = 0x7f1300a6;
        public static final int gcm_defaultSenderId = 0x7f1300a8;
        public static final int google_api_key = 0x7f1300a9;
        public static final int google_app_id = 0x7f1300aa;
        public static final int google_crash_reporting_api_key = 0x7f1300ab;
        public static final int google_storage_bucket = 0x7f1300ac;
        public static final int kilobytes_per_second = 0x7f1300b9;
        public static final int lilith_sdk_adjust_app_secrets = 0x7f130113;
        public static final int lilith_sdk_adjust_app_token = 0x7f130114;
        public static final int lilith_sdk_adwords_conversion_id = 0x7f130115;
        public static final int lilith_sdk_adwords_install_label = 0x7f130116;
        public static final int lilith_sdk_adwords_launch_label = 0x7f130117;
        public static final int lilith_sdk_adwords_purchase_label = 0x7f130118;
        public static final int lilith_sdk_app_id = 0x7f130119;
        public static final int lilith_sdk_apps_flyer_token = 0x7f13011a;
        public static final int lilith_sdk_altenor_app_id = 0x7f13011e;
        public static final int lilith_sdk_altenor_email_addr = 0x7f13011f;
        public static final int lilith_sdk_altenor_secret = 0x7f130120;
        public static final int lilith_sdk_altenor_token = 0x7f130121;
        public static final int lilith_sdk_facebook_app_id = 0x7f130133;
        public static final int lilith_sdk_facebook_app_invite_url = 0x7f130134;
        public static final int lilith_sdk_game_id = 0x7f13013b;
        public static final int lilith_sdk_gdt_app_id = 0x7f13013c;
        public static final int lilith_sdk_gdt_app_secret = 0x7f13013d;
        public static final int lilith_sdk_google_play_game_id = 0x7f130141;
        public static final int lilith_sdk_google_server_client_id = 0x7f130142;
        public static final int lilith_sdk_payssion_api_key = 0x7f1301b4;
        public static final int lilith_sdk_playphone_secret_key = 0x7f1301bc;
        public static final int lilith_sdk_qq_app_id = 0x7f1301c0;
        public static final int lilith_sdk_report_adjust_activation = 0x7f1301c3;
        public static final int lilith_sdk_talking_data_app_id = 0x7f1301e3;
        public static final int lilith_sdk_toutiao_app_id = 0x7f1301e5;
        public static final int lilith_sdk_wechat_app_id = 0x7f1301ed;
        public static final int notification_download_complete = 0x7f130263;
        public static final int notification_download_failed = 0x7f130264;
        public static final int project_id = 0x7f130273;

        public static final int state_completed = 0x7f13027e;
        public static final int state_connecting = 0x7f13027f;
        public static final int state_downloading = 0x7f130280;
        public static final int state_failed = 0x7f130282;
        public static final int state_failed_cancelled = 0x7f130283;
        public static final int state_failed_fetching_url = 0x7f130284;
        public static final int state_failed_sdcard_full = 0x7f130285;
        public static final int state_failed_unlicensed = 0x7f130286;
        public static final int state_fetching_url = 0x7f130287;
        public static final int state_idle = 0x7f130288;
        public static final int state_paused_by_request = 0x7f13028c;
        public static final int state_paused_network_setup_failure = 0x7f13028d;
        public static final int state_paused_network_unavailable = 0x7f13028e;
        public static final int state_paused_roaming = 0x7f13028f;
        public static final int state_paused_sdcard_unavailable = 0x7f130290;
        public static final int state_paused_wifi_disabled = 0x7f130291;
        public static final int state_paused_wifi_unavailable = 0x7f130292;
        public static final int state_unknown = 0x7f130293;
        public static final int time_remaining = 0x7f130297;
        public static final int time_remaining_notification = 0x7f130298;

        private string() {}
    }

    public static final class integer {
        public static final int lilith_sdk_report_trac = 0x7f0a000b;

        private integer() {}
    }

    public static final class bool {
        public static final int lilith_sdk_altenor_email_enable = 0x7f050003;
        public static final int lilith_sdk_is_debug = 0x7f050004;
        public static final int lilith_sdk_is_foreign = 0x7f050005;
        public static final int lilith_sdk_show_lilith = 0x7f050006;
        public static final int lilith_sdk_switcher_login_auto = 0x7f050009;
        public static final int lilith_sdk_switcher_login_fb = 0x7f05000a;
        public static final int lilith_sdk_switcher_login_google = 0x7f05000b;
        public static final int lilith_sdk_switcher_login_google_plus = 0x7f05000c;
        public static final int lilith_sdk_switcher_login_lilith = 0x7f05000d;
        public static final int lilith_sdk_switcher_login_mobile = 0x7f05000e;
        public static final int lilith_sdk_switcher_login_qq = 0x7f05000f;
        public static final int lilith_sdk_switcher_login_quick = 0x7f050010;
        public static final int lilith_sdk_switcher_login_wechat = 0x7f050011;
        public static final int lilith_sdk_switcher_pay_ali = 0x7f050012;
        public static final int lilith_sdk_switcher_pay_google = 0x7f050013;
        public static final int lilith_sdk_switcher_pay_my_card = 0x7f050014;
        public static final int lilith_sdk_switcher_pay_play_phone = 0x7f050015;
        public static final int lilith_sdk_switcher_pay_samsung = 0x7f050016;
        public static final int lilith_sdk_switcher_pay_union = 0x7f050017;
        public static final int lilith_sdk_switcher_pay_wechat = 0x7f050018;

        private bool() {}
    }

}
