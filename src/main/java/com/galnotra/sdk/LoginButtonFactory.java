/*
 * Builds sign-in button descriptors as new OrderInfo objects on every call, each from a numeric
 * code, two icon resource names, a label, linked-state text and two background resource names.
 * Nothing is cached or shared between calls.
 */
package com.galnotra.sdk;

public class LoginButtonFactory {

    //谷歌登录按钮
    public static OrderInfo createGoogleButton() {
        OrderInfo item = new OrderInfo(9, "lilith_sdk_sp_uiless_new_use_google",
                "lilith_sdk_sp_uiless_new_use_google_link", "Continue with Google",
                "(Linked)", "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new",
                "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new_binded");

        return item;
    }


    //facebook登录按钮
    public static OrderInfo createFacebookButton() {
        // Passes "linked:(Linked)" as the linked text, where the other buttons pass "(Linked)".
        OrderInfo item = new OrderInfo(2, "lilith_sdk_sp_uiless_new_use_facebook",
                "lilith_sdk_sp_uiless_new_use_facebook_link", "Continue with Facebook"
                , "linked:(Linked)", "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new",
                "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new_binded");

        return item;
    }

    //other登录按钮
    public static OrderInfo createOtherButton() {
        // The label comes from a string resource through the runtime context, so that context must
        // be available when this is called; the same name fills both icon slots and both
        // background slots.
        OrderInfo item = new OrderInfo(100, "lilith_sdk_sp_uiless_new_other",
                "lilith_sdk_sp_uiless_new_other", SdkRuntime.getInstance()
                .getContext().getString(R.string.lilith_sdk_new_more_login_type),
                "(Linked)", "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new",
                "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new");

        return item;
    }

    //Twitter登录按钮
    public static OrderInfo createTwitterButton() {
        OrderInfo item = new OrderInfo(11, "lilith_sdk_sp_uiless_icon_twitter",
                "lilith_sdk_sp_uiless_icon_twitter_gray", "Continue with Twitter",
                "(Linked)", "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new",
                "lilith_sdk_sp_uiless_bg_selector_button_white_bg_new_binded");

        return item;
    }
}
