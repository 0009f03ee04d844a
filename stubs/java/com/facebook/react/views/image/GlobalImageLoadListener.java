// Stand-in for React Native (com.facebook.react.views.image.GlobalImageLoadListener).
package com.facebook.react.views.image;

import android.net.Uri;

public interface GlobalImageLoadListener {
    void onLoadAttempt(Uri uri);
}
