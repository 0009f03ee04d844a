/*
 * Shares a photo, video or text to the Twitter app. Each method builds an explicit ACTION_SEND
 * intent for the first Twitter activity that handles the MIME type and launches it through a
 * chooser. Each method first checks that the package is installed. If it is not, the media methods
 * show a toast and return false, while shareText opens the tweet web address with ACTION_VIEW
 * instead. A true result means only that an activity was started, not that anything was posted.
 */
package com.galnotra.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galnotra.sdk.common.util.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TwitterShareHelper {
    public static TwitterShareHelper instance;
    public static final String TAG_TWITTER_SHARE = "TwitterShareStrategy";
    public static final String TWEET_URL_FORMAT = "https://twitter.com/intent/tweet?text=%s";
    public static final String MIME_TYPE_IMAGE = "image/*";
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_VIDEO = "video/*";
    public static final String PACKAGE_TWITTER = "com.twitter.android";

    /**
     * Creates the single instance lazily, without locking.
     */
    public static TwitterShareHelper getInstance() {
        if (instance == null) {
            instance = new TwitterShareHelper();
        }
        return instance;
    }

    public boolean sharePhoto(Context context, String content, String imagePath) {
        boolean isInstalled = AppUtils.isPackageInstalled(context, PACKAGE_TWITTER);

        if (isInstalled) {
            List<Intent> intentList = new ArrayList<>();
            List<ResolveInfo> resolveInfoList = null;
            PackageManager pm = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(MIME_TYPE_IMAGE);
            resolveInfoList = pm.queryIntentActivities(shareIntent, 0);
            // Only package names containing com.twitter.android are taken, and the loop stops at
            // the first match, so intentList holds at most one intent.
            for (int index = 0; index < resolveInfoList.size(); index++) {
                ResolveInfo res = (ResolveInfo) resolveInfoList.get(index);
                String packageName = res.activityInfo.packageName;
                if (packageName.contains(PACKAGE_TWITTER)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(MIME_TYPE_IMAGE);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    try {
                        // The file is exposed through the app's FileProvider authority, the
                        // package name plus .twitter_file_provider. If that throws, for example
                        // for a path outside the provider's configured roots, the intent goes out
                        // without a stream and only the text is shared.
                        intent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context, context.getPackageName() + ".twitter_file_provider", new File(imagePath)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.setPackage(packageName);
                    intentList.add(intent);
                    break;
                }
            }
            if (!intentList.isEmpty()) {
                // The single intent is removed to become the chooser target, leaving an empty
                // EXTRA_INITIAL_INTENTS array, so the chooser offers just that Twitter activity.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
                context.startActivity(chooserIntent);
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // Toast failures are printed and ignored, so the method still returns false.
                CustomToast.makeTextFromResource(context, R.string.lilith_sdk_twitter_not_install, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public boolean shareVideo(Context context, String content, String videoPath) {
        boolean isInstalled = AppUtils.isPackageInstalled(context, PACKAGE_TWITTER);

        if (isInstalled) {
            List<Intent> intentList = new ArrayList<>();
            List<ResolveInfo> resolveInfoList = null;
            PackageManager pm = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(MIME_TYPE_VIDEO);
            resolveInfoList = pm.queryIntentActivities(shareIntent, 0);

            for (int index = 0; index < resolveInfoList.size(); index++) {
                ResolveInfo res = (ResolveInfo) resolveInfoList.get(index);
                String packageName = res.activityInfo.packageName;
                if (packageName.contains(PACKAGE_TWITTER)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(MIME_TYPE_VIDEO);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    // A file path is wrapped by the FileProvider; anything else is parsed as a URI as-is.
                    try {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context, context.getPackageName() + ".twitter_file_provider", new File(videoPath)));
                    } catch (Exception e) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoPath));
                    }
                    // Read permission lets the Twitter activity open the content URI that the
                    // FileProvider produced.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage(packageName);
                    intentList.add(intent);
                    break;
                }
            }
            if (!intentList.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
                context.startActivity(chooserIntent);
                return true;
            } else {
                return false;
            }
        } else {
            try {
                CustomToast.makeTextFromResource(context, R.string.lilith_sdk_twitter_not_install, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Unlike the media methods, a missing Twitter app is not treated as a failure: the text is
     * shared through the web address instead.
     */
    public boolean shareText(Context context, String content) {
        boolean isInstalled = AppUtils.isPackageInstalled(context, PACKAGE_TWITTER);

        if (isInstalled) {
            List<Intent> intentList = new ArrayList<>();
            List<ResolveInfo> resolveInfoList = null;
            PackageManager pm = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(MIME_TYPE_TEXT);
            resolveInfoList = pm.queryIntentActivities(shareIntent, 0);
            for (int index = 0; index < resolveInfoList.size(); index++) {
                ResolveInfo res = (ResolveInfo) resolveInfoList.get(index);
                String packageName = res.activityInfo.packageName;
                if (packageName.contains(PACKAGE_TWITTER)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(MIME_TYPE_TEXT);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setPackage(packageName);
                    intentList.add(intent);
                    break;
                }

            }
            if (!intentList.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
                context.startActivity(chooserIntent);
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // The text is URL-encoded as UTF-8, so "hi there" becomes "hi+there" in the text
                // query parameter.
                String tweetUrl = String.format(TWEET_URL_FORMAT, URLEncoder.encode(content, "UTF-8"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl)));
                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
