// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.model;

public class AppInviteContent {
    String applinkUrl;
    String previewImageUrl;

    public static class Builder {
        private final AppInviteContent content = new AppInviteContent();

        public Builder setApplinkUrl(String applinkUrl) {
            content.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            content.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            // Returns the builder's single instance on every call, unlike the SDK, whose build
            // makes a new content object.
            return content;
        }
    }
}
