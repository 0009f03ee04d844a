/*
 * Integer ids for reporting integrations, with REPORTER_START and REPORTER_END marking the bounds
 * of the range the ids occupy.
 */
package com.galnotra.sdk.common.constant;

public interface ReporterConstants {
    /**
     * 开始Id
     */
    public static final int REPORTER_START = 1;

    /**
     * MAT_REPORTER (2) is the lowest reporter id, one above REPORTER_START (1).
     */
    public static final int MAT_REPORTER = 2;
    public static final int ADJUST_REPORTER = 3; // Adjust
    public static final int FACEBOOK_REPORTER = 4; // Facebook
    public static final int APPS_FLYER_REPORTER = 5; // AppsFlyer
    public static final int PLAY_PHONE_REPORTER = 6;
    public static final int ADWORDS_REPORTER = 7; // AdWords
    public static final int TALKING_DATA_REPORTER = 8; // TalkingData
    public static final int GDT_REPORTER = 9; // 广点通
    public static final int REYUN_REPORTER = 10; // 热云
    public static final int TOUTIAO_REPORTER = 11; // 头条
    public static final int GUANGDINATONG_REPORTER = 12; // 广点通
    public static final int FIREBASE_REPORTER = 13; //Google Firebase
    public static final int REPORTER_ALI = 14; //支付宝
    public static final int REPORTER_ALI_CP = 15;
    public static final int KUAISHOU_REPORTER = 16; //快手
    /**
     * BAIDU_REPORTER (17) is the highest id declared, and REPORTER_END is defined as this constant
     * rather than as a literal.
     */
    public static final int BAIDU_REPORTER = 17; //百度

    /**
     * 结束Id
     */
    public static final int REPORTER_END = BAIDU_REPORTER;
}
