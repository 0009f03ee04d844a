/*
 * Runs Facebook login and Facebook social actions (photo, link and video sharing, page likes, game
 * requests and app invites) for the SDK's login strategy framework. The constructor creates one
 * CallbackManager and registers a lifecycle observer that forwards activity results to it, so the
 * login flow and every dialog registered on that manager receive their outcomes through it.
 * performLogin clears any existing token and, when none existed, asks permission in a dialog
 * before logIn starts the read-permission login; onSuccess then stores the user id and token in
 * loginInfo and extraInfo and reports success. doAction stores its listener in loginCallback and
 * dispatches to a helper, and the helpers and their dialog callbacks report through that shared
 * field with codes such as 0 for success, -20 for cancellation and -1 for other failures. Because
 * loginCallback is a single field, a later doAction replaces the listener that a still-open dialog
 * will report to.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.BitmapUtils2;
import com.galnotra.sdk.CustomToast;
import com.galnotra.sdk.GoogleSignOutCallback;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.LifeCycleObserver;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginStrategy extends BaseLoginStrategy implements FacebookCallback<LoginResult> {
    /**
     * Request code handed to the image picker when no file path is given; the lifecycle observer
     * decodes the picked image and shares it when a result arrives with this code.
     */
    public static final int REQUEST_CODE_FILE_PICK = 1001;
    public static final int REQUEST_CODE_SECONDARY = 1002;
    public static final String TAG = "FacebookLoginStrategy";
    /**
     * Login asks only for public_profile, which is enough for the user id and token that
     * handleAccessToken stores.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile");
    /**
     * Holds the caller's entries plus player_id and pass after login; getLoginInfo returns this
     * same map object, so callers see entries added later.
     */
    public final Map<String, String> loginInfo = new HashMap<>();
    /**
     * Created only when the constructor gets a non-null activity; login, like, game request,
     * invite and share dialogs all register their callbacks on this one manager.
     */
    public CallbackManager callbackManager;
    public LifeCycleObserver activityListener;
    /**
     * Set by sharePhotoFromFile and read later, on the main thread, by sharePhoto as the hashtag;
     * it can be read after an image-picker round trip, so it must outlive the call that set it.
     */
    public String shareText = "";
    /**
     * Listener from the most recent doAction call; every action helper and dialog callback reports
     * through it, and each report checks it for null first.
     */
    public ActionResultListener loginCallback;

    public FacebookLoginStrategy(Activity activity, LoginType loginType, LoginCallback callback) {
        super(activity, loginType, callback);

        // With a null activity nothing in this block runs, so callbackManager and activityListener
        // stay null.
        if (activity != null) {
            // Initialization uses the runtime's context rather than the activity and runs only
            // when the Facebook SDK is not yet initialized.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(SdkRuntime.getInstance().getContext());
            }

            callbackManager = CallbackManager.Factory.create();
            // The observer is created with the activity's class name, and both overrides below act
            // on this strategy's shared state.
            activityListener = new LifeCycleObserver(activity.getClass().getName()) {
                @Override
                public void onDestroy() {
                    // On destroy the observer removes itself from the runtime, so results
                    // delivered later no longer reach this strategy.
                    if (activityListener != null) {
                        SdkRuntime.getInstance().removeListener(activityListener);
                    }
                }

                @Override
                public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                    // Every result goes to the callback manager first, so login, like, share, game
                    // request and invite callbacks fire; an exception is logged under the login
                    // type's name when type is set and then swallowed, so the file-pick handling
                    // below still runs.
                    if (callbackManager != null) {
                        try {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        } catch (Exception e) {
                            if (FacebookLoginStrategy.this.type != null) {
                                LLog.re(FacebookLoginStrategy.this.type.name(), "callback handle failed...", e);
                            }
                        }
                    }

                    // A picked image is decoded on the runtime's executor to keep bitmap work off
                    // the main thread; sharePhoto then posts the dialog back to the main thread,
                    // or reports -20 when decoding gives null.
                    if (requestCode == REQUEST_CODE_FILE_PICK) {
                        SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap temp = BitmapUtils2.getBitmapFromIntent(FacebookLoginStrategy.this.getActivity(),
                                        data);
                                sharePhoto(temp);
                            }
                        });
                    }
                }
            };
            // Registers the observer with the runtime; until this runs, no activity result reaches
            // the callback manager.
            SdkRuntime.getInstance().addCallbackWithCode(activityListener, 1);
        }
    }

    @Override
    public View createButtonView(int buttonMode) {
        Activity activity;
        if ((activity = getActivity()) == null) {
            return null;
        }

        CommonLoginButton loginButton = new CommonLoginButton(activity);
        loginButton.setBackgroundResource(R.drawable.lilith_sdk_abroad_facebook_logo);
        loginButton.setText(R.string.lilith_sdk_facebook_login_title);
        loginButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return loginButton;
    }

    @Override
    public void performLogin(Map<String, String> loginInfo) {
        if (loginInfo != null) {
            this.loginInfo.putAll(loginInfo);
        }

        // Any current token is logged out so the user always signs in again; the same flag decides
        // below whether the permission dialog is shown, and users who already had a token skip it.
        boolean needLogout = AccessToken.getCurrentAccessToken() != null;
        if (needLogout) {
            LoginManager.getInstance().logOut();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {// facebook login requires at least API 21
            CustomToast.makeTextFromResource(getActivity(), R.string.lilith_sdk_facebook_login_facebook_version_limit,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!needLogout) {
            // ask the user for the permission first
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity;
                    if ((activity = getActivity()) != null) {
                        AlertDialog dialog = ValidationUtils.createAlertBuilder(activity)
                                .setMessage(R.string.lilith_sdk_facebook_login_permission_request)
                                .setCancelable(false)
                                .setNegativeButton(R.string.lilith_sdk_abroad_common_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                // Declining reports -20, the code onLoginResult
                                                // treats as a silent cancellation.
                                                onLoginResult(false, -20, FacebookLoginStrategy.this.loginInfo);
                                            }
                                        })
                                .setPositiveButton(R.string.lilith_sdk_abroad_common_confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                // Only the confirm button starts the actual Facebook
                                                // login.
                                                logIn();
                                            }
                                        })
                                .create();
                        // The dialog cannot be cancelled by back or an outside touch, so the user
                        // must pick one of the two buttons and a result is always reported.
                        dialog.setCanceledOnTouchOutside(false);
                        ValidationUtils.setDialogShowListener(dialog, null);
                        dialog.show();
                    }
                }
            });
        } else {
            logIn();
        }
    }

    @Override
    public void onActionResult(boolean succeed, int errorCode, int actionCode, Bundle arg) {
        super.onActionResult(succeed, errorCode, actionCode, arg);

        String key = null;
        if (arg != null) {
            key = arg.getString("action_callback_key");
        }

        if (actionCode == 1) {
            if (succeed) {
                FacebookLoginManager manager = (FacebookLoginManager) SdkRuntime.getInstance().getManager(4);
                // The remote callback is removed from the runtime as it is fetched, so it is
                // answered at most once even if this code runs again with the same key.
                final RemoteCallback remoteCallback = SdkRuntime.getInstance().removeCallback(key);
                // acquireThirdPartyInfo is reached through invoke, which takes a
                // GoogleSignOutCallback; its answer is passed on to the game's remote callback.
                manager.invoke("acquireThirdPartyInfo", new GoogleSignOutCallback() {
                    @Override
                    public void onCallback(boolean success, int code, Bundle data) {
                        if (remoteCallback != null) {
                            try {
                                remoteCallback.onResult(success, code, data);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // A failure is passed to the runtime under the same key with the error code and an
                // empty bundle.
                SdkRuntime.getInstance().onRemoteResult(key, false, errorCode, new Bundle());
            }
        }
    }

    @Override
    public void onLoginResult(boolean succeed, int errorCode, Map<String, String> loginInfo) {
        if (!succeed && handlePreLoginError) {
            // show a toast for every error except cancellation
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity;
                    if ((activity = getActivity()) == null) {
                        return;
                    }

                    switch (errorCode) {
                        // This code shows the bound-account message, with the login name filling
                        // both placeholders of the string.
                        case 12006:
                            String loginName = getLoginName();
                            CustomToast.makeText(activity,
                                    activity.getString(R.string.lilith_sdk_abroad_err_login_bound, loginName, loginName),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        // -20 is the cancellation code from onCancel and the permission dialog, so
                        // no toast is shown for it.
                        case -20:
                            break;
                        default:
                            // Any other failure code gets a toast chosen from the code by
                            // ErrorToastHelper.
                            ErrorToastHelper.showLoginError(activity, errorCode);
                    }
                }
            });
        }

        // Reached on every path, success or failure, after the toast has only been queued.
        super.onLoginResult(succeed, errorCode, loginInfo);
    }

    @Override
    public void doAction(int actionCode, Bundle arg, ActionResultListener listener) {
        loginCallback = listener;

        switch (actionCode) {
            case 10:
                sharePhotoFromFile(arg);
                break;
            case 11:
                shareLink(arg);
                break;
            case 1:
                likePage(arg);
                break;
            case 3:
                gameRequest(arg);
                break;
            case 2:
                inviteFriends(arg);
                break;
            case 13:
                shareVideo(arg);
                break;
            default:
                if (listener != null) {
                    listener.onResult(false, -1, null);
                }
                break;
        }
    }

    @Override
    public Map<String, String> getLoginInfo() {
        return loginInfo;
    }

    @Override
    public String getLoginName() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getString(R.string.lilith_sdk_facebook_login_name);
        }

        return null;
    }

    @Override
    public void onCancel() {
        onLoginResult(false, -20, loginInfo);
    }

    @Override
    public void onError(FacebookException e) {
        if (type != null) {
            LLog.re(type.name(), "Login failed...", e);
            e.printStackTrace();
        }

        // Facebook failures are reported as the generic -1 code; the exception is logged only when
        // type is set.
        onLoginResult(false, -1, loginInfo);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        if (loginResult != null) {
            AccessToken accessToken = loginResult.getAccessToken();

            if (accessToken != null) {
                handleAccessToken(accessToken);
                return;
            }
        }

        onLoginResult(false, -1, loginInfo);
    }

    /**
     * The user id becomes player_id and the token becomes pass in loginInfo, and both are also
     * copied into extraInfo before the result is sent.
     */
    private void handleAccessToken(AccessToken accessToken) {
        if (accessToken != null) {
            String openId = accessToken.getUserId();
            String token = accessToken.getToken();

            loginInfo.put("player_id", openId);
            loginInfo.put("pass", token);
            extraInfo.putString("third_party_open_id", openId);
            extraInfo.putString("third_party_access_token", token);

            // Success is reported before the Graph request starts, so login completion never waits
            // on it.
            onLoginResult(true, 0, loginInfo);

            getBusinessToken(accessToken);
        }
    }

    /**
     * Asks the Graph API for the user's id, name, token_for_business and email and runs
     * asynchronously; only token_for_business is read, and only to log it, so the response never
     * affects the login result.
     */
    private void getBusinessToken(AccessToken accessToken) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // A failed request can give a null object, in which case nothing happens; JSON
                    // errors are caught and printed.
                    if (object != null && object.has("token_for_business")) {
                        String token = object.getString("token_for_business");
                        LLog.re("sdk_business", token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,token_for_business,email");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    /**
     * The callback is registered on each login attempt, before login starts, so the result routed
     * through the lifecycle observer and the callback manager reaches onSuccess, onCancel or
     * onError.
     */
    private void logIn() {

        LoginManager.getInstance().registerCallback(callbackManager, this);

        // Login is launched from the main looper and only if the activity still exists; with no
        // activity nothing is reported.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity;

                if ((activity = getActivity()) != null) {
                    LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
                }
            }
        });
    }

    /**
     * Needs a non-empty like_url. With with_browser set, the URL opens in the SDK browser activity
     * and success is reported as soon as it starts; otherwise a LikeDialog for a page is shown and
     * its result is sent to loginCallback.
     */
    private void likePage(Bundle arg) {
        Activity activity;

        if ((activity = getActivity()) == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        String url = null;
        boolean createWithBrowser;

        if (arg != null && arg.containsKey("like_url")) {
            url = arg.getString("like_url");
        }

        // A non-empty url means arg was non-null, so reading with_browser here cannot hit a null
        // bundle; a missing or empty url reports -1.
        if (!TextUtils.isEmpty(url)) {
            createWithBrowser = arg.getBoolean("with_browser", false);
        } else {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
                return;
            }

            return;
        }

        if (createWithBrowser) {
            Intent intent = new Intent(activity, SDKBrowserActivity.class);
            intent.putExtra("extra_url", url);
            // The browser is started with the URL and an orientation extra of 1; reaching this
            // point counts as success, whatever the user does in the browser.
            intent.putExtra("extra_orientation", 1);
            activity.startActivity(intent);

            if (loginCallback != null) {
                loginCallback.onResult(true, 0, null);
            }
        } else {
            // Without native or web support for the like dialog, the user sees an update message
            // and the caller gets -1.
            if (!LikeDialog.canShowNativeDialog() && !LikeDialog.canShowWebFallback()) {
                CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                        .lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT)
                        .show();

                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }
            } else {
                LikeDialog likeDialog = new LikeDialog(activity);
                LikeContent likeContent = new LikeContent.Builder()
                        .setObjectId(Utility.coerceValueIfNullOrEmpty(url, ""))
                        .setObjectType(LikeView.ObjectType.PAGE.toString()).build();
                likeDialog.registerCallback(callbackManager, new FacebookCallback<LikeDialog.Result>() {
                    @Override
                    public void onSuccess(LikeDialog.Result result) {
                        if (result != null) {
                            if (loginCallback != null) {
                                Bundle data = result.getData();
                                // Maps the dialog's object_is_liked and like_count into
                                // like_is_liked and like_total_count; a result without
                                // object_is_liked reports -1.
                                if (data != null && data.containsKey("object_is_liked")) {
                                    Bundle arg = new Bundle();
                                    arg.putBoolean("like_is_liked", data.getBoolean("object_is_liked"));
                                    arg.putInt("like_total_count", data.getInt("like_count"));
                                    loginCallback.onResult(true, 0, arg);
                                } else {
                                    if (loginCallback != null) {
                                        loginCallback.onResult(false, -1, null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (loginCallback != null) {
                            loginCallback.onResult(false, -20, null);
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if (type != null) {
                            LLog.re(type.name(), "fb like error...", e);
                        }

                        if (loginCallback != null) {
                            loginCallback.onResult(false, -1, null);
                        }
                    }
                });
                likeDialog.show(likeContent);
            }
        }
    }

    /**
     * Shares one image with optional hashtag text. With an empty share_file_path the image picker
     * opens and the outcome arrives later through the lifecycle observer; with a path, the file
     * must exist and not be a directory, otherwise -1 is reported.
     */
    private void sharePhotoFromFile(Bundle arg) {
        final Activity activity;

        if ((activity = getActivity()) == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        String filePath;

        // shareText is set before the picker may open, so the hashtag is ready when the picked
        // image comes back.
        if (arg.containsKey("share_text")) {
            shareText = arg.getString("share_text");
        } else {
            shareText = "";
        }

        // The file path is only read once the photo share dialog is known to be available.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            filePath = arg.getString("share_file_path");

            if (TextUtils.isEmpty(filePath)) {
                // No result is reported here; the picker result reaches the observer with
                // REQUEST_CODE_FILE_PICK, which decodes the image and calls sharePhoto.
                BitmapUtils2.pickImage(activity, REQUEST_CODE_FILE_PICK);
                return;
            }

            final File file = new File(filePath);

            if (!file.exists() || file.isDirectory()) {
                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }

                return;
            }

            // Decoding runs on the executor, scaled by decodeFileForScreen against the current
            // activity, and sharePhoto moves back to the main thread.
            SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap temp = BitmapUtils2.decodeFileForScreen(filePath, getActivity());
                    sharePhoto(temp);
                }
            });
        } else {
            Log.e(TAG, "facebookSharePhoto: can't share");
            CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                            .lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).show();

            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }
        }
    }

    /**
     * A null bitmap, as from a failed decode or pick, is reported as -20. Otherwise the dialog is
     * built on the main thread, with shareText as hashtag only when non-empty, and the outcome
     * comes from createShareDialog's callback.
     */
    private void sharePhoto(final Bitmap bitmap) {
        if (bitmap != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder().addPhoto(photo);

                    if (!TextUtils.isEmpty(shareText)) {
                        ShareHashtag shareHashtag = new ShareHashtag.Builder()
                                .setHashtag(shareText)
                                .build();
                        builder.setShareHashtag(shareHashtag);
                    }

                    SharePhotoContent content = builder.build();

                    ShareDialog shareDialog = createShareDialog();
                    shareDialog.show(content);

                    // The bitmap is recycled right after show returns.
                    bitmap.recycle();
                }
            });
        } else if (loginCallback != null) {
            loginCallback.onResult(false, -20, null);
        }
    }

    /**
     * Needs an activity, a bundle and a parseable share_url; preview_url, share_title and
     * share_desc are optional and added only when present and non-empty. Any missing precondition
     * reports -1.
     */
    private void shareLink(Bundle arg) {
        Activity activity;

        if ((activity = getActivity()) == null || arg == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        Uri linkUrl = null;

        if (arg.containsKey("share_url")) {
            try {
                // A parse exception is logged and leaves linkUrl null, which the next check turns
                // into -1.
                linkUrl = Uri.parse(arg.getString("share_url"));
            } catch (Exception e) {
                LLog.w(TAG, "facebookShareLink:", e);
            }
        }

        if (linkUrl == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(linkUrl);
            Uri imgUrl = null;
            String title;
            String desc;

            if (arg.containsKey("preview_url")) {
                try {
                    // A bad preview URL is only logged; the link is still shared without an image.
                    imgUrl = Uri.parse(arg.getString("preview_url"));
                } catch (Exception e) {
                    LLog.w(TAG, "facebookShareLink:", e);
                }
            }

            if (arg.containsKey("share_title")) {
                title = arg.getString("share_title");
            } else {
                title = null;
            }

            if (arg.containsKey("share_desc")) {
                desc = arg.getString("share_desc");
            } else {
                desc = null;
            }

            if (imgUrl != null) {
                builder.setImageUrl(imgUrl);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }

            if (!TextUtils.isEmpty(desc)) {
                builder.setContentDescription(desc);
            }

            // registers the share result callback with the callback manager
            createShareDialog();
            ShareDialog.show(getActivity(), builder.build());
        } else {
            CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                    .lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).show();

            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }
        }
    }

    /**
     * Shares a local video file: share_file_path must be non-empty and name an existing
     * non-directory file, else -1 is reported; the file becomes a file URI for the video.
     */
    private void shareVideo(Bundle arg) {
        Activity activity;

        if ((activity = getActivity()) == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        if (ShareDialog.canShow(ShareVideoContent.class)) {
            // A null arg throws here.
            String filePath = arg.getString("share_file_path");

            if (TextUtils.isEmpty(filePath)) {
                Log.e(TAG, "facebookShareVideo: FilePath is empty");
                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }
                return;
            }

            final File file = new File(filePath);

            if (!file.exists() || file.isDirectory()) {
                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }

                return;
            }

            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(file))
                    .build();
            ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .build();

            // The result reaches loginCallback through the callbacks that createShareDialog
            // registers.
            ShareDialog shareDialog = createShareDialog();
            shareDialog.show(shareVideoContent);
        } else {
            CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                    .lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).show();

            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }
        }
    }

    /**
     * Sends a game request whose data is a JSON string with req_id from request_type_id, optional
     * ext from request_ext and app info added by the runtime. request_target_flag picks the
     * recipient filter, and a missing flag or request_type_id fails with -1.
     */
    private void gameRequest(Bundle arg) {
        Activity activity;

        if ((activity = getActivity()) == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        if (arg == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        if (!GameRequestDialog.canShow()) {
            CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                    .lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).show();

            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        int reqFlags = 0;

        if (arg.containsKey("request_target_flag")) {
            // Without the key reqFlags stays 0, which later falls into the no-target case and
            // reports -1.
            reqFlags = arg.getInt("request_target_flag");
        }

        if (!arg.containsKey("request_type_id")) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        JSONObject mw = new JSONObject();
        try {
            mw.put("req_id", arg.getString("request_type_id"));

            if (arg.containsKey("request_ext")) {
                mw.put("ext", arg.getString("request_ext"));
            }

            // A JSONException is only printed, and the partly filled object is still sent as the
            // request data.
            SdkRuntime.getInstance().putAppInfoJson(mw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setData(mw.toString());
        boolean knownTarget = true;

        // Bit 0x1 means app users and bit 0x2 means non-users. For example flag 3 sets both bits
        // and clears the filter so anyone can be chosen, flag 1 gives APP_USERS, flag 2 gives
        // APP_NON_USERS, and flag 0 or 4 sets neither bit and fails.
        if ((reqFlags & 0x0001) == 0x0001 && (reqFlags & 0x0002) == 0x0002) {
            builder.setFilters(null);
        } else if ((reqFlags & 0x0001) == 0x0001) {
            builder.setFilters(GameRequestContent.Filters.APP_USERS);
        } else if ((reqFlags & 0x0002) == 0x0002) {
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        } else {
            knownTarget = false;
        }

        if (!knownTarget) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        // Title and message are set only when their keys are present; no emptiness check is made
        // here.
        if (arg.containsKey("share_title")) {
            builder.setTitle(arg.getString("share_title"));
        }

        if (arg.containsKey("share_desc")) {
            builder.setMessage(arg.getString("share_desc"));
        }

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (result != null) {
                    if (loginCallback != null) {
                        List<String> requestRecipients;
                        // The success bundle carries share_target_count as the number of
                        // recipients, 0 when the list is null.
                        int count = (requestRecipients = result.getRequestRecipients()) != null ? requestRecipients
                                .size() : 0;
                        Bundle arg = new Bundle();
                        arg.putInt("share_target_count", count);
                        loginCallback.onResult(true, 0, arg);
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onResult(false, -1, null);
                    }
                }
            }

            @Override
            public void onCancel() {
                if (loginCallback != null) {
                    loginCallback.onResult(false, -20, null);
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (type != null) {
                    LLog.re(type.name(), "fb game request error...", e);
                }

                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }
            }
        });
        gameRequestDialog.show(builder.build());
    }

    /**
     * Sends an app invite using the app link URL from the app config and the caller's preview_url;
     * both must be non-empty, otherwise -1 is reported.
     */
    private void inviteFriends(Bundle arg) {
        Activity activity;

        if ((activity = getActivity()) == null) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }

            return;
        }

        if (arg == null || !arg.containsKey("preview_url")) {
            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }
            return;
        }

        if (AppInviteDialog.canShow()) {
            String url = SdkRuntime.getInstance().getAppConfig().getFacebookAppInviteUrl();
            String imageUrl = arg.getString("preview_url");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(imageUrl)) {
                if (loginCallback != null) {
                    loginCallback.onResult(false, -1, null);
                }
                return;
            }

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(url)
                    .setPreviewImageUrl(imageUrl)
                    .build();

            AppInviteDialog dialog = new AppInviteDialog(getActivity());
            dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    if (result != null && loginCallback != null) {
                        Bundle data = result.getData();

                        // The int under didComplete is copied into share_target_count; a result
                        // without that key, or a null result, reports -1.
                        if (data != null && data.containsKey("didComplete")) {
                            Bundle arg = new Bundle();
                            arg.putInt("share_target_count", data.getInt("didComplete"));
                            loginCallback.onResult(true, 0, arg);
                        } else {
                            if (loginCallback != null) {
                                loginCallback.onResult(false, -1, null);
                            }
                        }
                    } else {
                        if (loginCallback != null) {
                            loginCallback.onResult(false, -1, null);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (loginCallback != null) {
                        loginCallback.onResult(false, -20, null);
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    if (type != null) {
                        LLog.re(type.name(), "fb app invite error...", e);
                    }

                    if (loginCallback != null) {
                        loginCallback.onResult(false, -1, null);
                    }
                }
            });
            dialog.show(content);
        } else {
            CustomToast.makeTextFromResource(activity, com.galnotra.sdk.R.string
                    .lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).show();

            if (loginCallback != null) {
                loginCallback.onResult(false, -1, null);
            }
        }
    }

    /**
     * Builds a new ShareDialog and registers on the shared callback manager a callback that
     * reports success as 0 with a null bundle, cancellation as -20 with error_msg "User canceled",
     * and errors as -1 with the localized message when it is non-empty. sharePhoto, shareLink and
     * shareVideo each call it before showing content.
     */
    private ShareDialog createShareDialog() {
        ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (loginCallback != null) {
                    loginCallback.onResult(true, 0, null);
                }
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "onCancel: ");

                if (loginCallback != null) {
                    Bundle b = new Bundle();
                    b.putString("error_msg", "User canceled");
                    loginCallback.onResult(false, -20, b);
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "onError: " + error.toString());

                if (loginCallback != null) {
                    Bundle b = new Bundle();
                    String msg = error.getLocalizedMessage();

                    if (!TextUtils.isEmpty(msg)) {
                        b.putString("error_msg", msg);
                    }

                    loginCallback.onResult(false, -1, b);
                }
            }
        });

        return shareDialog;
    }
}
