// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.internal;

public final class Utility {
    private Utility() {
    }

    public static <T> T coerceValueIfNullOrEmpty(T value, T valueIfNullOrEmpty) {
        if (value instanceof String && ((String) value).length() == 0) {
            return valueIfNullOrEmpty;
        }
        return value == null ? valueIfNullOrEmpty : value;
    }
}
