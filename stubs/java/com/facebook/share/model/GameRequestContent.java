// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.model;

public class GameRequestContent {
    public enum Filters {
        APP_USERS,
        APP_NON_USERS
    }

    String data;
    Filters filters;
    String title;
    String message;

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setData(String data) {
            content.data = data;
            return this;
        }

        public Builder setFilters(Filters filters) {
            content.filters = filters;
            return this;
        }

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public GameRequestContent build() {
            // Returns the builder's single instance on every call, unlike the SDK, whose build
            // makes a new content object.
            return content;
        }
    }
}
