// Stand-in for the Facebook SDK (com.facebook): no Facebook app or Graph API is reachable here, so logins, requests and dialogs end in an error and analytics only go to logcat.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    final List<SharePhoto> photos = new ArrayList<SharePhoto>();

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.photos.add(photo);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            content.shareHashtag = shareHashtag;
            return this;
        }

        public SharePhotoContent build() {
            // Returns the builder's single instance on every call, unlike the SDK, whose build
            // makes a new object.
            return content;
        }
    }
}
