// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.widget;

public class LikeView {
    public enum ObjectType {
        UNKNOWN("unknown"),
        OPEN_GRAPH("open_graph"),
        PAGE("page");

        private final String stringValue;

        ObjectType(String stringValue) {
            this.stringValue = stringValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
