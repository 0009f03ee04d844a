/*
 * Static helpers that build random strings and check the format of user-entered strings.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringValidator {
    public static String generateRandomString(int randLength) {
        if (randLength > 32) {
            return "";
        }
        // A UUID without dashes has 32 lowercase hex characters, e.g. randLength 8 returns the
        // first 8 of them.
        return UUID.randomUUID().toString().replace("-", "").substring(0, randLength);
    }

    public static boolean isNumeric(String str) {
        // The * lets the empty string count as numeric.
        if (!Pattern.compile("[0-9]*").matcher(str).matches()) {
            return false;
        }
        return true;
    }

    public static boolean isEmail(String str) {
        // Only the presence of "@" is checked.
        return str.contains("@");
    }

    public static boolean isAlphanumericPassword(String password) {
        // The lookaheads demand at least one digit and one letter among 6 to 16 ASCII letters or
        // digits: "abc123" passes, "abcdef" fails.
        return Pattern.matches("(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9]{6,16})$", password);
    }

    public static boolean isValidLength(String account) {
        // Accepts lengths 7 through 18 inclusive.
        return !TextUtils.isEmpty(account) && account.length() < 19 && account.length() > 6;
    }

    public static boolean isVerificationCode(String code) {
        // matches needs the whole string to match, so only exactly six digits pass.
        return Pattern.matches("([0-9]{6,6})$", code);
    }
}
