/*
 * Builds the list of third-party login buttons to offer: Facebook, Google and Twitter in that
 * order, each kept only when StrategyFactory enables its login type, plus a trailing "other"
 * button. One StrategyFactory switch suppresses the whole list, and any exception ends the build
 * early, returning what was collected so far.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.ArrayList;

public class AccountListProvider {

    public static ArrayList<OrderInfo> getAvailableAccounts() {
        ArrayList<OrderInfo> logins = new ArrayList<OrderInfo>();
        try {
            // When this switch is on, the list is returned empty before any button is created.
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM_PB)) {
                return logins;
            }
            OrderInfo facebook = LoginButtonFactory.createFacebookButton();
            // The button's code is mapped to a LoginType, with -1 passed to parseValue as the
            // fallback for codes it does not know.
            LoginType facebookType = LoginType.parseValue(facebook.getCode(), -1);
            if (StrategyFactory.getInstance().isLoginTypeEnabled(facebookType)) {
                logins.add(facebook);
            }
            OrderInfo google = LoginButtonFactory.createGoogleButton();
            LoginType googleType = LoginType.parseValue(google.getCode(), -1);
            if (StrategyFactory.getInstance().isLoginTypeEnabled(googleType)) {
                logins.add(google);
            }
            OrderInfo twitter = LoginButtonFactory.createTwitterButton();
            LoginType twitterType = LoginType.parseValue(twitter.getCode(), -1);
            if (StrategyFactory.getInstance().isLoginTypeEnabled(twitterType)) {
                logins.add(twitter);
            }

            // With all three buttons present, "other" (code 100) is added after them.
            if (logins.size() >= 3) {
                logins.add(LoginButtonFactory.createOtherButton());
            }
        } catch (Exception e) {
            // A failure part way through is only printed, and the buttons added before it are
            // still returned.
            e.printStackTrace();
        }
        return logins;
    }
}
